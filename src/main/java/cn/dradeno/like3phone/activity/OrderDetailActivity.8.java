package cn.dradeno.like3phone.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.dialog.AuthorizeDialog;
import cn.dradeno.like3phone.helper.ConfigLookup;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import cn.dradeno.like3phone.widget.alert.ConfirmDialog;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

/**
 * Order-detail screen. It branches on the numeric status (0, 20, 30, 90, 100, 101) to choose menu
 * entries and actions, and it launches child screens with request codes 0, 100 and 14001.
 */
public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener {

    private int selectedIndex;
    private int status;
    private ListPopupMenu moreMenuPopup;
    private BoardInfo orderInfo;
    private int clickedViewId;
    private boolean editing;
    private BookDetail order;
    private TextView callUpButton;
    private Order roomTable = new Order();
    private Map<String, List<PrinterConfig>> itemsByCategory = new LinkedHashMap<>();
    private int shopId;
    private List<Listing> categoryItems = new ArrayList<>();
    private TextView addressText;
    private BookOrder position = new BookOrder();
    private ExecutorService executor = Executors.newCachedThreadPool();
    private AppState appConfig;
    private String operation;
    private boolean autoRefresh = true;
    private LoadingDialog progressDialog;
    private FileLogger logger;
    private List<UserSession> sessions = new ArrayList<>();
    private boolean allowEdit = true;
    private boolean allowExchange;
    private TextView totalText;
    private List<Item> orderItems = new ArrayList<>();
    private LinearLayout bottomBar2;
    private TextView printButton;
    private OrderGoodsAdapter adapter;
    private TextView tvStatus;
    private TextView amountText2;
    private static int businessDayStart;
    private DeviceInfo staff;

    /**
     * Dispatches the chosen "more" menu entry held in operation by comparing it with localized
     * string resources. The menu labels and these resource strings must stay identical, or the
     * entry silently does nothing.
     */
    private void handleOperation() {
        dismissLoadingDialog();
        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        // Remark editing only opens for status 30, 20 or 90. Any other status makes this entry a
        // no-op.
        if (operation.equals(getResources().getString(R.string.remark))) {
            if (status == 30 || status == 20 || status == 90) {
                Intent intent = new Intent(this, OrderRemarkEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("shop_id", shopId);
                bundle.putSerializable("orders", order);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        } else if (operation.equals(getResources().getString(R.string.dun_food))) {
            // A staff model of "0" skips the permission check. Anyone else needs the LK3_FT_URGING
            // entry under their hostname, or must pass the authorize dialog first.
            if (!"0".equals(staff.getModel()) && !ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_URGING")) {
                new ConfirmDialog.Builder(OrderDetailActivity.this)
                        .setMessage(getResources().getString(R.string.authorize_hint))
                        .setListener(new ConfirmDialog.ClickListener() {
                            @Override
                            public void onChoose(ConfirmDialog dialog, int which) {
                                dialog.dismiss();
                                AuthorizeDialog authorizeDialog = new AuthorizeDialog(OrderDetailActivity.this, "LK3_FT_URGING");
                                authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                    @Override
                                    public void onAuthorized(DeviceInfo staff) {
                                        openPushOrHangFood();
                                    }
                                });
                                authorizeDialog.show();
                            }
                        }).build().show();
            } else {
                openPushOrHangFood();
            }
        } else if (operation.equals(getResources().getString(R.string.call_up_food))) {
            // Builds the list of items offered for calling up. Levels 10 and 20 are copied as
            // ComboItem and level 30 as GoodsItem, and other levels are dropped. The copies keep
            // the changes made below away from orderItems.
            List<Item> orderItems1 = new ArrayList<>();
            List<Item> itemList = new ArrayList<>();
            Map<String, Double> itemTotalAmount = new HashMap<>();

            for (Item item : orderItems) {
                if (item.getLevel() == 20 || item.getLevel() == 10) {
                    orderItems1.add(new ComboItem().copyOf(item));
                } else if (item.getLevel() == 30) {
                    orderItems1.add(new GoodsItem().copyOf(item));
                }
            }
            // Sums scale per non-empty remark across the copies. For example, two items with
            // remark "k" and scales 2 and -2 give a total of 0 for "k".
            for (Item item : orderItems1) {
                if (!item.getRemark().isEmpty()) {
                    if (itemTotalAmount.containsKey(item.getRemark())) {
                        itemTotalAmount.put(item.getRemark(), itemTotalAmount.get(item.getRemark()) + item.getScale());
                    } else {
                        itemTotalAmount.put(item.getRemark(), item.getScale());
                    }
                }
            }
            // Forcing level-30 items to quantity 1 means they always pass the quantity check that
            // follows.
            for (Item item : orderItems1) {
                if (item.getLevel() == 30) {
                    item.setQuantity(1);
                }
                // Only unremarked, quantity-1 items qualify. The remark totals are then looked up
                // by each item's key.
                if (item.getQuantity() == 1 && item.getRemark().isEmpty()) {
                    // If no remark total exists for this key, a level-30 item adds its quantity-1
                    // children instead of itself.
                    if (!itemTotalAmount.containsKey(item.getKey())) {
                        if (item.getLevel() == 30) {
                            for (Item subItem : item.getChildren()) {
                                if (subItem.getQuantity() == 1) {
                                    itemList.add(subItem);
                                }
                            }
                        } else {
                            itemList.add(item);
                        }
                    } else {
                        // The item's scale is merged with the remark total for its key. If the
                        // combined value is 0 the item is skipped: scale 2 with a total of -2 is
                        // omitted, while 2 with -1 becomes 1 and is kept.
                        if (item.getScale() + itemTotalAmount.get(item.getKey()) != 0) {
                            item.setScale(item.getScale() + itemTotalAmount.get(item.getKey()));
                            itemList.add(item);
                        }
                    }
                }
            }
            // Flattens level-30 entries into their quantity-1 children a second time, so itemList2
            // holds no level-30 parent.
            List<Item> itemList2 = new ArrayList<>();
            for (Item item : itemList) {
                if (item.getLevel() == 30) {
                    for (Item subItem : item.getChildren()) {
                        if (subItem.getQuantity() == 1) {
                            itemList2.add(subItem);
                        }
                    }
                } else {
                    itemList2.add(item);
                }
            }
            Intent intent = new Intent(this, PushorHangFoodActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderItemSupports", (Serializable) itemList2);
            bundle.putSerializable("shopId", shopId);
            bundle.putSerializable("roomTable", roomTable);
            bundle.putSerializable("staff", staff);
            // Type 35 marks call-up mode for PushorHangFoodActivity.
            bundle.putSerializable("type", 35);
            bundle.putSerializable("mOrders", order);
            bundle.putSerializable("title", getResources().getString(R.string.call_up_food));
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else if (operation.equals(getResources().getString(R.string.return_food))) {
            openReturnFood();
        } else if (operation.equals(getResources().getString(R.string.merge_room))) {
            // Orders that OrderChecker flags through hasTypeTwelveItem cannot be merged. The toast
            // appears before any permission check.
            if (OrderChecker.hasTypeTwelveItem(order)) {
                ToastHelper.showToast(getResources().getString(R.string.dont_allow_merge), OrderDetailActivity.this, MainActivity.class.getCanonicalName());
            } else if (!"0".equals(staff.getModel()) && !ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_MERGE_TABLE")) {
                new ConfirmDialog.Builder(OrderDetailActivity.this)
                        .setMessage(getResources().getString(R.string.authorize_hint))
                        .setListener(new ConfirmDialog.ClickListener() {
                            @Override
                            public void onChoose(ConfirmDialog dialog, int which) {
                                dialog.dismiss();
                                AuthorizeDialog authorizeDialog = new AuthorizeDialog(OrderDetailActivity.this, "LK3_FT_MERGE_TABLE");
                                authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                    @Override
                                    public void onAuthorized(DeviceInfo staff) {
                                        openMergeRoom();
                                    }
                                });
                                authorizeDialog.show();
                            }
                        }).build().show();
            } else {
                openMergeRoom();
            }
        } else if (operation.equals(getResources().getString(R.string.wait_room))) {
            if (!"0".equals(staff.getModel()) && !ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_TURN_TABLE")) {
                new ConfirmDialog.Builder(OrderDetailActivity.this)
                        .setMessage(getResources().getString(R.string.authorize_hint))
                        .setListener(new ConfirmDialog.ClickListener() {
                            @Override
                            public void onChoose(ConfirmDialog dialog, int which) {
                                dialog.dismiss();
                                AuthorizeDialog authorizeDialog = new AuthorizeDialog(OrderDetailActivity.this, "LK3_FT_TURN_TABLE");
                                authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                    @Override
                                    public void onAuthorized(DeviceInfo staff) {
                                        // The argument passed to openMergeRoomChoice is 1 for
                                        // flagged orders and 0 otherwise. The same choice is
                                        // repeated in the branch that needs no authorization.
                                        if (OrderChecker.isFlagged(order)) {
                                            openMergeRoomChoice(1);
                                        } else {
                                            openMergeRoomChoice(0);
                                        }
                                    }
                                });
                                authorizeDialog.show();
                            }
                        }).build().show();
            } else {
                if (OrderChecker.isFlagged(order)) {
                    openMergeRoomChoice(1);
                } else {
                    openMergeRoomChoice(0);
                }

            }
        } else if (operation.equals(getResources().getString(R.string.part_room))) {
            if (!"0".equals(staff.getModel()) && !ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_SPLIT_TABLE")) {
                new ConfirmDialog.Builder(OrderDetailActivity.this)
                        .setMessage(getResources().getString(R.string.authorize_hint))
                        .setListener(new ConfirmDialog.ClickListener() {
                            @Override
                            public void onChoose(ConfirmDialog dialog, int which) {
                                dialog.dismiss();
                                AuthorizeDialog authorizeDialog = new AuthorizeDialog(OrderDetailActivity.this, "LK3_FT_SPLIT_TABLE");
                                authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                    @Override
                                    public void onAuthorized(DeviceInfo staff) {
                                        openTable();
                                    }
                                });
                                authorizeDialog.show();
                            }
                        }).build().show();
            } else {
                openTable();
            }
        } else if (operation.equals(getResources().getString(R.string.call_up_confirm))) {
            callUp();
        } else if (operation.equals(getResources().getString(R.string.clear_order))) {
            cancelPendingItems();
        } else if (operation.equals(getResources().getString(R.string.batch_remerk))) {
            openRemarkPage();
        } else if (operation.equals(getResources().getString(R.string.split_line))) {
            addSeparatorItem();
        } else if (operation.equals(getResources().getString(R.string.call_up_place))) {
            hangOrder();
        } else if (operation.equals(getResources().getString(R.string.section_chetai))) {
            openMergeRoomInfos();
        } else if (operation.equals(getResources().getString(R.string.temporary_dish))) {
            openTemporaryDish();
        }
    }

    /**
     * Prints the acknowledgement slip on a background thread. An invalid order sequence posts
     * message 2021 to handler instead of printing.
     */
    private void print() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Message message = handler.obtainMessage();
                if (!OrderChecker.isOrderSequenceValid(order)) {
                    message.what = 2021;
                    message.sendToTarget();
                } else {
                    Response2 response2 = AppState.getInstance().getBoardInfo();
                    boolean flag = false;
                    // When no board info data exists, the call is logged and printing is skipped.
                    // orderInfo keeps whatever value it had before.
                    if (response2.getData() == null) {
                        logger.appendLine("do print MemberOper.boardInfo getData is null");
                        logger.writeLog();
                        flag = true;
                    } else {
                        // orderInfo is assigned from the worker thread, so other threads reading
                        // it may see the old or the new value.
                        orderInfo = MessagePackHelper.unpack(new MessagePack(), response2.getData(), new SessionTemplate());
                    }
                    if (!flag) {
                        try {
                            String type = "ack";
                            // Takeout orders are detected by allowEdit being false, and they print
                            // with type "takeout_ack" instead of "ack".
                            if (!allowEdit) {
                                type = "takeout_ack";
                            }
                            PrintManager pm = PrintManager.getInstance();
                            pm.printAckOrder(order, type, false, shopId, roomTable, orderInfo.getBoardId());
                        } catch (Exception e) {
                            FileLogger logger = new FileLogger("LikePhone.OrderDetailActivity.PrintError");
                            logger.appendException(e);
                            logger.writeLog();
                            Intent intent = new Intent(OrderDetailActivity.this, ErrorPrintActivity.class);
                            intent.putExtra("hint", getResources().getString(R.string.print_err));
                            intent.putExtra("buttonHint", getResources().getString(R.string.print_again));
                            startActivityForResult(intent, 14001);
                        }
                    }
                }
            }
        });
    }

    /**
     * A plain value holder. amount defaults to 0.0, and note and code default to null.
     */
    private class Entry {
        String id;
        String label;
        double amount = 0.0;
        String note = null;
        String code = null;

        Entry(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Handles a click on the view whose id is in clickedViewId.
     */
    private void handleClick() {
        switch (clickedViewId) {
            case R.id.iv_more:
                String[] stringArray;
                // The menu resource is chosen by status. Status 0 and 101 share place_order, and
                // any unlisted status falls back to the cashier menu.
                if (status == 20) {
                    stringArray = getResources().getStringArray(R.array.one_order_no_sure);
                } else if (status == 100) {
                    stringArray = getResources().getStringArray(R.array.edit_order);
                } else if (status == 30) {
                    if (allowEdit) {
                        if (allowExchange) {
                            stringArray = getResources().getStringArray(R.array.allow_exchange_place_order_cashier);
                        } else {
                            stringArray = getResources().getStringArray(R.array.place_order_cashier);
                        }
                        // With one session or none, the last menu entry is nulled. The arrays that
                        // get trimmed this way must therefore keep that entry last.
                        if (sessions.size() <= 1) {
                            stringArray[stringArray.length - 1] = null;
                        }
                    } else {
                        stringArray = getResources().getStringArray(R.array.takeaway_place_order_cashier);
                    }
                } else if (status == 90) {
                    if (allowExchange) {
                        stringArray = getResources().getStringArray(R.array.allow_exchange_place_order_cashier_finish);
                    } else {
                        stringArray = getResources().getStringArray(R.array.place_order_cashier_finish);
                    }
                    if (sessions.size() <= 1) {
                        stringArray[stringArray.length - 1] = null;
                    }
                } else if (status == 0) {
                    stringArray = getResources().getStringArray(R.array.place_order);
                } else if (status == 101) {
                    stringArray = getResources().getStringArray(R.array.place_order);
                } else {
                    if (allowExchange) {
                        stringArray = getResources().getStringArray(R.array.allow_exchange_place_order_cashier);
                    } else {
                        stringArray = getResources().getStringArray(R.array.place_order_cashier);
                    }
                    if (sessions.size() <= 1) {
                        stringArray[stringArray.length - 1] = null;
                    }
                }
                // Drops the null or empty entries left by the trimming above, so the popup shows
                // only real options.
                List<String> resultArray = new ArrayList<>();
                for (String aStringArray : stringArray) {
                    if (!TextUtils.isEmpty(aStringArray)) {
                        resultArray.add(aStringArray);
                    }
                }
                moreMenuPopup = new ListPopupMenu(this, resultArray);
                moreMenuPopup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
                // API levels 19 to 23 anchor the popup with showAsDropDown, and every other level
                // uses showAtLocation at the bottom-start of bottomBar2.
                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 24) {
                    moreMenuPopup.showAsDropDown(bottomBar2, Gravity.START | Gravity.BOTTOM, 1);
                } else {
                    moreMenuPopup.showAtLocation(bottomBar2, Gravity.START | Gravity.BOTTOM, 0, 0);
                }
                moreMenuPopup.setOnPopupItemClickListener(this);
                break;
            case R.id.tv_add:
                // Checks whether a PlaceOrderActivity is already on the stack. This prevents a
                // second one from being stacked on top of it.
                boolean hasActivity = ActivityStack.getInstance().hasActivity(PlaceOrderActivity.class);
                // In status 100, with no PlaceOrderActivity open, a new one is launched with
                // request code 100 and this screen's result is set to 100. Otherwise the items are
                // returned with result 1004 and the screen closes.
                if (status == 100 && !hasActivity) {
                    Intent intent = new Intent(this, PlaceOrderActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("status", status);
                    bundle.putInt("shop_id", shopId);
                    bundle.putString("roomtable_id", roomTable.getLabel());
                    bundle.putSerializable("position", position);
                    bundle.putSerializable("orderItems", (Serializable) orderItems);
                    intent.putExtra("roomTable", roomTable);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                    setResult(100, getIntent());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItems", (Serializable) orderItems);
                    setResult(1004, getIntent().putExtras(bundle));
                    finish();
                }
                break;
            case R.id.tv_ordered:
                // Placing an order needs at least one item and checkStock returning false. Status
                // 101 uses placeOrder, and every other status uses placeOrder2.
                if(!orderItems.isEmpty() && !checkStock()){
                    progressDialog = new LoadingDialog(this);
                    if(status == 101){
                        progressDialog.setMessage("追单中...");
                        placeOrder();
                    }else{
                        progressDialog.setMessage("下单中...");
                        placeOrder2();
                    }
                    progressDialog.show();
                }
                break;
            case R.id.tv_refuse:
                List<AppSettings> reasons;
                // Special orders take their refusal reasons from a fixed string array, each
                // wrapped in an AppSettings with the text set as its language. Other orders use
                // the reasons from appConfig.
                if (isSpecialOrder()) {
                    String[] reasonArray = getResources().getStringArray(R.array.koubei_cancel_order_reason_text);
                    if (reasonArray == null) {
                        return;
                    }
                    reasons = new ArrayList<AppSettings>();
                    for (String reason : reasonArray) {
                        AppSettings setting = new AppSettings();
                        setting.setLanguage(reason);
                        reasons.add(setting);
                    }
                } else {
                    reasons = appConfig.getRefuseReasons();
                }
                Intent intent = new Intent(this, RefuseActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("refuse_reasons", (Serializable) reasons);
                intent.putExtras(b);
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_edit_order:
                reopenOrderDetail();
                break;
            case R.id.tv_sure:
                // The order is confirmed only when checkStock returns false.
                if(!checkStock()){
                    confirmOrder();
                }
                break;
            case R.id.tv_chase_order:
                Intent intent2 = new Intent(this, PlaceOrderActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("status", 101);
                bundle2.putInt("shop_id", shopId);
                bundle2.putString("roomtable_id", roomTable.getLabel());
                intent2.putExtra("roomTable", roomTable);
                // Chasing an order passes a null position, unlike the add flow, which sends the
                // current position.
                intent2.putExtra("position", (Serializable) null);
                intent2.putExtras(bundle2);
                startActivityForResult(intent2, 0);
                break;
            case R.id.tv_close_table:
                closeTable();
                break;
            case R.id.print_pre:
                print();
                break;
            case R.id.tv_cash:
                // Any loading dialog is dismissed before the cash screen opens. order_id comes
                // from order's summary and order_num from its note.
                dismissLoadingDialog();
                Intent intent3 = new Intent(this, OrderCashActivity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putString("order_id", order.getSummary());
                bundle3.putString("order_num", order.getNote());
                bundle3.putString("room_num", roomTable.getRemark());
                bundle3.putInt("shop_id", shopId);
                bundle3.putString("staff_name", staff.getSerial());
                bundle3.putString("staff_id", staff.getHostname());
                bundle3.putString("roomtable_id", roomTable.getLabel());
                intent3.putExtras(bundle3);
                startActivityForResult(intent3, 0);
                break;
            default:
                break;
        }
    }
}
