/*
 * Lets staff pick one order among those sharing a table, then open its detail, start ordering for
 * it, or run a table action chosen from a popup menu. onCreate shows a loading dialog and runs
 * loadDataTask on the executor, which reads the table Order from the intent, loads shop tables and
 * areas, and posts a code to the main-thread handler; code 12000 makes expandOrders fill
 * candidateTables, the list behind the adapter. The enabled flag on candidateTables entries is the
 * selection, set by onItemClick and read back by the buttons, popup and table actions. Results of
 * started activities mostly just close this screen.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.RoomAdapter;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.dialog.AuthorizeDialog;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.OrderChanges;
import cn.dradeno.like3phone.helper.ConfigLookup;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.OrderItemHelper;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ShopConfigLoader;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import cn.dradeno.like3phone.widget.alert.ConfirmDialog;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.rpc.util.RandomIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//可拼台的台号时，选择台号界面
public class ChoosePartTableActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyView;
    private TextView titleView;
    private TextView placeOrderView;
    private ImageView moreView;

    private int shopId;//当前分店的id
    /**
     * Stays null until loadDataTask copies it from the session; the permission checks in
     * dispatchTableAction read its model and hostname.
     */
    private DeviceInfo staff = null;

    /**
     * Replaced wholesale by the "roomtable" intent extra in loadDataTask; the empty instance only
     * covers the time before loading finishes.
     */
    private Order roomTable = new Order();//这次消费的桌台信息（包含具体的订单）
    /**
     * Set in onItemClick, and only when the clicked candidate has items; mergeTables, turnTable
     * and evacuateTable act on it rather than rescanning the list.
     */
    private Order selectedTable = null;//被选中的需要额外操作的台号（转台、并台..）

    /**
     * Filled in place by ShopConfigLoader; splitTable uses the first entry whose enabled flag is
     * set.
     */
    private List<DeviceConfig> shopAreas = new ArrayList<>();//当前分店的区域集合
    /**
     * Holds the option of each table item that has one, with its edition overwritten by the item's
     * name, so splitTable can match it against an area name.
     */
    private List<BookDetail> orders = new ArrayList<>();//零点订单集合
    private List<Order> tables = new ArrayList<>();//分店桌台集合
    /**
     * The same list instance is handed to RoomAdapter, so it must be changed in place and never
     * reassigned, or the list view would stop reflecting it.
     */
    private List<Order> candidateTables = new ArrayList<>();//备选桌台集合
    private LinearLayout bottomView;//底部
    /**
     * Picks which string array feeds the popup menu in showRoomSettingMenu.
     */
    private boolean allowExchange;//是否显示允许换台的菜单

    private RoomAdapter adapter;

    private FileLogger logger;
    private ListPopupMenu popupMenu;
    /**
     * Read from the intent and only forwarded to OrderDetailActivity.
     */
    private boolean isLkl;
    /**
     * Shown in onCreate and closed by the handler on whichever message arrives first.
     */
    private LoadingDialog loadingDialog;

    /**
     * Views are bound before the load task starts, because the handler later calls refreshAdapter,
     * which needs listView, and session is assigned before execute because the task reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_part_table_activity);
        initViews();
        logger = new FileLogger("LikePhone.ChoosePartTableActivity");
        session = AppState.getInstance();

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.loading_data));
        // Dismissed in handleMessage, which loadDataTask always reaches through its finally block,
        // on success or on failure.
        loadingDialog.show();
        executor.execute(loadDataTask);
        PackageUtil.runInBackground(executor, "LikePhone.ChoosePartTableActivity.ActionListener - show");
    }

    /**
     * Every button shares one debounced listener that switches on the view id, while list rows go
     * to onItemClick.
     */
    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.choose_back);
        ImageView confirm = (ImageView) findViewById(R.id.choose_confirm);
        listView = (ListView) findViewById(R.id.choose_table_item);
        emptyView = (TextView) findViewById(R.id.choose_empty_view);
        titleView = (TextView) findViewById(R.id.table_title);
        placeOrderView = (TextView) findViewById(R.id.choose_place_order);
        moreView = (ImageView) findViewById(R.id.choose_more);
        bottomView = (LinearLayout) findViewById(R.id.choose_bottom_view);
        back.setOnClickListener(clickListener);
        confirm.setOnClickListener(clickListener);
        emptyView.setOnClickListener(clickListener);
        placeOrderView.setOnClickListener(clickListener);
        moreView.setOnClickListener(clickListener);
        listView.setOnItemClickListener(this);
    }

    /**
     * 将orders里没有单号而是包含有确认单或接单时的订单明细brandDetail分别提取出来，放到candidateTables
     *
     * @param orderTables 订单信息
     */
    private void expandOrders(Order orderTables) {
        // Each item whose option total is 11 or 12 becomes its own candidate row holding just that
        // item, so row positions map one to one onto orders. For example, a table whose items have
        // totals 10, 11 and 12 yields two rows, each labelled with the table's label and showing
        // that item's detail as its remark.
        if (orderTables.getItems() != null) {
            int emptyOrderCount = 0;//备选中有确认单或有接单的订单个数
            for (BookOrder item : orderTables.getItems()) {
                //有确认单（type=11）或有接单（type=12）
                if (item.getOption() != null) {
                    if (item.getOption().getTotal() == 11 || item.getOption().getTotal() == 12) {
                        Order orderTableCopy = orderTables.copy();
                        orderTableCopy.setLabel(orderTables.getLabel());//保持台号不变
                        orderTableCopy.setRemark(item.getDetail()); //orderId为单号
                        // The copy's item list is emptied and then given the single matching item,
                        // so a row never carries the other orders of the table.
                        orderTableCopy.getItems().clear();
                        orderTableCopy.getItems().add(item);
                        candidateTables.add(orderTableCopy);
                        emptyOrderCount++;
                    }
                }
            }
            // The first call creates the adapter and binds it to the list; later calls only notify
            // it of changes.
            refreshAdapter();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Single selection: every candidate is cleared before the clicked one is enabled, so at
        // most one row is enabled afterwards. The position indexes candidateTables directly
        // because the adapter is built on that list.
        for (Order roomtable : candidateTables) {
            roomtable.setEnabled(false);
        }
        candidateTables.get(position).setEnabled(true);
        refreshAdapter();
        Order table = candidateTables.get(position);

        // Candidates made by expandOrders always hold one item with a non-null option, so the
        // first item's option can be read here. The bottom bar, with its detail and ordering
        // buttons, and the remark title appear only when that option has no chapters yet.
        if (!table.getItems().isEmpty()) {
            selectedTable = table;
            BookDetail brandDetail = table.getItems().get(0).getOption();
            if (brandDetail.getChapters() == null || brandDetail.getChapters().isEmpty()) {
                bottomView.setVisibility(View.VISIBLE);
                titleView.setText(table.getRemark());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1, 2, 4 and 1001 coming back from a started screen simply close this one without
        // setting a result.
        if (resultCode == 1
                || resultCode == 4
                || resultCode == 2
                || resultCode == 1001
        ) {
            finish();
        } else {
            // Any other code carries the opened table and its order; the table's remark is taken
            // from the order's detail. When the flag asks to open and order at once,
            // PlaceOrderActivity is launched for the new table with status 0.
            if (data != null) {
                Bundle extras = data.getExtras();
                boolean openTableAndOrder = extras.getBoolean("openTableAndPlaceOrder");//判断是否开台并点餐
                Order tempOrder = (Order) extras.getSerializable("roomtable");//新开台号
                BookOrder bookOrder = (BookOrder) extras.getSerializable("orderPosition");
                tempOrder.setRemark(bookOrder.getDetail());
                if (openTableAndOrder) {//开台并点菜时执行
                    Intent intent = new Intent(this, PlaceOrderActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("status", 0);
                    bundle.putInt("shop_id", shopId);
                    bundle.putString("roomtable_id", tempOrder.getLabel());
                    intent.putExtra("position", bookOrder);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 70);
                }
            }
            // Whether or not data came back, the caller receives code 2 with the original intent
            // before this screen closes.
            setResult(2, getIntent());//转台或并台执行
            finish();
        }
    }

    /**
     * 获取选中桌台第一条订单的摘要，未选中时提示并返回空串
     *
     * @return 订单摘要
     */
    private String getSelectedTableId() {
        // Takes the first enabled candidate and returns the summary of its first item's option. An
        // empty string, returned with a toast when nothing is selected or silently when the order
        // has no items, makes dispatchAction ignore the click.
        Order newOrder = null;
        for (Order order : candidateTables) {
            if (order.isEnabled()) {
                newOrder = order;
                break;
            }
        }

        if (newOrder == null) {
            ToastHelper.showToast(R.string.choose_orders_null, ChoosePartTableActivity.this, getClass().getCanonicalName());
            return "";
        } else if (newOrder.getItems().isEmpty() || newOrder.getItems() == null) {
            return "";
        }
        return newOrder.getItems().get(0).getOption().getSummary();
    }

    /**
     * Unlike getSelectedTableId, this scans the whole list, keeps the last enabled candidate that
     * has items, and shows no toast; the popup uses it, so a menu pick with no selection does
     * nothing.
     */
    private String getSelectedOrderId() {
        BookDetail brandDetail = null;
        for (Order roomtable : candidateTables) {
            if (roomtable.isEnabled() && !roomtable.getItems().isEmpty()) {
                brandDetail = roomtable.getItems().get(0).getOption();
            }
        }
        if (brandDetail == null) {
            return "";
        }
        return brandDetail.getSummary();
    }

    /**
     * 查看订单详情
     */
    private void openOrderDetail() {
        // Uses the first enabled candidate; the loop variable hides the roomTable field only
        // inside the loop.
        Order order = null;
        for (Order roomTable : candidateTables) {
            if (roomTable.isEnabled()) {
                order = roomTable;
                break;
            }
        }
        if (order == null) {
            ToastHelper.showToast(R.string.choose_orders_null, ChoosePartTableActivity.this, getClass().getCanonicalName());
        } else {
            if (order.getItems().isEmpty() || order.getItems() == null) {
                return;
            }
            // The status passed on is the count of the last chapter; an order with nothing placed
            // yet has no detail to show (the bottom bar offers ordering instead).
            List<GoodsBase> chapters = order.getItems().get(0).getOption().getChapters();
            if (chapters == null || chapters.isEmpty()) {
                return;
            }
            // For example, chapters whose counts are 2 and then 5 pass status 5 to the detail
            // screen.
            int status = chapters.get(chapters.size() - 1).getCount();
            Intent intent = new Intent(ChoosePartTableActivity.this, OrderDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("status", status);
            bundle.putInt("shop_id", shopId);
            bundle.putString("roomtable_id", order.getLabel());
            bundle.putBoolean("is_lkl", isLkl);
            intent.putExtra("roomtable", order);
            // Outside the loop roomTable names the field again, so the parent passed on is the
            // whole table read from the intent, while "roomtable" is the single-order candidate.
            intent.putExtra("parent_roomtable", roomTable);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
            // This screen closes straight after launching, so the detail screen's result is not
            // delivered here.
            finish();
        }
    }

    /**
     * 点餐
     */
    private void placeOrder() {
        // The local roomTable hides the field, so the table and "position" item sent to
        // PlaceOrderActivity are the selected candidate and its single order.
        Order roomTable = null;
        for (Order tempTable : candidateTables) {
            if (tempTable.isEnabled()) {
                roomTable = tempTable;
                break;
            }
        }
        if (roomTable == null) {
            ToastHelper.showToast(R.string.choose_orders_null, ChoosePartTableActivity.this, getClass().getCanonicalName());
        } else {
            if (roomTable.getItems().isEmpty() || roomTable.getItems() == null) {
                return;
            }
            bottomView.setVisibility(View.GONE);
            Intent intent = new Intent(ChoosePartTableActivity.this, PlaceOrderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("status", 0);
            bundle.putInt("shop_id", shopId);
            bundle.putString("roomtable_id", roomTable.getLabel());
            intent.putExtra("roomTable", roomTable);
            intent.putExtra("position", roomTable.getItems().get(0));
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
            finish();
        }
    }

    /**
     * 设置桌台操作菜单
     */
    private void showRoomSettingMenu() {
        // The entries come from string resources, and the titles compared in dispatchTableAction
        // must match those entries exactly.
        String[] roomSetting = null;
        List<String> items = new ArrayList<>();
        if (allowExchange) {
            roomSetting = getResources().getStringArray(R.array.allow_exchange_room_setting);
        } else {
            roomSetting = getResources().getStringArray(R.array.room_setting);
        }
        Collections.addAll(items, roomSetting);
        popupMenu = new ListPopupMenu(this, items);
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //判断版本
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 24) {
            popupMenu.showAsDropDown(moreView, Gravity.START | Gravity.BOTTOM, 1);
        } else {
            popupMenu.showAtLocation(moreView, Gravity.START | Gravity.BOTTOM, 0, 0);
        }
        // Clicks on entries go to popupListener, which records the title and routes through
        // dispatchAction.
        popupMenu.setOnPopupItemClickListener(popupListener);
    }

    //转台、并台、分台、撤台总方法
    private void dispatchTableAction() {
        // The popup is only dismissed while the activity is not finishing, so no window is touched
        // on a screen that is going away.
        bottomView.setVisibility(View.GONE);
        if (popupMenu != null && popupMenu.isShowing() && isActivityAlive()) {
            popupMenu.dismiss();
        }
        // selectedAction holds the clicked popup title; it is compared with three literal titles
        // in turn, and any other title, whatever it is, falls through to evacuateTable.
        if (selectedAction.equals("\u5e76\u53f0")) {
            // selectedTable is set here, because the popup path needs an enabled candidate with
            // items, and onItemClick stored that same candidate in selectedTable.
            BookDetail brandDetail = selectedTable.getItems().get(0).getOption();
            if (OrderChecker.hasTypeTwelveItem(brandDetail)) {
                ToastHelper.showToast(getResources().getString(R.string.dont_allow_merge), ChoosePartTableActivity.this, MainActivity.class.getCanonicalName());
            } else {
                // Staff whose model is "0" pass directly; others need the matching key among their
                // config entries. Without it a confirm dialog leads to an AuthorizeDialog for the
                // same key, and the action runs only after authorization succeeds. The turn and
                // split branches below follow the same pattern with their own keys.
                boolean permitted = "0".equals(staff.getModel());
                if (!permitted) {
                    permitted = ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_MERGE_TABLE");
                }
                if (permitted) {
                    mergeTables();
                } else {
                    new ConfirmDialog.Builder(this).setMessage(getResources().getString(R.string.authorize_hint)).setListener(new ConfirmDialog.ClickListener() {
                        @Override
                        public void onChoose(ConfirmDialog dialog, int which) {
                            dialog.dismiss();
                            final AuthorizeDialog authorizeDialog = new AuthorizeDialog(ChoosePartTableActivity.this, "LK3_FT_MERGE_TABLE");
                            authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                @Override
                                public void onAuthorized(DeviceInfo staff) {
                                    mergeTables();
                                }
                            });
                            authorizeDialog.show();
                        }
                    }).build().show();
                }
            }
        } else if (selectedAction.equals("\u8f6c\u53f0")) {
            // Same permission steps as merging, with the turn-table key; no check on the order's
            // items is made first.
            boolean permitted = "0".equals(staff.getModel());
            if (!permitted) {
                permitted = ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_TURN_TABLE");
            }
            if (permitted) {
                turnTable();
            } else {
                new ConfirmDialog.Builder(this).setMessage(getResources().getString(R.string.authorize_hint)).setListener(new ConfirmDialog.ClickListener() {
                    @Override
                    public void onChoose(ConfirmDialog dialog, int which) {
                        dialog.dismiss();
                        final AuthorizeDialog authorizeDialog = new AuthorizeDialog(ChoosePartTableActivity.this, "LK3_FT_TURN_TABLE");
                        authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                            @Override
                            public void onAuthorized(DeviceInfo staff) {
                                turnTable();
                            }
                        });
                        authorizeDialog.show();
                    }
                }).build().show();
            }
        } else if (selectedAction.equals("\u5206\u53f0")) {
            // Same permission steps, with the split-table key.
            boolean permitted = "0".equals(staff.getModel());
            if (!permitted) {
                permitted = ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_SPLIT_TABLE");
            }
            if (permitted) {
                splitTable();
            } else {
                new ConfirmDialog.Builder(this).setMessage(getResources().getString(R.string.authorize_hint)).setListener(new ConfirmDialog.ClickListener() {
                    @Override
                    public void onChoose(ConfirmDialog dialog, int which) {
                        dialog.dismiss();
                        final AuthorizeDialog authorizeDialog = new AuthorizeDialog(ChoosePartTableActivity.this, "LK3_FT_SPLIT_TABLE");
                        authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                            @Override
                            public void onAuthorized(DeviceInfo staff) {
                                splitTable();
                            }
                        });
                        authorizeDialog.show();
                    }
                }).build().show();
            }
        } else {
            evacuateTable();
        }
    }

    /**
     * 并台操作
     */
    private void mergeTables() {
        // Only shop tables whose stock is not 1 are copied for this step.
        List<Order> dinnerTables = new ArrayList<>();//状态不为1的桌台拷贝
        if (selectedTable != null) {
            //拷贝分店桌台里状态不为1的桌台
            for (Order dinnerTable : tables) {
                if (dinnerTable.getStock() != 1) {
                    dinnerTables.add(dinnerTable.copy());
                }
            }
            for (Order table : dinnerTables) {
                List<BookOrder> newList = new ArrayList<>();
                for (BookOrder b : table.getItems()) {
                    if (b.getOption() != null) {
                        // 将确认单和接单，拷贝出来。
                        if (b.getOption().getTotal() == 11 || b.getOption().getTotal() == 12) {
                            newList.add(b);
                        }
                    }
                }
                if (!newList.isEmpty()) {
                    table.getItems().clear();
                    // 每一个确认单和接单的数据都独立出来独立的桌台单，来记录。
                    int i = 0;
                    for (BookOrder item : newList) {
                        Order orderTableCopy = table.copy();
                        if (i != 0) {
                            orderTableCopy.setLabel(RandomIds.randomString(16));
                        }
                        orderTableCopy.setRemark(item.getDetail());
                        orderTableCopy.getItems().add(item);
                        i++;
                    }
                }
            }

            //获取选中的桌台
            Order newOrder = null;
            // The first enabled candidate is sent to MergeRoomActivity with type 1 and request
            // code 50; its result comes back through onActivityResult.
            for (Order order : candidateTables) {
                if (order.isEnabled()) {
                    newOrder = order;
                    break;
                }
            }
            if (newOrder != null && newOrder.getItems() != null && !newOrder.getItems().isEmpty()) {
                Intent intent = new Intent(ChoosePartTableActivity.this, MergeRoomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);//判断是否是并台操作
                bundle.putInt("shop_id", shopId);
                bundle.putSerializable("roomtable", newOrder);

                intent.putExtras(bundle);
                startActivityForResult(intent, 50);
            }
        } else {
            // Reached when no row with items has ever been clicked.
            ToastHelper.showToast(R.string.choose_orders_null, ChoosePartTableActivity.this, getClass().getCanonicalName());
        }
    }

    /**
     * 转台
     */
    private void turnTable() {
        // Sends selectedTable itself with type 4 and request code 60. The choice mode is 1 when
        // OrderChecker flags the first order's option and 0 otherwise.
        if (selectedTable == null) {
            ToastHelper.showToast(R.string.choose_orders_null, ChoosePartTableActivity.this, getClass().getCanonicalName());
        } else {
            Intent intent = new Intent(ChoosePartTableActivity.this, MergeRoomActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);//判断是否是转台操作
            bundle.putInt("shop_id", shopId);
            bundle.putSerializable("roomtable", selectedTable);
            int oper = OrderChecker.isFlagged(selectedTable.getItems().get(0).getOption()) ? 1 : 0;
            bundle.putInt("key_choice_mode", oper);

            intent.putExtras(bundle);
            startActivityForResult(intent, 60);
        }
    }

    /**
     * 分台
     */
    private void splitTable() {
        // The list for the new table starts with the details on this table whose total is 10, then
        // adds the details whose edition equals the name of the first enabled shop area. For
        // example, with area "A" enabled, each item named "A" contributes its option, because
        // loadDataTask copied item names into editions.
        List<BookDetail> tempOrders = new ArrayList<>();//该台所有零点
        //找到选择的区域
        DeviceConfig area = null;
        for (DeviceConfig tempArea : shopAreas) {
            if (tempArea.isEnabled()) {
                area = tempArea;
                break;
            }
        }

        //该台类型为10的订单
        for (BookOrder item : roomTable.getItems()) {
            BookDetail brandDetail = item.getOption();
            if (brandDetail != null && brandDetail.getTotal() == 10) {
                tempOrders.add(brandDetail);
            }
        }

        //该台对应区域的所有零点
        if (area != null) {
            for (BookDetail order : orders) {
                if (order.getEdition().equals(area.getName())) {
                    tempOrders.add(order);
                }
            }
        }

        // OpenTableActivity receives the whole table, the gathered details, the staff and shop id,
        // with partTable set; its result reaches onActivityResult under request code 0.
        Intent intent = new Intent(this, OpenTableActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("roomTable", roomTable);
        // The cast is required because Bundle.putSerializable takes a Serializable while the
        // variable is typed as a List; the ArrayList behind it is Serializable.
        bundle.putSerializable("tempOrders", (Serializable) tempOrders);
        bundle.putSerializable("staff", staff);
        bundle.putInt("shopId", shopId);
        bundle.putBoolean("partTable", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * 撤台
     */
    private void evacuateTable() {
        // The message is obtained first so that every exit path can report through the same
        // handler.
        final Message message = handler.obtainMessage();

        // With no selected order an empty message is sent; its what is 0, so the handler only
        // closes the loading dialog.
        if (selectedTable == null || selectedTable.getItems() == null || selectedTable.getItems().isEmpty()) {
            message.sendToTarget();
            return;
        }
        final BookOrder firstItem = selectedTable.getItems().get(0);
        // The changes are built from the selected order's first item on the main thread and then
        // applied on the executor.
        final List changes = OrderChanges.buildDeleteOrderChanges(firstItem);
        if (changes.isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BookDetail option = firstItem.getOption();

                List<GoodsBase> chapters = option.getChapters();
                boolean sequencesIsNull = chapters == null || chapters.isEmpty();
                // An order whose chapters are present always reports code 2021. One without
                // chapters reports 2021 as well unless OrderChecker judges its sequence valid;
                // only that remaining case reaches the database.
                if (sequencesIsNull ? !OrderChecker.isOrderSequenceValid(option) : true) {
                    message.what = 2021;
                    message.sendToTarget();
                } else {
                    // The changes are applied through MemberOper on the shared database. Code 2016
                    // then makes the handler return 1001 and close the screen, while 2017 shows an
                    // error toast.
                    boolean flag = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), changes);
                    if (flag) {
                        message.what = 2016;
                    } else {
                        message.what = 2017;
                    }
                    //记录撤台操作
                    FileLogger fileLogger = new FileLogger("LikePhone.ChoosePartTableActivity");
                    fileLogger.appendLine("evacuate roomtable");
                    fileLogger.appendLine("roomtable.id = " + roomTable.getLabel() + ", roomtable.name = " + roomTable.getRemark() + ", roomtable.sequences = " + roomTable.getSequences());
                    fileLogger.appendLine("result = " + flag);
                    fileLogger.writeLog();
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * 清除选择的订单，隐藏点餐查看详情
     */
    private void clearSelection() {
        // Clears every row's enabled flag and hides the bottom bar, so the buttons that depend on
        // a selection find none.
        for (Order tempTable : candidateTables) {
            tempTable.setEnabled(false);
        }
        bottomView.setVisibility(View.GONE);
        refreshAdapter();
    }

    /**
     * The adapter is created lazily on the first refresh, which happens after loading, so the list
     * stays empty until then.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new RoomAdapter(this, candidateTables);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty action string means nothing is selected, so nothing is dispatched. The what value
     * picks between detail, ordering and the table-action menu, using the constants declared at
     * the end.
     */
    private void dispatchAction(String action, int what) {
        if (action.isEmpty()) {
            return;
        }
        if (what == OPEN_TABLE) {
            openOrderDetail();
        } else if (what == OPEN_TABLE_ORDER) {
            placeOrder();
        } else if (what == TABLE_ACTIVITY) {
            dispatchTableAction();
        }
    }

    /**
     * Assigned in onCreate before the load task runs.
     */
    private AppState session;
    /**
     * One cached pool runs the load task, evacuation and the PackageUtil calls.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Runnable loadDataTask = new Runnable() {
        @Override
        public void run() {
            // The message is obtained before the try block so the finally block always delivers
            // either 12000 or 11003, and the handler closes the loading dialog in both cases.
            Message msg = handler.obtainMessage();
            try {
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                // These fields are written on the worker thread and read on the main thread only
                // after the handler message, which orders the handoff.
                shopId = bundle.getInt("shop_id");
                isLkl = bundle.getBoolean("is_lkl");
                staff = session.getStaff();
                allowExchange = session.isAllowExchange();

                roomTable = (Order) intent.getSerializableExtra("roomtable");
                // Items without an option are skipped, and each option kept gets the item's name
                // as its edition for the area matching in splitTable.
                for (BookOrder orderTable : roomTable.getItems()) {
                    if (orderTable.getOption() == null) {
                        continue;
                    }
                    orderTable.getOption().setEdition(orderTable.getName());
                    orders.add(orderTable.getOption());
                }
                logger.appendLine("start load data " + System.currentTimeMillis());
                logger.appendLine("loadOrdersActionNumers " + System.currentTimeMillis());
                // Fills the tables and shopAreas lists in place rather than returning new ones.
                ShopConfigLoader.loadShopConfigs(tables, shopAreas, shopId, logger);
                // This local orders hides the field of the same name within the task.
                List<BookDetail> orders = OrderItemHelper.collectOrders(roomTable, null);
                logger.appendLine("loadOrder " + System.currentTimeMillis());
                for (BookDetail order : orders) {
                    List<Item> filtrate = new ArrayList<Item>();
                    OrderItemHelper.loadOrderItems(order, filtrate);
                    logger.appendLine("loadOrderInfo " + System.currentTimeMillis());
                }
                logger.appendLine("end load data  " + System.currentTimeMillis());
                logger.writeLog();
                // Code 12000 makes the handler build the candidate rows on the main thread.
                msg.what = 12000;
            } catch (Exception ex) {
                // Any exception is logged to file, and its readable message travels in msg.obj for
                // the handler to toast.
                String loadDataErr =getResources().getString(R.string.load_data_err);
                FileLogger fileLogger = new FileLogger("LikePhone.ChoosePartTableActivity");
                fileLogger.appendException(ex);
                fileLogger.writeLog();
                msg.obj = loadDataErr;
                msg.what = 11003;
            } finally {
                msg.sendToTarget();
            }
        }
    };

    //按钮点击监听事件
    private DebouncedClickListener clickListener = new DebouncedClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.choose_back:
                    PackageUtil.runInBackground(executor, "LikePhone.ChoosePartTableActivity.ActionListener - dismiss");
                    ChoosePartTableActivity.this.finish();
                    break;
                case R.id.choose_confirm:
                    // Confirm and place-order both go through getSelectedTableId, which shows a
                    // toast when nothing is selected.
                    dispatchAction(getSelectedTableId(), OPEN_TABLE);
                    break;
                case R.id.choose_empty_view:
                    clearSelection();
                    break;
                case R.id.choose_place_order:
                    dispatchAction(getSelectedTableId(), OPEN_TABLE_ORDER);
                    break;
                case R.id.choose_more:
                    showRoomSettingMenu();
                    break;
            }
        }
    };
    /**
     * Written by popupListener just before dispatchAction, then read by dispatchTableAction.
     */
    private String selectedAction = "";

    private ListPopupMenu.OnPopupItemClickListener popupListener = new ListPopupMenu.OnPopupItemClickListener() {
        @Override
        public void onPopupItemClick(String title) {
            selectedAction = title;
            dispatchAction(getSelectedOrderId(), TABLE_ACTIVITY);
        }
    };

    /**
     * Built during construction on the main thread, so messages from worker threads are handled on
     * the UI thread. The loading dialog is closed first for every code: 2016 returns 1001 and
     * closes the screen, 2017, 11003 and 2021 show toasts, and 12000 fills the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissLoading();
            if (msg.what == 2016) {
                Intent intent = getIntent();
                ChoosePartTableActivity.this.setResult(1001, intent);
                ChoosePartTableActivity.this.finish();
            } else if (msg.what == 2017) {
                ToastHelper.showToast(getResources().getString(R.string.close_table_error), ChoosePartTableActivity.this, ChoosePartTableActivity.this.getClass().getCanonicalName());
            } else if (msg.what == 12000) {
                expandOrders(roomTable);
            } else if (msg.what == 11003) {
                ToastHelper.showToast((String) msg.obj, ChoosePartTableActivity.this, ChoosePartTableActivity.this.getClass().getCanonicalName());
            } else if (msg.what == 2021) {
                ToastHelper.showToast(getResources().getString(R.string.error_order), ChoosePartTableActivity.this, ChoosePartTableActivity.this.getClass().getCanonicalName());
            }
        }
    };

    /**
     * Guarded so that a second message, or an already closed dialog, causes no dismiss call.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

    }

    /**
     * Returns false once the activity is finishing, so callers skip touching its windows.
     */
    private boolean isActivityAlive() {
        if (this == null || isFinishing()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the same PackageUtil call as the back icon before closing.
        PackageUtil.runInBackground(executor, "LikePhone.ChoosePartTableActivity.ActionListener - dismiss");
        finish();
        super.onBackPressed();
    }

    //--查看订单详情动作
    private static final int OPEN_TABLE = 12001;
    //--开台点餐动作
    private static final int OPEN_TABLE_ORDER = 12002;
    //--转台并台动作
    private static final int TABLE_ACTIVITY = 12003;


}
