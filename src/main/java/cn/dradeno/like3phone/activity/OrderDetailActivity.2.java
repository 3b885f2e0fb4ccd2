package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OptionAdapter;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderItemHelper;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.SwipeListView;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.EditorDialog;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.input.InputHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener{
    /**
     * The value is static, so it is shared by every instance of this activity and outlives any
     * single one.
     */
    private static int sharedState;
    private AppState appConfig;
    private PopupWindow popupWindow;
    private TextView orderTitleView, totalText, numText, nameText, remarkText, amountText;
    private TextView addButton, cancelButton, refuseButton, callUpButton, amountText2, tvStatus, addressText, changeTableButton, cashButton, printButton;
    private SwipeListView dishListView;
    private LinearLayout bottomBar2;
    private LoadingDialog progressDialog;
    private double quantity;
    private OrderGoodsAdapter adapter;
    private DeviceInfo staff;
    private String orderId, operation;
    private String orderId2;
    private Order roomTable = new Order(), memberInfo;
    private BookDetail order;
    private BookOrder position = new BookOrder();
    private boolean allowExchange, allowEdit = true, autoRefresh = true;
    private List<AppSettings> menuItems;
    private Map<String, List<PrinterConfig>> itemsByCategory = new LinkedHashMap<>();
    private List<Filter> cartItems = new ArrayList<>();
    private List<Listing> categoryItems = new ArrayList<>(), categories = new ArrayList<>();
    private List<Item> orderItems = new ArrayList<>(), flatItems;
    private int shopId, groupSeq, status, selectedIndex;
    private boolean editing;
    private FileLogger logger;
    private boolean hasError = false;
    private List<Quote> currentDishes = new ArrayList<>();
    private List<UserSession> mergeRoomList = new ArrayList<>();
    private List<String> itemNames, itemCodes;
    private Map<String,Listing> roomMap;
    private Map<String,Integer> countMap;
    private Map<String, Double> itemQuantities;
    private Bundle2 currentGroup;
    /**
     * A cached pool creates threads on demand, so loads and background tasks started here never
     * wait behind one another.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private List<GoodsBase> goodsBaseList = new ArrayList<>();
    private List<Item> workingItems = new ArrayList<>();

    /**
     * Cache of entries by key. Each entry starts with no code or note and an amount of zero until
     * it is filled.
     */
    private Map<String, Entry> itemCache = new HashMap<>();

    private class Entry {
        String id;
        String label;
        String code = null;
        String note = null;
        double amount = 0.00;

        Entry(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private OptionAdapter dishListAdapter;

    /**
     * Handles clicks inside the item popup.
     */
    DebouncedClickListener popupClickListener = new DebouncedClickListener(300L) {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.verify:
                    // Type 100 groups are rebuilt from the selected item's own fields instead of
                    // from the visible categories.
                    if (currentGroup.getType() == 100) {
                        ComboItem temp = (ComboItem)orderItems.get(selectedIndex);
                        Log.i("devuser", "temp food 5 data = " + temp.getPrintName());

                        //重新设置科目数据
                        ComboItem orderDetail = createOrderDetail(temp.getCaption(), temp.getLength(), temp.getKey(), temp.getPrintName());
                        orderItems.remove(selectedIndex);
                        orderItems.add(selectedIndex, orderDetail);
                        updateTotal();
                        refreshItemList();

                    } else {
                        // This runs once per visible category, and each pass overwrites the same
                        // selectedIndex slot. The last visible category decides the result.
                        for (Listing category : categories) {
                            if (category.getVisible()) {
                                addItemToGoods(currentGroup, category);
                                // Chain the combo entries: items of level 10 or 20 start a new group
                                ComboItem orderDetail = new ComboItem();
                                // Each combo child of level 10 or 20 starts a new head and has its
                                // children cleared. Any other child is appended under the most
                                // recent head. orderDetail ends as the last head met, or as the
                                // fresh empty ComboItem if no child has level 10 or 20.
                                for (ComboItem child : currentGroup.getComboItems()) {
                                    if (child.getLevel() != 20 && child.getLevel() != 10) {
                                        orderDetail.getChildren().add(child);
                                        // Assigning child here only changes the loop variable, so
                                        // orderDetail below stays the current head for the
                                        // following non-head children.
                                        child = orderDetail;
                                    } else {
                                        child.getChildren().clear();
                                    }
                                    orderDetail = child;
                                }
                                // The rebuilt item replaces the old one at the same index, so the
                                // list order and selectedIndex stay valid for the next click.
                                orderItems.remove(selectedIndex);
                                orderItems.add(selectedIndex, orderDetail);
                                updateTotal();
                                refreshItemList();
                            }
                        }
                    }

                    // isActivityAlive guards the dismiss, because dismissing a window of a
                    // finishing activity can throw.
                    if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                        popupWindow.dismiss();
                    }
                    break;


                case R.id.num_subtract:
                    // The quantity is displayed before the zero check, so the text briefly shows 0
                    // while the item is being removed.
                    quantity--;
                    numText.setText(NumberHelper.formatTrimmed(quantity));
                    // Reaching zero or below removes the whole line instead of keeping a
                    // zero-quantity item.
                    if(quantity <=0 ) {
                        //减到0，直接将此商品删除
                        removeSelectedItem();
                        if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                            popupWindow.dismiss();
                        }
                    }
                    break;

                case R.id.num:
                    final InputDialog inputDialog = new InputDialog(OrderDetailActivity.this);
                    inputDialog.setHint(getResources().getString(R.string.input_number));
                    inputDialog.setText("");

                    MyKeyboard keyboard = inputDialog.getKeyboard();
                    // These extra keys are shown next to the number pad.
                    List<Key> keys2 = new ArrayList<>();
                    keys2.add(KeyDefinitions.CLEAR_KEY);
                    keys2.add(KeyDefinitions.CANCEL_KEY);
                    keys2.add(KeyDefinitions.CONFIRM_KEY);

                    KeyboardLayouts.showNumpad(keyboard, keys2);

                    inputDialog.setListener(new InputDialog.Callback() {
                        @Override
                        public void onEnter(CommonEditText rtb) {
                            String content = rtb.getText();

                            try {
                                // The dialog is closed before parsing, so it closes even when the
                                // input is rejected.
                                if (inputDialog != null && inputDialog.isShowing() && isActivityAlive()) {
                                    inputDialog.dismiss();
                                }

                                double num = Double.valueOf(content);
                                // Only exactly zero is rejected. Non-numeric input goes to the
                                // catch below. In both cases the previous quantity is kept.
                                if (num == 0) {
                                    ToastHelper.showToast(getResources().getString(R.string.input_number_illegal), getApplicationContext(), OrderDetailActivity.this.getClass().getCanonicalName());
                                } else {
                                    quantity = num;
                                    numText.setText(NumberHelper.formatTrimmed(quantity));
                                }
                            } catch(NumberFormatException e) {
                                ToastHelper.showToast(getResources().getString(R.string.input_number_illegal), getApplicationContext(), OrderDetailActivity.this.getClass().getCanonicalName());
                            }
                        }

                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    inputDialog.show();
                    break;

                case R.id.num_add:
                    quantity ++;
                    numText.setText(NumberHelper.formatTrimmed(quantity));
                    break;
                case R.id.empty_view:
                    if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                        popupWindow.dismiss();
                    }
                    break;

                case R.id.remark_layout:
                    EditorDialog editorDialog = new EditorDialog(OrderDetailActivity.this);
                    editorDialog.setHint(getResources().getString(R.string.input_remark));
                    editorDialog.setText(remarkText.getText().toString());
                    editorDialog.setHandler(new InputHandler() {
                        @Override
                        public boolean validate(String t) {
                            // A remark is accepted only up to 128 characters. Longer text fails
                            // validation and is not submitted.
                            if (t.length() <= 128) {
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void submit(String result) {
                            remarkText.setText(result);
                        }
                    });
                    editorDialog.show();
                    break;
                case R.id.btn_remove:
                    // The details are cleared after the item is removed, so the popup no longer
                    // shows the deleted line.
                    removeSelectedItem();
                    clearItemDetails();

                    if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                        popupWindow.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Option list item clicks.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Quote entity = currentDishes.get(position);
            // Clicks on the default option are ignored entirely, so it can never be toggled off
            // here.
            if (!isDefaultOption(entity, currentDishes) ) {
                String group = entity.getCurrency(); //获取该菜品选项的分类
                // Options sharing a non-empty currency behave as one exclusive group. Every other
                // selected option in the group is cleared before the clicked one is toggled.
                // Options with an empty group are not cleared.
                for (Quote spec : currentDishes) {
                    if (spec.getCurrency().equals(group) && !TextUtils.isEmpty(group)) {
                        if(spec.getClosed() && spec != entity) {
                            spec.setClosed(false);
                        }
                    }
                }
                entity.setClosed(!entity.getClosed());

                // The shown price is the last visible category's rating plus the bids of all
                // selected options. For example, rating 12 with selected bids 3 and 2 shows
                // "Title(17.0)", since a double is concatenated as is.
                double spec_price = 0.0;
                double spec_price_local = 0.0;
                for (Quote sp : currentDishes) {
                    if (sp.getClosed()) {
                        spec_price_local += sp.getBid();
                    }
                }

                // Every visible category receives the same option list object, so later toggles
                // are seen by all of them.
                for (Listing gs : categories) {
                    if (gs.getVisible()) {
                        gs.getFilters().clear();
                        gs.getFilters().addAll(currentDishes);
                        spec_price = (gs.getRating());

                    }
                }
                spec_price = spec_price+spec_price_local;
                // A zero or negative total shows the bare title with no price suffix.
                if (spec_price > 0) {
                    nameText.setText(currentGroup.getTitle() + "(" + spec_price + ")");
                } else {
                    nameText.setText(currentGroup.getTitle());
                }
                dishListAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);

        logger = new FileLogger("LikePhone.OrderDetailActivity");

        appConfig = AppState.getInstance();

        initViews();

        loadData();

        PackageUtil.runInBackground(executor, "LikePhone.OrderDetailActivity.ActionListener - show");
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(clickListener);
        orderTitleView = (TextView) findViewById(R.id.tv_title);
        totalText = (TextView) findViewById(R.id.tv_total);
        // 更多功能
        ((ImageView) findViewById(R.id.iv_more)).setOnClickListener(clickListener);
        addButton = (TextView) findViewById(R.id.tv_add);//加菜
        addButton.setOnClickListener(clickListener);
        bottomBar2 = (LinearLayout) findViewById(R.id.bottom_linear);
        cancelButton = (TextView) findViewById(R.id.tv_ordered);
        cancelButton.setOnClickListener(clickListener);
        refuseButton = (TextView) findViewById(R.id.tv_refuse);
        refuseButton.setOnClickListener(clickListener);
        callUpButton = (TextView) findViewById(R.id.tv_edit_order);
        callUpButton.setOnClickListener(clickListener);
        amountText2 = (TextView) findViewById(R.id.tv_sure);
        amountText2.setOnClickListener(clickListener);
        tvStatus = (TextView) findViewById(R.id.tv_chase_order);
        tvStatus.setOnClickListener(clickListener);
        addressText = (TextView) findViewById(R.id.tv_close_table);
        addressText.setOnClickListener(clickListener);
        changeTableButton = (TextView) findViewById(R.id.tv_settle_accounts);
        changeTableButton.setOnClickListener(clickListener);
        cashButton = (TextView) findViewById(R.id.tv_cash);
        cashButton.setOnClickListener(clickListener);
        printButton = (TextView) findViewById(R.id.print_pre);
        printButton.setOnClickListener(clickListener);

        dishListView = (SwipeListView) findViewById(R.id.lv_order_detail);

        dishListView.setOnItemClickListener(this);
    }

    @Override
    public void onInputConfirmed(String result) {
        operation = result;
        saveOrderItems("onItemClick");
    }

    /**
     * load data async.
     */
    private void loadData() {

        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        progressDialog.show();

        // All loading runs on the executor thread. The fields set here are read on the main thread
        // only after the handler message arrives.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The message is obtained up front so that the finally block can always send it,
                // either 100003 on success or 11009 on any exception.
                Message message = handler.obtainMessage();
                try {
                    long startSpendTime = System.currentTimeMillis();
                    Intent intent = getIntent();
                    Bundle bundle = intent.getExtras();
                    status = bundle.getInt("status");// 订单状态
                    shopId = bundle.getInt("shop_id");// 门店号
                    // The caller may pass the item list. When it is absent the list is null, and
                    // it is rebuilt from the order further down.
                    orderItems = (List<Item>) bundle.getSerializable("orderItems");

                    mergeDuplicateItems(status, orderItems);

                    memberInfo = (Order) bundle.getSerializable("parent_roomtable");
                    orderId2 = bundle.getString("roomtable_id");// 当前桌ID
                    editing = bundle.getBoolean("is_lkl");

                    // 直接传递来了桌台
                    roomTable = (Order) intent.getSerializableExtra("roomtable");
                    position = (BookOrder) intent.getSerializableExtra("position");

                    staff = appConfig.getStaff();
                    orderId = appConfig.getOrderId();
                    allowExchange = appConfig.isAllowExchange();

                    menuItems = appConfig.getMenuItems();
                    autoRefresh = appConfig.isAutoRefresh();

                    logger.appendLine("status = " + status);
                    logger.appendLine("start load data : " + System.currentTimeMillis());

                    if (roomTable == null) {
                        roomTable = PosDataQuery.loadRoomTable(orderId2, shopId);
                        logger.appendLine("loadRoomTableInfo : " + System.currentTimeMillis());
                    }

                    // Only the first collected order is used. An empty result throws and ends up
                    // as the 11009 error message.
                    order = OrderItemHelper.collectOrders(roomTable, position).get(0);
                    logger.appendLine("order_id = " + order.getSummary() + ", order_num = " + order.getNote());
                    logger.appendLine("loadOrder : " + System.currentTimeMillis());
                    //查询 Shop Configuration
                    updateBusinessDayStart(shopId);
                    logger.appendLine("loadShopConfigs : " + System.currentTimeMillis());
                    CategoryGoodsLoader.loadCategoryGoods(cartItems, categoryItems, shopId, logger);
                    logger.appendLine("loadSpecBeans : " + System.currentTimeMillis());


                    // itemsByCategory is filled only on this path. When items come from the
                    // intent, it keeps its initial empty map and the marking loop below does
                    // nothing.
                    if (orderItems == null) {
                        orderItems = new ArrayList<>();

                        itemsByCategory = OrderItemHelper.loadOrderItems(order, orderItems);

                        for(Item food : orderItems) {
                            if(food instanceof ComboItem) {
                                for(Item spec : food.getChildren()) {
                                    // Captions of level 42 children are copied onto the parent
                                    // combo as tags.
                                    if(spec.getLevel() == 42) {
                                        food.getTags().add(spec.getCaption());
                                    }
                                }
                            }
                        }

                        logger.appendLine("loadOrderInfo : " + System.currentTimeMillis());
                    }


                    // The highest group sequence of this order is read after the items are known.
                    groupSeq = PosDataQuery.maxGroupSeq(order.getSummary());

                    // The loop iterates over a copy because removing from orderItems while
                    // iterating it would throw ConcurrentModificationException.
                    List<Item> tempList2 = new ArrayList<>();
                    tempList2.addAll(orderItems);
                    for(Item temp : tempList2) {
                        // Level 96 items are never shown in the detail list.
                        if(temp.getLevel() == 96) {
                            orderItems.remove(temp);
                        }
                    }

                    // Items matching a type 34/35 entry are unchecked and marked "XXX"
                    for (Map.Entry<String, List<PrinterConfig>> current : itemsByCategory.entrySet()) {
                        for (PrinterConfig assistPrinterToCategory : current.getValue()) {
                            for (Item tmpItem : orderItems) {
                                if ((assistPrinterToCategory.getPort() == 34 ||
                                     assistPrinterToCategory.getPort() == 35) &&
                                    assistPrinterToCategory.getIpAddress().equals(tmpItem.getKey())) {
                                    tmpItem.setChecked(false);
                                    tmpItem.setDescription("XXX");
                                }
                            }
                        }
                    }

                    // For status 100, an item is kept only if its memo is empty or matches the
                    // name of a chapter whose count is 20. The category map is cleared, so no
                    // marking applies afterwards.
                    if (status == 100) {
                        itemsByCategory.clear();
                        List<String> printCodes = new ArrayList<>();
                        for(GoodsBase pairInfo : order.getChapters()) {
                            if(pairInfo.getCount() == 20) {
                                printCodes.add(pairInfo.getName());
                            }
                        }

                        List<Item> temp = new ArrayList<>();
                        temp.addAll(orderItems);
                        for(Item remove : temp) {
                            // getMemo is assumed non-null here. A null memo throws and aborts
                            // loading with the error message.
                            if(!printCodes.contains(remove.getMemo()) && !remove.getMemo().isEmpty()) {
                                orderItems.remove(remove);
                            }
                        }
                    }

                    mergeRoomList = PosDataQuery.loadPositionNames(order.getSummary());
                    logger.appendLine("loadMergeRoomInfos: " + System.currentTimeMillis());
                    // Saving runs after the list is final, so it sees the filtered items.
                    onItemsSaved();

                    long endSpendTime = System.currentTimeMillis();

                    logger.appendLine("end load data : " + System.currentTimeMillis());
                    logger.appendLine("load spend time =  : " + String.valueOf(endSpendTime - startSpendTime));

                    // A table limit of 1 turns editing off.
                    allowEdit = (roomTable.getLimit() != 1);
                    message.what = 100003;
                } catch (Exception e) {
                    hasError = true;
                    message.what = 11009;
                } finally {
                    // The log is written even when loading fails, so the timings up to the failure
                    // are kept.
                    logger.writeLog();
                    message.sendToTarget();
                }
            }
        });
    }

    private void finishWithResult() {

        // The background task started in onCreate with "show" is paired here with "dismiss" before
        // leaving.
        PackageUtil.runInBackground(executor, "LikePhone.OrderDetailActivity.ActionListener - dismiss");

        Bundle bundle = new Bundle();
        // The current item list goes back to the caller under the same "orderItems" key that
        // loadData reads, so edits survive a return to this screen.
        bundle.putSerializable("orderItems", (Serializable) orderItems);
        // Result code 1004 is sent with the original intent extras plus the updated items.
        setResult(1004, getIntent().putExtras(bundle));
        finish();
    }
}
