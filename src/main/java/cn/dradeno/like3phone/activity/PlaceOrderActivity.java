/*
 * Runs the order-taking screen for one table. A background load fills the category and spec lists
 * and picks the open order, then a Handler message binds cached or passed-in order lines onto the
 * goods and draws the category strip and the menu. Pressing plus on a goods tile opens either a
 * spec popup (limit 10 or 20) or a combo dialog (limit 30); confirming builds ComboItem or
 * GoodsItem lines that are stored on the goods objects, whose discount field works as a line
 * counter. Pressing minus lists those lines for editing or removal. updateTotal rescans every
 * category after each change, and collectOrderItems turns the flat stored lines into trees, which
 * go to the detail screen or into AppState's order caches when the user backs out.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.CategoryAdapter;
import cn.dradeno.like3phone.adapter.GoodsMenuAdapter;
import cn.dradeno.like3phone.adapter.OptionAdapter;
import cn.dradeno.like3phone.adapter.SpecAdapter;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.PriceRange;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.dialog.BundleSelectDialog;
import cn.dradeno.like3phone.dialog.ChoiceDialog;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.MyLinearLayoutManager;
import cn.dradeno.like3phone.widget.NoScrollGridView;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 菜单主界面
 */
public class PlaceOrderActivity extends BaseActivity implements AbsListView.OnScrollListener {
    /**
     * Shop id read from the launching intent in loadData; it also stamps the rank of every line
     * built in addItemToOrder and is passed on to the detail and scan screens.
     */
    private int shopId = 0;

    private AppState dataCache;// 数据缓存
    // 店铺配置信息
    private DeviceInfo shopSettings;
    // 商品目录
    private List<Filter> categories = new ArrayList<>();
    // 商品类目控件
    private RecyclerView categoryList;

    // 商品规格列表
    private List<Listing> specs = new ArrayList<>();
    // 选择的单品
    private Listable editingItem;
    // 选中单品的索引
    private int selectedIndex = 0;

    /**
     * 选中商品列表索引
     */
    int firstVisibleItem = 0;
    // 规格弹框
    private PopupWindow popupWindow;
    // 规格名称
    private TextView specNameView;
    // 弹框空白区域
    private TextView emptyView;
    // 选中规格
    private Bundle2 selectedGroup;
    // 桌台
    private Order roomTable = new Order();
    // 规格列表控件
    private RecyclerView specList;
    // 规格列表适配器
    private SpecAdapter specAdapter;
    // 选中规格数据
    private List<Listing> selectedSpecs = new ArrayList<>();
    // 选项适配器
    private OptionAdapter optionAdapter;
    // 口味选项
    private List<Quote> options = new ArrayList<>();
    // 口味选项布局
    private LinearLayout optionLayout;
    // 数量
    private double quantity = 1.0;
    // 备注
    private TextView remarkView;
    // 呼叫打勾
    private CheckBox callUpBox;
    // 数量
    private TextView numView;
    // 确定
    private TextView verifyView;
    // 添加操作
    private static int MODE_ADD = 0;
    // 编辑操作
    private static int MODE_MODIFY = 1;
    // 点单操作
    private int mode = MODE_ADD;
    // 类目适配器
    private CategoryAdapter categoryAdapter;
    // 菜单适配器
    private MenuAdapter menuAdapter;
    // 菜单列表
    private ListView menuList;
    // 总计
    private TextView orderTotalView;
    // 桌台信息
    private TextView tableNameView;
    /**
     * Table id from the intent; it is used only to query the table through PosDataQuery when the
     * intent carries no Order object.
     */
    private String roomTableId;
    // 线程池
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The open order that this screen adds to, chosen in loadData. Its summary is the key of
     * AppState's order cache and order-item cache, so the load path, checkOrderCache,
     * bindOrderItems, the handler and saveOrderCache all read it.
     */
    private BookDetail order = null;
    // 选中的订单项
    private Item selectedOrderItem;
    // 界面状态
    private int status;
    // 扫码下单
    private boolean openCodeOrder = false;
    // 商品口味细化备注
    private RelativeLayout remarkLayout;
    // 折扣列表
    private List<PriceRange> discounts;
    // 加载框
    private LoadingDialog loadingDialog;
    /**
     * Lines whose name equals the fixed marker string, gathered in bindOrderItems and
     * restoreOrderItems. They are kept apart from the goods objects, counted one each by
     * updateTotal, and appended as copies by collectOrderItems, which then empties this list.
     */
    private List<Item> temporaryFoods = new ArrayList<>();

    /**
     * Optional order entry from the intent; when present, its option is used as the order directly
     * and the table's entry list is not scanned.
     */
    private BookOrder position;
    /**
     * Order lines handed in by the caller. bindOrderItems falls back to them when the order-item
     * cache has no entry for this order, and goToOrderDetail overwrites them with freshly
     * collected lines.
     */
    private List<Item> orderItems =new ArrayList<>();
    // 各类目的商品适配器
    private Map<Integer, GoodsMenuAdapter> subAdapters = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before loadData starts, because the load result reaches handler, which
        // writes into tableNameView, categoryList, menuList and orderTotalView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        dataCache = AppState.getInstance();
        initViews();
        loadData();

        PackageUtil.runInBackground(executor, "LikePhone.PlaceOrderActivity.ActionListener - show");
    }

    // 初始化控件
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        tableNameView = (TextView) findViewById(R.id.table_name);
        categoryList = (RecyclerView) findViewById(R.id.rec_category);
        categoryList.setOnClickListener(clickListener);
        // 0: 水平方向
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this, 0, false);
        categoryList.setLayoutManager(layoutManager);
        menuList = (ListView) findViewById(R.id.lv_menu);
        // The activity itself listens to menu scrolling so that the category strip follows the
        // first visible menu row.
        menuList.setOnScrollListener(this);
        findViewById(R.id.code_order).setOnClickListener(clickListener);
        findViewById(R.id.intelligent_recommend).setOnClickListener(clickListener);
        findViewById(R.id.next).setOnClickListener(clickListener);
        orderTotalView = (TextView) findViewById(R.id.order_total);
    }

    //加载数据
    private void loadData() {
        // The loading dialog stays up until handler dismisses it, which it does after the success
        // message, after the error message and after any other message.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.loading_data));
        loadingDialog.show();

        // Everything inside runs on the executor thread. It fills the shared fields categories,
        // specs, roomTable, order and discounts, and the UI thread reads them only after the
        // result message arrives.
        executor.execute(new Runnable() {
            public void run() {
                // The message is obtained before the try so that the finally block can always send
                // it; its what is 100003 on success and 11004 with the error text when anything
                // throws.
                Message msg = handler.obtainMessage();
                String errorText = null;
                FileLogger logger = new FileLogger("LikePhone.PlaceOrderActivity");
                try {
                    Intent intent = getIntent();
                    Bundle bundle = intent.getExtras();
                    // getExtras returns null when the intent has no extras; the exception that
                    // follows is caught below and reported as a load error.
                    status = bundle.getInt("status");
                    shopId = bundle.getInt("shop_id");
                    roomTableId = bundle.getString("roomtable_id");
                    orderItems = (List<Item>) bundle.getSerializable("orderItems");

                    temporaryFoods =(List<Item>) bundle.getSerializable("temporaryFoods");
                    // A missing list is replaced with an empty one, so the add calls in
                    // bindOrderItems and restoreOrderItems have a real list to append to.
                    if (temporaryFoods == null) {
                        temporaryFoods = new ArrayList<>();
                    }

                    position = (BookOrder) bundle.getSerializable("position");

                    roomTable = (Order) intent.getSerializableExtra("roomTable");

                    // Fetches the logged-in staff from the shared AppState instance.
                    shopSettings = dataCache.getAccount();

                    long startTime = System.currentTimeMillis();

                    logger.appendLine("start load data " + startTime);

                    // The loader is given the categories and specs lists; both are fields that the
                    // adapters and the spec lookups use later, so the same list objects are kept.
                    CategoryGoodsLoader.loadCategoryGoods(categories, specs, shopId, logger);

                    // An Order passed in the intent wins; only when it is absent is the table
                    // looked up by table id and shop id.
                    if (roomTable == null) {
                        // 通过桌号查询桌台信息
                        logger.appendLine("loadRoomTableInfo " + System.currentTimeMillis());
                        roomTable = PosDataQuery.loadRoomTable(roomTableId, shopId);
                    }

                    // A position from the intent names the order directly. Otherwise the table's
                    // entries are scanned and later matches overwrite earlier ones, so with option
                    // totals 11, 5 and 12 the third entry's option is used.
                    if(position!=null){
                        order = position.getOption();
                    }else{
                        List<BookOrder> list = roomTable.getItems();
                        if (list != null) {
                            for (BookOrder o : list) {
                                if (o.getOption() != null && (o.getOption().getTotal() == 11 || o.getOption().getTotal() == 12)) {
                                    order = o.getOption();
                                }
                            }
                        }
                    }

                    // Coupons are fetched only when an order was found; applyDiscounts checks both
                    // the order and this list.
                    if (order != null) {
                        //填充折扣优惠
                        discounts = dataCache.getCoupons();
                    }

                    // Each spec is copied with Listing.copy and the copies are handed to
                    // AppState.cacheSpecs, so the cached list holds the copies rather than the
                    // entries of specs, whose visibility and option flags this screen changes.
                    logger.appendLine("start clone specBean time = " + System.currentTimeMillis() + " size = " + specs.size());
                    List<Listing> temp = new ArrayList<>();
                    for (Listing spec : specs) {
                        Listing clone = spec.copy();
                        temp.add(clone);
                    }
                    logger.appendLine("end clone specBean time = " + System.currentTimeMillis());

                    AppState.getInstance().cacheSpecs(temp);

                    // This line reads the order's summary and note, so when neither a position nor
                    // a table entry with total 11 or 12 supplied an order, the exception ends the
                    // load here as an error, before the cache check.
                    logger.appendLine("order_id = " + order.getSummary() + ", order_num = " + order.getNote());

                    // 检测订单版本缓存是否需要清除
                    checkOrderCache();

                    logger.appendLine("end load data = " + (System.currentTimeMillis() - startTime));

                    msg.what = 100003;
                } catch (Exception e) {
                    errorText = getResources().getString(R.string.load_data_err);
                    // 输出异常信息
                    logger.appendException(e);
                } finally {
                    // errorText is set only in the catch block, so a run that reaches the end of
                    // the try keeps what at 100003.
                    if (errorText != null) {
                        msg.what = 11004;
                        msg.obj = errorText;
                    }
                    // sendToTarget queues the message on handler, where the result is applied on
                    // the UI thread; the log file is written after the message has been queued.
                    msg.sendToTarget();// 发送结果消息
                    logger.writeLog();
                }
            }

        });
    }

    /**
     * Runs on the load thread once order is chosen. A cached version of this order is kept only
     * when OrderChecker.isOrderSequenceValid accepts it; otherwise both the order cache and the
     * order-item cache lose the entry for this order id, and bindOrderItems then uses the intent's
     * lines while the handler applies discounts again.
     */
    private void checkOrderCache() {
        FileLogger log = new FileLogger("LikePhone.PlaceOrderActivity.CheckOrderCache");
        String order_id = order.getSummary();// 订单ID
        String order_num = order.getNote();// 订单单号
        // 从缓存数据获取订单版本
        Map<String, BookDetail> orderCache = dataCache.getOrderCache();
        BookDetail cache = orderCache.get(order_id);
        log.appendLine("orderCache order.id = " + order_id + ", order.order_num = " + order_num);
        // No cached version means nothing to validate or remove; the item cache is left as it is.
        if (cache == null) {
            log.appendLine("orderCache no cache");
            log.writeLog();
            return;
        }
        Map<String, List<Item>> itemCache = AppState.getInstance().getOrderItemCache();
        // True means the cached version may be kept; the log prints the negation as whether the
        // cache must be cleared.
        boolean needChange = OrderChecker.isOrderSequenceValid(cache);
        log.appendLine("orderCache is need clear cache = " + !needChange);

        // orders repeats the same lookup as cache; it and the item list are read here only to
        // write the log lines below.
        BookDetail orders = orderCache.get(order_id);
        List<Item> items = itemCache.get(order_id);
        if (orders != null) {
            log.appendLine("orders indo: orders.id = " + orders.getSummary() + ", orders.order_num = " + orders.getNote());
        }
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                log.appendLine("OrderItemSupport: id = " + item.getKey()
                        + "types = " + item.getLevel() + ", item_id = " + item.getName() + ", item_name = " + item.getCaption()
                        + ", parent_id = " + item.getComment()
                        + ", serveOnCall = " + item.getQuantity() + ", remark = " + item.getDetail()
                        + ", counts = " + item.getScale() + ", displayPrice = " + item.getHeight());
            }
        }
        // Both caches are cleared together, so the order and its lines never stay cached apart
        // from each other by this path.
        if (!needChange) {
            orderCache.remove(order_id);
            itemCache.remove(order_id);
            log.appendLine("orderCache remove order.id = " + order_id);
        }
        log.writeLog();
    }

    // 填充订单项数据到菜单
    private void bindOrderItems() {
        // Cached lines take priority over the intent's lines, because saveOrderCache stores what
        // was on screen when the user last left. Either way each line is matched to a goods by id
        // and attached to it, and the goods' counter rises.
        Map<String, List<Item>> itemCache = AppState.getInstance().getOrderItemCache();
        String key = order.getSummary();
        List<Item> items = null;
        if (itemCache.containsKey(key)) {
            items = itemCache.get(key);
        } else {
            items = orderItems;
        }
        if (items != null) {
            for (Item e : items) {
                // Lines with the marker name are appended to temporaryFoods, on top of whatever
                // the intent already put there.
                if (e.getName().equals("0000000000000000")) {
                    temporaryFoods.add(e);
                }
            }
            // These two empty instances serve only to call copyOf, which builds the child and
            // grandchild copies below.
            GoodsItem goodsItem = new GoodsItem();
            ComboItem comboItem = new ComboItem();
            for (Filter category : categories) {
                // Categories with mode 90 get no lines attached, even when a line's id matches one
                // of their goods.
                if (category.getMode() != 90) {// 跳过类型为90的菜单
                    for (Listable t : category.getOptions()) {
                        for (Item e : items) {
                            // A GoodsItem matches a Product when its name equals the product code.
                            // The line itself is attached, and its children and grandchildren are
                            // added as copies, so the product's extras hold the whole tree as one
                            // flat list.
                            if (t instanceof Product && e instanceof GoodsItem) {
                                Product goods = (Product) t;
                                // 第一组(主品)
                                if (e.getName().equals(t.getCode())) {
                                    goods.getExtras().add((GoodsItem) e);
                                    for (Item subItem : e.getChildren()) {
                                        GoodsItem se = goodsItem.copyOf(subItem);
                                        goods.getExtras().add(se);
                                        for (Item ssubItem : subItem.getChildren()) {
                                            GoodsItem sse = goodsItem.copyOf(ssubItem);
                                            goods.getExtras().add(sse);
                                        }
                                    }
                                }
                                // The counter rises only for a matching level-30 line; a matching
                                // line of another level is attached but not counted.
                                if (e.getName().equals(t.getCode()) && e.getLevel() == 30) {//主品
                                    goods.setDiscount(goods.getDiscount() + 1);
                                }
                            } else if (t instanceof Bundle2 && e instanceof ComboItem) {
                                Bundle2 combo = (Bundle2) t;
                                // 第一组(主品)
                                if (combo.getCode().equals(e.getOwner())) {
                                    combo.getReference().add((ComboItem) e);
                                    for (Item subItem : e.getChildren()) {
                                        ComboItem se = comboItem.copyOf(subItem);
                                        combo.getReference().add(se);
                                    }
                                    combo.setDiscount(combo.getDiscount() + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the order's coupon goods as ordinary lines. It acts only when an order and coupons
     * exist, the table's limit is not 1 and the order has no chapters. Each coupon's currency is
     * matched to a spec by name2, and that spec's summary to a goods code. In pricing mode 0 the
     * quantity is the coupon amount times the order's year value, so year 4 and amount 2 give 8;
     * in any other mode it is the amount alone.
     */
    private void applyDiscounts(){
        if(order!=null){
            if(discounts!=null){
                if(roomTable.getLimit() != 1){
                    int counts = 0;
                    int pricingMode = AppState.getInstance().getPricingMode();
                    if(order.getChapters().isEmpty()){
                        counts = order.getYear();
                        List<Listable> tables = new ArrayList<>();
                        for(Filter category : categories){
                            tables.addAll(category.getOptions());
                        }

                        for(PriceRange range : discounts){
                            Listing listing = null;
                            // When several specs share the coupon's currency, the last one wins.
                            for(Listing spec : specs){
                                if(spec.getName2().equals(range.getCurrency())){
                                    listing = spec;
                                }
                            }
                            if(listing!=null){
                                for(Listable bundle : tables){
                                    if(bundle.getCode().equals(listing.getSummary())){
                                        if(pricingMode==0){
                                            quantity = counts * range.getAmount();
                                        }else{
                                            quantity = range.getAmount();
                                        }
                                        // Every goods whose code matches the spec's summary is
                                        // cast to Bundle2. mode is still MODE_ADD during the first
                                        // load, so each call adds a new line and raises the
                                        // counter; addItemToOrder also resets quantity to 1
                                        // afterwards.
                                        addItemToOrder((Bundle2)bundle,listing);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    // 口味选项项点击监听
    AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 当前点击项
            Quote item = options.get(position);
            // 检测口味 是否可选
            boolean selectable = canSelectOption(item, options);
            if (!selectable) {// 遍历是否有相同组的选项
                String group = item.getCurrency();
                // 取消已选择的组
                for (Quote obj : options) {
                    if (obj.getCurrency().equals(group)) {
                        if (!TextUtils.isEmpty(group) && obj.getClosed() && obj != item) {
                            obj.setClosed(false);
                        }
                    }
                }
                // 取反本次选择状态
                item.setClosed(!item.getClosed());
            } else {
                return;
            }
            // 所有修饰项目的价格
            double itemQPrice = 0.0;
            // 统计修饰项加价
            for (Quote item1 : options) {
                itemQPrice = item1.getClosed() ? item1.getBid() + itemQPrice : itemQPrice;
            }
            // 规格的价格
            double specPrice = 0.0;
            // If more than one spec were visible, the rating of the last one in the list would be
            // used.
            for (Listing spec : selectedSpecs) {
                specPrice = spec.getVisible() ? spec.getRating() : specPrice;
            }
            // 最终的加价
            double price = specPrice + itemQPrice;
            if (price > 0) {
                specNameView.setText(selectedGroup.getTitle() + "(" + price + ")");
            } else {
                specNameView.setText(selectedGroup.getTitle());
            }
            optionAdapter.notifyDataSetChanged();// 刷新数据
        }
    };

    // 点击监听事件
    private DebouncedClickListener clickListener = new DebouncedClickListener(600) {

        @Override
        public void onDebouncedClick(View view) {
            // Clicks do nothing while roomTable or its entry list is null. The 600 ms debounce
            // given to DebouncedClickListener applies to every button that uses this listener.
            if (roomTable == null || roomTable.getItems() == null) {
                return;
            }
            switch (view.getId()) {
                // The area around the popup's content closes it and returns to add mode, so the
                // next popup opened from plus is not handled as an edit.
                case R.id.empty_view:// 点击空白处关闭规格弹框
                    mode = MODE_ADD;
                    if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                        popupWindow.dismiss();
                    }
                    break;
                case R.id.iv_back:// 返回事件
                    PackageUtil.runInBackground(executor, "LikePhone.PlaceOrderActivity.ActionListener - dismiss");
                    // The lines are cached before resetSelection wipes them from the goods
                    // objects; with the two calls swapped, saveOrderCache would collect nothing
                    // and remove the order's entry from the item cache.
                    saveOrderCache();
                    resetSelection();
                    // With status 100, ActivityStack is asked to finish both OrderDetailActivity
                    // and PlaceOrderActivity; with any other status the caller receives result
                    // code 100000 and only this screen closes.
                    if (status == 100) {
                        List<Class> cls = new ArrayList<>();
                        cls.add(OrderDetailActivity.class);
                        cls.add(PlaceOrderActivity.class);
                        ActivityStack.getInstance().finishActivities(cls);
                    } else {
                        Intent intent1 = getIntent();
                        setResult(100000, intent1);
                        finish();
                    }
                    break;
                case R.id.code_order:// 点击扫码下单
                    goToSearchByCode();
                    break;
                case R.id.next:// 下一步
                    goToOrderDetail();
                    break;
                default:
                    break;
            }
        }
    };

    // 规格点击索引
    private SpecAdapter.OnSpecClickListener specClickListener = new SpecAdapter.OnSpecClickListener() {
        @Override
        public void onItemClick(View view, int index) {
            // 点击当前规格
            Listing currentClick = selectedSpecs.get(index);
            if (!currentClick.isValid() || currentClick.getVisible()) {
                return;
            }
            // 默认选中的口味的加价
            double itempOptPrice = 0.0;
            for (Listing item : selectedSpecs) {
                item.setVisible(false);
                if (currentClick == item) {
                    for (Quote option : item.getFilters()) {
                        if (option.getVolume() == 1) {// 设置口味默认值
                            option.setClosed(true);
                            itempOptPrice += option.getBid();
                        }
                    }
                } else {
                    for (Quote option : item.getFilters()) {
                        option.setClosed(false);
                    }
                }
            }
            currentClick.setVisible(true);// 选中当前规格
            options.clear();// 清空口味列表
            // The options list object is shared with optionAdapter, so refilling it and notifying
            // the adapter is how the grid switches to the new spec's options.
            options.addAll(currentClick.getFilters());// 显示当前规格的口味
            if (options.isEmpty()) {
                optionLayout.setVisibility(View.GONE);
            } else {
                optionLayout.setVisibility(View.VISIBLE);
            }
            // If notifying the spec adapter throws, the list is scrolled to its last item instead;
            // the same pattern guards every CategoryAdapter refresh in this class.
            try {
                specAdapter.notifyDataSetChanged();
            } catch (Exception error) {
                specList.scrollToPosition(specAdapter.getItemCount() - 1);
            }
            optionAdapter.notifyDataSetChanged();// 刷新数据
            double price = currentClick.getRating() + itempOptPrice;
            if (price > 0) {
                specNameView.setText(selectedGroup.getTitle() + "(" + price + ")");
            } else {
                specNameView.setText(selectedGroup.getTitle());
            }
        }
    };

    // 添加/删除商品 事件
    private class ItemActionListener implements GoodsMenuAdapter.GoodsCountListener {
        @Override
        public void onIncrease(List<Listable> goods, int position) {
            // Plus on a goods tile. It does nothing while a spec popup is showing or within 1000
            // ms of the previous accepted press; lastClickTime is updated only for accepted
            // presses. openCodeOrder is cleared so that confirming this popup does not reopen the
            // scanner.
            if (popupWindow != null && popupWindow.isShowing()) {
                return;
            }
            long currentShowTime = System.currentTimeMillis();
            // 限制点菜频率
            if (currentShowTime - lastClickTime < 1000) {
                return;
            }
            openCodeOrder = false;
            lastClickTime = currentShowTime;
            Listable current = goods.get(position);
            // 获取商品数据
            if (current.getLimit() == 20 || current.getLimit() == 10) {
                List<Listing> attachments = new ArrayList<>();
                // 循环添加规格
                for (Listing e : ((Bundle2) current).getAttachments()) {
                    attachments.add(e.copy());
                }
                Listing selectedItem = null;
                // 设置规格默认是否可见
                boolean marked = true;
                if (!attachments.isEmpty()) {
                    for (Listing e : attachments) {
                        if (!e.isValid()) {// 商品规格是否有效
                            e.setVisible(false);
                            continue;
                        }
                        if (marked) {
                            e.setVisible(true);
                            marked = false;
                            selectedItem = e;
                        } else {
                            e.setVisible(false);
                        }
                    }
                }
                selectedSpecs.clear();
                selectedSpecs.addAll(attachments);
                if (!selectedSpecs.isEmpty() && selectedItem != null) {
                    // The popup opens in add mode with no stored line, so confirming creates a new
                    // line.
                    showSpecPopup((Bundle2) current, selectedItem, null, MODE_ADD, 1);
                }
            } else if (current.getLimit() == 30) {
                List<Variant> combinations = current.getVariants();
                // memo maps spec name to name2, so an attribute whose size equals a spec name gets
                // that spec's name2 as its note; a size with no matching spec keeps its previous
                // note.
                Map<String, String> memo = new HashMap<>();
                for (Listing e : specs) {
                    memo.put(e.getName(), e.getName2());
                }
                for (Variant comb : combinations) {
                    for (CartLine line : comb.getAttributes()) {
                        if (memo.containsKey(line.getSize())) {
                            line.setNote(memo.get(line.getSize()));
                        }
                    }
                }
                for (Variant comb : combinations) {
                    for (CartLine line : comb.getAttributes()) {
                        // Attachments are cleared first, so repeated presses rebuild the list
                        // rather than append more copies.
                        line.getBundle().getAttachments().clear();
                        String bundle = line.getBundle().getCode();
                        String item = line.getNote();
                        for (Listing br : specs) {
                            if (br.getSummary().equals(bundle)) {
                                Listing brCopy = br.copy();
                                if (brCopy.getName2().equals(item)) {
                                    brCopy.setVisible(true);
                                } else {
                                    brCopy.setVisible(false);
                                }
                                line.getBundle().getAttachments().add(brCopy);
                            }
                        }
                    }
                }
                // A variant with stock above 0 gets exactly that many blank CartLines as slots to
                // fill, so stock 2 gives two; a variant with stock 0 keeps its alternatives as
                // they are.
                for (Variant comb : combinations) {
                    int combLimits = comb.getStock();
                    if (combLimits > 0) {
                        comb.getAlternatives().clear();
                        for (int k = 0; k < combLimits; k++) {
                            comb.getAlternatives().add(new CartLine());
                        }
                    }
                }
                // A new combo has no stored order item; passing selectedOrderItem (left from an
                // earlier edit) made the dialog pre-tick, or index past, that item's options.
                BundleSelectDialog bsd = new BundleSelectDialog(PlaceOrderActivity.this, combinations, current, 102, -1, null);
                bsd.setConfirmListener(new BundleSelectDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // After the combo dialog confirms, the menu counts, the category strip and
                        // the footer total are refreshed.
                        menuAdapter.notifyDataSetChanged();
                        try {
                            categoryAdapter.notifyDataSetChanged();
                        } catch (Exception error) {
                            categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                        }
                        updateTotal();
                    }
                });
                bsd.show();
            }
        }

        @Override
        public void onDecrease(List<Listable> goods, int position) {
            // Minus on a goods tile. The goods' stored lines are split into top lines (levels 10
            // and 20 for a Bundle2, 30 for a Product) and the rest, and each top line's children
            // are rebuilt from the rest. ChoiceDialog then lists the top lines by position, and
            // that position is what onSpecRemoved and removeSelectedItem count against.
            final List<Item> combo = new ArrayList<>();//存放parent数据
            final List<Item> itemList = new ArrayList<>();//存放child数据
            editingItem = goods.get(position);
            //获取商品数据
            if (editingItem.getLimit() == 20 || editingItem.getLimit() == 10) {
                for (ComboItem item : ((Bundle2) editingItem).getReference()) {
                    if (item.getLevel() == 20 || item.getLevel() == 10) {
                        combo.add(item);
                    } else {
                        itemList.add(item);
                    }
                }
            } else if (editingItem.getLimit() == 30) {
                for (GoodsItem item : ((Product) editingItem).getExtras()) {
                    if (item.getLevel() == 30) {
                        combo.add(item);
                    } else {
                        itemList.add(item);
                    }
                }
            }
            //设置关系
            for (Item item : combo) {
                item.getChildren().clear();
                final List<Item> subList = new ArrayList<>();
                final List<Item> subSubList = new ArrayList<>();
                for (Item subItem : itemList) {
                    // Level-41 lines become children of the top line whose key equals their
                    // comment; level-42 lines are gathered regardless of parent, and the key match
                    // in the next loop decides where they hang.
                    if (subItem.getLevel() == 41 && item.getKey().equals(subItem.getComment())) {
                        subList.add(subItem);
                    } else if (subItem.getLevel() == 42) {
                        subSubList.add(subItem);
                    }
                }
                for (Item subItem : subList) {
                    for (Item subSubItem : subSubList) {
                        if (subSubItem.getComment().equals(subItem.getKey())) {
                            subItem.getChildren().add(subSubItem);
                        }
                    }
                }
                item.getChildren().addAll(subList);
            }
            final ChoiceDialog dialog = new ChoiceDialog(PlaceOrderActivity.this, combo);
            dialog.setActionListener(new ChoiceDialog.OnSpecActionListener() {
                @Override
                public void onSpecClick(int position) {
                    // selectedIndex is kept for removeSelectedItem, which the popup's remove and
                    // minus buttons call later.
                    selectedIndex = position;
                    if (dialog != null && dialog.isShowing() && isActivityAlive()) {
                        dialog.dismiss();
                    }
                    Item item = combo.get(position);
                    //进入编辑界面
                    if (item.getLevel() == 20 || item.getLevel() == 10) {
                        // 选中规格的口味列表
                        List<Quote> bundles = new ArrayList<>();
                        // selectedSpecs is refilled with the entries of specs themselves, not
                        // copies, so the visibility and option flags set below stay on those
                        // entries.
                        selectedSpecs.clear();
                        // 匹配规格列表
                        for (Listing spec : specs) {
                            if (spec.getSummary().equals(item.getOwner())) {
                                selectedSpecs.add(spec);
                            }
                        }
                        for (Listing spec : selectedSpecs) {
                            spec.setVisible(false);
                            // Only the spec whose name2 equals the line's name supplies options;
                            // they are all unticked, then ticked again where their source equals
                            // one of the line's tags, which addItemToOrder recorded from the
                            // options chosen earlier.
                            if (spec.getName2().equals(combo.get(position).getName())) {
                                bundles.addAll(spec.getFilters());
                            }
                        }
                        for (Quote option : bundles) {
                            option.setClosed(false);
                        }
                        for (Listing spec : selectedSpecs) {
                            if (spec.getName2().equals(item.getName())) {
                                List<String> opts = item.getTags();
                                for (Quote option : bundles) {
                                    for (String label : opts) {
                                        if (option.getSource().equals(label)) {
                                            option.setClosed(true);
                                        }
                                    }
                                }
                                spec.setVisible(true);
                                // The popup opens in MODE_MODIFY with the line, so confirming
                                // replaces that line and remove deletes it.
                                showSpecPopup((Bundle2) editingItem, spec, combo.get(position), MODE_MODIFY, 2);
                            }
                        }
                    } else if (item.getLevel() == 30) {
                        // For a combo line the variant alternatives are rebuilt from the line's
                        // stored children, so the dialog starts from what was ordered.
                        List<Variant> combinations = editingItem.getVariants();
                        //重置Alternatives列表(流程走到这里说明是编辑已添加到订单中的组拼规格)
                        for (Variant comb : combinations) {
                            comb.getAlternatives().clear();
                        }
                        //已选项的二级规格项列表
                        List<Item> sub_sub_list = item.getChildren();
                        //已选原始(默认)二级规格项
                        int begin = 0;
                        for (Variant comb : combinations) {
                            List<CartLine> originItems = comb.getAttributes();
                            // Each variant takes a consecutive slice of the children: its stock,
                            // or its attribute count when stock is 0. A stock-2 variant followed
                            // by a stock-0 variant with 3 attributes gives slices [0,2) and [2,5),
                            // so the line must have at least 5 children for subList to succeed.
                            int target = (comb.getStock() == 0
                                    ? originItems.size() : comb.getStock()) + begin;
                            List<Item> selectedItems = sub_sub_list.subList(begin, target);
                            for (CartLine originItem : originItems) {
                                for (Item selectedItem : selectedItems) {
                                    CartLine orderedItem = originItem.copyOf();
                                    // An attribute matches a stored child when its note equals the
                                    // child's name. The copy takes the child's remark and count,
                                    // and in its visible attachments every option is unticked,
                                    // then ticked where its symbol equals a grandchild's name.
                                    if (originItem.getNote().equals(selectedItem.getName())) {
                                        orderedItem.setComment(selectedItem.getDetail());
                                        orderedItem.setCount(selectedItem.getQuantity());
                                        List<Item> third_sub_list = selectedItem.getChildren();
                                        List<Listing> opts = orderedItem.getBundle().getAttachments();
                                        for (Listing opt : opts) {
                                            if (opt.getVisible()) {
                                                //先把应有的原始(默认)三级规格全部置为未选中
                                                for (Quote quote : opt.getFilters()) {
                                                    quote.setClosed(false);
                                                }
                                                for (Quote quote : opt.getFilters()) {
                                                    for (Item con : third_sub_list) {
                                                        if (con.getName().equals(quote.getSymbol())) {
                                                            quote.setClosed(true);//当前二级规格下具有的三级规格需要在第二次点开时进行选中操作
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        comb.getAlternatives().add(orderedItem);
                                    }
                                }
                            }
                            begin = (comb.getStock() == 0)
                                    ? begin + originItems.size() : begin + comb.getStock();
                        }
                        // Code 103 with the position and the line opens the dialog for editing;
                        // onIncrease opens it with 102, index -1 and no line.
                        BundleSelectDialog bsd = new BundleSelectDialog(PlaceOrderActivity.this, combinations, editingItem, 103, position, item);
                        bsd.setConfirmListener(new BundleSelectDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                menuAdapter.notifyDataSetChanged();//刷新展示的菜单列表
                                try {
                                    categoryAdapter.notifyDataSetChanged();//刷新类目列表
                                } catch (Exception error) {
                                    categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                                }
                                updateTotal();//刷新底部显示的商品实时计算的总价
                            }
                        });
                        bsd.show();
                    }
                }

                @Override
                public void onSpecRemoved(int position) {
                    // Removes the position-th top line and its descendants after lowering the
                    // counter. Counting skips non-top lines, so position 1 means the second top
                    // line whatever lies between. For a Bundle2 the children are found by comment
                    // equal to the removed key; for a Product, direct children and then their
                    // children are removed in two passes. Looping over a copy lets items leave the
                    // live list inside the loop without a ConcurrentModificationException.
                    int count = 0;
                    double discount = editingItem.getDiscount();
                    editingItem.setDiscount(discount - 1);
                    if (editingItem.getLimit() == 20 || editingItem.getLimit() == 10) {
                        List<ComboItem> changed = ((Bundle2) editingItem).getReference();
                        List<ComboItem> copy = new ArrayList<>();
                        copy.addAll(changed);
                        String need = "";
                        for (ComboItem item : copy) {
                            if (item.getLevel() != 20 && item.getLevel() != 10) {
                                continue;
                            }
                            if (count == position) {
                                need = item.getKey();
                                changed.remove(item);
                            }
                            count += 1;
                        }
                        for (ComboItem item : copy) {
                            if (item.getComment().equals(need)) {
                                changed.remove(item);
                            }
                        }
                    } else {
                        List<GoodsItem> changed = ((Product) editingItem).getExtras();
                        List<GoodsItem> copy = new ArrayList<>();
                        copy.addAll(changed);
                        String first = "";
                        for (GoodsItem item : copy) {
                            //找到需要删除的1组(主品)进行删除
                            if (item.getLevel() == 30) {
                                if (count == position) {
                                    first = item.getKey();
                                    changed.remove(item);
                                }
                                count += 1;
                            }
                        }
                        List<String> second = new ArrayList<>();
                        //找到2组(子品)
                        for (GoodsItem item : copy) {
                            if (item.getComment().equals(first)) {
                                second.add(item.getKey());
                                changed.remove(item);
                            }
                        }
                        //找到3组(子子品)
                        for (String ss : second) {
                            for (GoodsItem item : copy) {
                                if (item.getComment().equals(ss)) {
                                    changed.remove(item);
                                }
                            }
                        }
                    }
                    menuAdapter.notifyDataSetChanged();
                    try {
                        categoryAdapter.notifyDataSetChanged();
                    } catch (Exception error) {
                        categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                    }
                    updateTotal();
                }
            });
            dialog.show();
        }
    }

    // Listview各类商品列表适配器
    public class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One ListView row per category, so a row position equals a category index;
            // onScrollStateChanged and categoryClickListener rely on that.
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        public Filter getCategory(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {
            // Each row shows a category name and a grid of its goods; the new list here is
            // replaced at once by the category's own list, which the grid shows directly.
            List<Listable> bundles = new ArrayList<>();
            // 每个列表对应的某类商品
            Filter category = categories.get(i);
            // 该类目所有的商品
            bundles = category.getOptions();
            final CategoryViewHolder viewHolder;
            // 初始化
            if (v == null) {
                v = View.inflate(PlaceOrderActivity.this, R.layout.layout_menu, null);
                viewHolder = new CategoryViewHolder(v);
                v.setTag(viewHolder);// 给转化view打包，省的以后重复定义
            } else {
                viewHolder = (CategoryViewHolder) v.getTag();
            }
            GoodsMenuAdapter goodsAdapter = null;
            // GoodsMenuAdapter instances are kept per row index in subAdapters and reused with the
            // current goods list, so the grid adapters outlive view recycling; the count listener
            // is set again on each bind.
            if (subAdapters.containsKey(i)) {
                goodsAdapter = subAdapters.get(i);
                goodsAdapter.setGoods(bundles);
            } else {
                goodsAdapter = new GoodsMenuAdapter(PlaceOrderActivity.this);
                goodsAdapter.setGoods(bundles);
                subAdapters.put(i, goodsAdapter);//加入当前显示商品列表中
            }
            viewHolder.gridView.setAdapter(goodsAdapter);

            // 添加增加或减少项
            goodsAdapter.setCountListener(new ItemActionListener());
            viewHolder.gridView.setTag(i);
            viewHolder.nameView.setText(category.getLabel());
            return v;
        }

    }

    // 声明ListView的布局中控件的类
    class CategoryViewHolder {
        TextView nameView;
        NoScrollGridView gridView;

        public CategoryViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.category_name);
            gridView = (NoScrollGridView) v.findViewById(R.id.gv_menu);
        }
    }

    // 快速点击
    private long lastClickTime = 0;

    // 弹框展示规格信息
    private void showSpecPopup(final Bundle2 bundle, Listing selectedItem,
                               final Item item, final int modeType, final int qty) {
        // Opens the full-screen spec and option popup for one Bundle2 and binds its controls to
        // the shared fields. Callers fill selectedSpecs first; selectedItem is the visible spec
        // whose options are shown, and item is the stored line when editing and null when adding.
        // mode decides how confirm and remove treat that line.
        selectedOrderItem = item;
        // 设置操作类型
        mode = modeType;
        // options is cleared and then refilled from selectedItem, so the grid shows only the
        // current spec's options; the list object is the one optionAdapter and specClickListener
        // also use.
        options.clear();
        selectedGroup = bundle;
        // 获取规格
        View v = View.inflate(PlaceOrderActivity.this, R.layout.goods_spec_option, null);
        // 构造PopupWindow窗体，并且当窗口getFocus时聚焦
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // 设置窗体显示和消逝的动画
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        popupWindow.showAtLocation((View) findViewById(R.id.mRelativeLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        specNameView = (TextView) v.findViewById(R.id.tv_name);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(clickListener);
        Button remove = (Button) v.findViewById(R.id.btn_remove);
        Button decrease = (Button) v.findViewById(R.id.num_subtract);
        Button increase = (Button) v.findViewById(R.id.num_add);
        numView = (TextView) v.findViewById(R.id.num);

        // 规格
        specList = (RecyclerView) v.findViewById(R.id.lv_spec);
        // A new SpecAdapter over selectedSpecs is swapped in on each open; passing true to
        // swapAdapter drops the views recycled from the previous adapter.
        specAdapter = new SpecAdapter(PlaceOrderActivity.this, selectedSpecs);
        specAdapter.setCallback(specClickListener);
        specList.swapAdapter(specAdapter, true);
        specList.setOnClickListener(clickListener);
        // 0: 水平方向
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this, 0, false);
        specList.setLayoutManager(layoutManager);
        // 是否叫起
        callUpBox = (CheckBox) v.findViewById(R.id.call_up);

        // 口味
        remarkLayout = (RelativeLayout) v.findViewById(R.id.remark_layout);
        // Remark and confirm go through actionListener, which has its own 600 ms debounce.
        remarkLayout.setOnClickListener(actionListener);
        remarkView = (TextView) v.findViewById(R.id.remark);

        verifyView = (TextView) v.findViewById(R.id.verify);
        verifyView.setOnClickListener(actionListener);
        options.addAll(selectedItem.getFilters());// 添加选项
        // 口味
        optionLayout = (LinearLayout) v.findViewById(R.id.option_linear);
        if (selectedItem.getFilters().isEmpty()) {// 没有口味选项时不显示
            optionLayout.setVisibility(View.GONE);
        }
        final NoScrollGridView gridView = (NoScrollGridView) v.findViewById(R.id.option_gridview);
        optionAdapter = new OptionAdapter(PlaceOrderActivity.this, options);

        gridView.setAdapter(optionAdapter);
        gridView.setOnItemClickListener(optionClickListener);// 监听口味的点击事件
        // Starting price: the bids of options that are defaults (volume 1) or already ticked, plus
        // the spec rating; rating 20 with a default at 2 and a ticked option at 1 shows the title
        // followed by (23.0). In modify mode the saved line's height, its unit price with options,
        // is shown instead.
        double spePrice = 0.0;
        for (Quote e : selectedItem.getFilters()) {
            if (e.getVolume() == 1 || e.getClosed()) {
                spePrice += e.getBid();
            }
        }
        double price = spePrice + selectedItem.getRating();
        if (mode == MODE_MODIFY) {
            price = item.getHeight();
        }
        if (price > 0) {
            specNameView.setText(bundle.getTitle() + "(" + price + ")");
        } else {
            specNameView.setText(bundle.getTitle());
        }

        // Quantity restarts at 1 on every open; editing a goods line (level 10 or 20) restores its
        // saved scale below (testing level 20 alone lost call-up, remark and count of type 10 goods).
        quantity = 1.0;
        numView.setText(NumberHelper.formatTrimmed(quantity));

        remove.setOnClickListener(actionListener);
        decrease.setOnClickListener(actionListener);
        increase.setOnClickListener(actionListener);
        numView.setOnClickListener(actionListener);
        // 修改操作
        if (mode == MODE_MODIFY && (item.getLevel() == 20 || item.getLevel() == 10)) {
            boolean serveOnCall = (item.getQuantity() == 1);
            callUpBox.setChecked(serveOnCall);
            remarkView.setText(item.getDetail());
            quantity = item.getScale();
            numView.setText(NumberHelper.formatTrimmed(item.getScale()));
        }
    }

    // 操作监听，同一时刻只能操作一种
    private DebouncedClickListener actionListener = new DebouncedClickListener(600) {

        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.remark_layout:// 点击备注
                    EditorDialog dlg = new EditorDialog(PlaceOrderActivity.this);
                    dlg.setHint(getResources().getString(R.string.input_remark));
                    dlg.setText(remarkView.getText().toString());
                    dlg.setHandler(new InputHandler() {
                        @Override
                        public boolean validate(String text) {
                            // Remarks longer than 128 characters are refused by validate.
                            return text.length() <= 128;
                        }

                        @Override
                        public void submit(String text) {
                            remarkView.setText(text);
                        }

                    });
                    dlg.show();
                    break;
                case R.id.btn_remove:// 移除当前购物车的商品
                    // In add mode removeSelectedItem only clears the popup fields; in modify mode
                    // it deletes the edited line as well.
                    removeSelectedItem();
                    if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                        popupWindow.dismiss();
                    }
                    break;
                case R.id.num_subtract:// 移除购物车商品数量
                    // Each press subtracts one; when the quantity reaches 0 or less, as from 1 to
                    // 0, the edited line is removed, quantity goes back to 1 and the popup closes.
                    quantity--;
                    // 界面显示
                    numView.setText(NumberHelper.formatTrimmed(quantity));
                    if (quantity <= 0) {
                        removeSelectedItem();
                        quantity = 1.0;
                        mode = MODE_ADD;
                        if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                            popupWindow.dismiss();
                        }
                    }
                    break;
                case R.id.num_add:// 添加商品数量
                    quantity = quantity + 1;
                    numView.setText(NumberHelper.formatTrimmed(quantity));
                    break;
                case R.id.verify: // 确认
                    // Both branches add each visible spec; in MODE_MODIFY addItemToOrder first
                    // drops the edited line and its children, so confirming an edit replaces the
                    // line.
                    if (mode == MODE_ADD) {
                        for (Listing spec : selectedSpecs) {
                            if (spec.getVisible()) {
                                addItemToOrder(selectedGroup, spec);
                            }
                        }
                    } else {
                        for (Listing spec : selectedSpecs) {
                            if (spec.getVisible()) {
                                addItemToOrder(selectedGroup, spec);
                            }
                        }
                    }
                    if (popupWindow != null && popupWindow.isShowing() && isActivityAlive()) {
                        popupWindow.dismiss();
                    }
                    // After confirming, the screen returns to add mode and the menu and category
                    // counts are refreshed; the footer total was already updated inside
                    // addItemToOrder.
                    mode = MODE_ADD;
                    menuAdapter.notifyDataSetChanged();
                    try {
                        categoryAdapter.notifyDataSetChanged();
                    } catch (Exception error) {
                        categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                    }
                    // When the popup came from a scan result, confirming opens the scanner again
                    // for the next item.
                    if (openCodeOrder) {
                        goToSearchByCode();
                    }
                    break;
                case R.id.num:// 点击输入数量
                    final InputDialog inputDialog = new InputDialog(PlaceOrderActivity.this);
                    inputDialog.setHint(getResources().getString(R.string.input_number));
                    inputDialog.setText("");
                    MyKeyboard keyboard = inputDialog.getKeyboard();
                    List<Key> keys = new ArrayList<>();
                    keys.add(KeyDefinitions.CLEAR_KEY);
                    keys.add(KeyDefinitions.CANCEL_KEY);
                    keys.add(KeyDefinitions.CONFIRM_KEY);
                    KeyboardLayouts.showNumpad(keyboard, keys);
                    inputDialog.setListener(new InputDialog.Callback() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onEnter(CommonEditText editText) {
                            // The dialog is dismissed first, then the text is parsed with
                            // Double.valueOf; 0 or unparsable text shows a toast and keeps the old
                            // quantity, while a value such as 2.5 replaces it.
                            String num = editText.getText();
                            double count = 0;
                            try {
                                if (inputDialog != null && inputDialog.isShowing() && isActivityAlive()) {
                                    inputDialog.dismiss();
                                }
                                count = Double.valueOf(num);
                                if (count == 0) {
                                    ToastHelper.showToast(getResources().getString(R.string.input_number_illegal),
                                            PlaceOrderActivity.this.getApplicationContext(),
                                            PlaceOrderActivity.this.getClass().getCanonicalName());
                                } else {
                                    quantity = count;
                                    numView.setText(NumberHelper.formatTrimmed(quantity));
                                }
                            } catch (NumberFormatException e) {
                                ToastHelper.showToast(getResources().getString(R.string.input_number_illegal),
                                        PlaceOrderActivity.this.getApplicationContext(),
                                        PlaceOrderActivity.this.getClass().getCanonicalName());
                            }
                        }
                    });
                    inputDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    // 点击类别事件
    private CategoryAdapter.OnItemClickListener categoryClickListener = new CategoryAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view, final int arg1) {
            // 取消所有选中状态
            for (Filter category : categories) {
                // Only the tapped category stays active; every other one is cleared first.
                category.setActive(false);
            }
            // 选中当前点击的商品类目
            categories.get(arg1).setActive(true);
            try {
                categoryAdapter.notifyDataSetChanged();
            } catch (Exception error) {
                categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
            }
            // 滚动类别与listview关联
            menuList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 50 ms the menu list jumps to the row with the same index. The empty
                    // message 0 matches neither branch of handler, so there it only reaches the
                    // loading-dialog check.
                    menuList.setSelection(arg1);
                    handler.sendEmptyMessage(0);
                }
            }, 50);
        }

    };

    // 拖拽选中处理 索引
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // scrollState 0 is SCROLL_STATE_IDLE: when scrolling stops, the category of the first
        // visible row becomes the only active one and the category strip scrolls to it.
        if (scrollState == 0) {
            if (!categories.isEmpty()) {
                // 取消所有选中状态
                for (Filter st : categories) {
                    st.setActive(false);
                }
                categories.get(firstVisibleItem).setActive(true);
                if (categoryAdapter != null) {
                    try {
                        categoryAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                    }
                }
                categoryList.scrollToPosition(firstVisibleItem);
            }
        }
    }

    // 滚动监听
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int arg2,
                         int arg3) {
        // The first visible row is only recorded here; onScrollStateChanged acts on it once
        // scrolling stops.
        this.firstVisibleItem = firstVisibleItem;
    }

    // 移除当前编辑的商品项
    private void removeSelectedItem() {
        // Only an edit deletes a stored line: the counter drops by one, the selectedIndex-th top
        // line goes together with its descendants as in onSpecRemoved, and the views and total
        // refresh. The popup's remark, call-up and number fields are cleared in both modes.
        if (mode == MODE_MODIFY) {
            double discount = editingItem.getDiscount();
            editingItem.setDiscount(discount - 1);
            if (editingItem.getLimit() == 20 || editingItem.getLimit() == 10) {
                List<ComboItem> changed = ((Bundle2) editingItem).getReference();
                List<ComboItem> copy = new ArrayList<>();
                copy.addAll(changed);
                String need = "";
                int count = 0;
                for (ComboItem item : copy) {
                    // selectedIndex counts the goods lines, level 10 and 20 (as the choice dialog
                    // lists them; counting level 20 alone never removed a type 10 line).
                    if (item.getLevel() == 20 || item.getLevel() == 10) {
                        if (count == selectedIndex) {
                            need = item.getKey();
                            changed.remove(item);
                        }
                        count += 1;
                    }
                }
                for (ComboItem item : copy) {
                    if (item.getComment().equals(need)) {
                        changed.remove(item);
                    }
                }
            } else {
                List<GoodsItem> changed = ((Product) editingItem).getExtras();
                List<GoodsItem> copy = new ArrayList<>();
                copy.addAll(changed);
                String first = "";
                int count = 0;
                for (GoodsItem item : copy) {
                    //找到需要删除的1组(主品)进行删除
                    if (item.getLevel() == 30) {
                        if (count == selectedIndex) {
                            first = item.getKey();
                            changed.remove(item);
                        }
                        count += 1;
                    }
                }
                List<String> second = new ArrayList<>();
                //找到2组(子品)
                for (GoodsItem item : copy) {
                    if (item.getComment().equals(first)) {
                        second.add(item.getKey());
                        changed.remove(item);
                    }
                }
                //找到3组(子子品)
                for (String ss : second) {
                    for (GoodsItem item : copy) {
                        if (item.getComment().equals(ss)) {
                            changed.remove(item);
                        }
                    }
                }
            }
            menuAdapter.notifyDataSetChanged();
            try {
                categoryAdapter.notifyDataSetChanged();
            } catch (Exception error) {
                categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
            }
            updateTotal();
            mode = MODE_ADD;
        }
        remarkView.setText("");
        callUpBox.setChecked(false);
        numView.setText("");
    }

    // 处理数据加载结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the looper of the thread that builds the activity, so
            // this runs on the UI thread. On 100003 it applies discounts when the order has no
            // cached lines, binds order lines, sets the table title, selects the first category,
            // creates or refreshes both adapters and shows the total.
            if (msg.what == 100003) {
                // Discounts are applied before the cached order items are bound; both add to the
                // same reference lists.
                // Cached items already hold the discount lines, so discounts are only applied
                // when no cache exists for this order.
                if (!AppState.getInstance().getOrderItemCache().containsKey(order.getSummary())) {
                    applyDiscounts();//应用折扣信息
                }
                bindOrderItems();//初始化原订单的菜品信息
                // With no categories, no adapters are created, so the strip and menu stay empty
                // and only the footer total is set.
                if (!categories.isEmpty()) {
                    String name = roomTable.getRemark();
                    tableNameView.setText(name + getResources().getString(R.string.place_order2));
                    // 默认第一个选中
                    categories.get(0).setActive(true);
                    if (categoryAdapter == null) {
                        categoryAdapter = new CategoryAdapter(PlaceOrderActivity.this, categories);
                        categoryList.swapAdapter(categoryAdapter, true);// 设置适配器
                        categoryAdapter.setOnItemClickListener(categoryClickListener);
                    } else {
                        try {
                            categoryAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                        }
                    }
                    if (menuAdapter == null) {
                        menuAdapter = new MenuAdapter();
                        menuList.setAdapter(menuAdapter);
                    } else {
                        menuAdapter.notifyDataSetChanged();
                    }
                }
                // 每次获取最新的信息显示总计
                updateTotal();
            } else if (msg.what == 11004) {
                // On 11004 the error text put in the message by loadData is shown as a toast.
                String error = (String) msg.obj;
                // 显示通知
                ToastHelper.showToast(error, PlaceOrderActivity.this, PlaceOrderActivity.this.getClass().getCanonicalName());
            }

            // Any message, including 0 from category clicks, ends with this check; the dialog is
            // dropped after dismissing, so it is dismissed once.
            if (loadingDialog != null && loadingDialog.isShowing() && isActivityAlive()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

    };

    /**
     * Decides whether a click on an option is refused. It returns true only when the option's
     * group is non-empty and contains a volume-1 option, no other option of that group is ticked,
     * and the clicked option is ticked, so the click would leave such a group with nothing ticked.
     * With default a ticked and b unticked in one group, clicking a returns true and is ignored,
     * while clicking b returns false and moves the tick to b.
     */
    private boolean canSelectOption(Quote item, List<Quote> optList) {
        // 是否是单选
        boolean isSingleOpt = false;
        // 是否有已经选中的单选
        boolean isSelected = false;

        String groupName = item.getCurrency();
        // An option with an empty group never counts as single-choice, so for it this method
        // returns false.
        if (!TextUtils.isEmpty(groupName)) {
            for (Quote opt : optList) {
                if (opt.getCurrency().equals(groupName) && opt.getVolume()== 1) {
                    isSingleOpt = true;
                }
            }
        }
        for (Quote opt : optList) {
            if (item != opt && opt.getCurrency().equals(groupName)) {
                if (opt.getClosed()) {
                    isSelected = true;
                }
            }
        }
        if (isSingleOpt && !isSelected && item.getClosed()) {
            return true;
        } else {
            return false;
        }

    }

    // 加入到订单
    private void addItemToOrder(Bundle2 bundle, Listing selectedItem) {
        // Builds one ordered goods line from the bundle and its chosen spec and adds it to the
        // bundle's reference list. In MODE_MODIFY the edited line and every line whose comment is
        // its key are removed first, so the new line replaces them.
        if (mode == MODE_MODIFY) {
            String key = selectedOrderItem.getKey();
            List<ComboItem> changed = bundle.getReference();
            List<ComboItem> copy = new ArrayList<>();
            copy.addAll(changed);
            for (ComboItem item : copy) {
                if (item.getComment().equals(key) || item.getKey().equals(key)) {
                    changed.remove(item);
                }
            }
        }
        // 活动规格后 计算加价
        double bidPrice = 0.0;
        // The random key links the option sub-lines built below to this line through their
        // comment.
        String random = RandomStrings.randomString();
        ComboItem combo = new ComboItem();
        combo.setKey(random);
        combo.setRank(shopId);
        combo.setMemo("");
        // The goods type is the line's level, which collectOrderItems and the choice dialog read.
        combo.setLevel(bundle.getQuantity());
        combo.setName(selectedItem.getName2());
        combo.setCaption(bundle.getTitle() + "/" + selectedItem.getDisplayName());
        // The line takes the current quantity; quantity is reset to 1 further down.
        combo.setScale(quantity);
        // The SKU's cost is the line's cost (it went to extra, which the category name overwrites).
        combo.setWeight(selectedItem.getCost());
        // Length, height and width all start at the spec rating; height and width then gain the
        // option bids, so height ends as the unit price that updateTotal multiplies by the scale.
        combo.setLength(selectedItem.getRating());
        combo.setHeight(selectedItem.getRating());
        combo.setWidth(selectedItem.getRating());
        combo.setTitle(selectedItem.getCategory());
        combo.setCode(bundle.getDescription());
        combo.setExtra(bundle.getThumbnail());
        combo.setOwner(bundle.getCode());
        combo.setNote(selectedItem.getSizeLabel());
        combo.setAlias(bundle.getTitle());//用于弹出规格小窗时标题显示
        // remarkView and callUpBox are read and then set to null, so a following call with no
        // popup opened in between, as in the applyDiscounts loop, stores no remark or call-up
        // flag.
        if (remarkView != null) {
            combo.setDetail(remarkView.getText().toString());
        }
        if (callUpBox != null) {//是否叫起
            combo.setQuantity(callUpBox.isChecked() ? 1 : 0);
        }
        remarkView = null;
        callUpBox = null;
        List<String> tag = new ArrayList<>();
        List<Quote> options = selectedItem.getFilters();
        List<ComboItem> subs = new ArrayList<>();
        // Each ticked option becomes a level-42 sub-line carrying the option bid and the same
        // quantity, and its source joins the line's tags, which onDecrease uses to tick options
        // again when the line is edited.
        for (Quote item : options) {
            if (item.getClosed()) {
                tag.add(item.getSource());
                bidPrice += item.getBid();
                ComboItem sub = new ComboItem();
                sub.setKey(RandomStrings.randomString());
                sub.setRank(shopId);
                sub.setMemo("");
                sub.setLevel(42);
                sub.setComment(random);
                sub.setName(item.getSymbol());
                sub.setCaption(item.getSource());// 规格
                sub.setLength(item.getBid());
                sub.setScale(quantity);
                subs.add(sub);
            }
        }
        quantity = 1.0;// 重置数量
        combo.getTags().addAll(tag);
        // With rating 10 and ticked bids 2 and 3, height becomes 15, width 15 and offset 5.
        combo.setHeight(combo.getHeight() + bidPrice);
        combo.setWidth(combo.getHeight());
        combo.setOffset(bidPrice);
        // Only a new line raises the counter; a replacement keeps the count the edited line
        // already had.
        if (mode == MODE_ADD) {
            bundle.setDiscount(bundle.getDiscount() + 1);
        }
        // Sub-lines are added before their parent line in the flat list.
        bundle.getReference().addAll(subs);
        bundle.getReference().add(combo);
        updateTotal();

    }

    // 商品项目/总计
    private void updateTotal() {
        // Recomputes the footer from scratch. count sums every goods' line counter plus one per
        // temporary line, so a bundle with counter 2, a product with counter 1 and one temporary
        // line show 4 items; total sums NumberHelper.multiply2 of height and scale over every
        // stored line, sub-lines included, and over the temporary lines.
        int count = 0;
        double total = 0.00;
        List<Listable> tables = new ArrayList<>();
        for (Filter category : categories) {
            tables.addAll(category.getOptions());
        }
        List<ComboItem> left = new ArrayList<>();
        List<GoodsItem> right = new ArrayList<>();
        //计算已点中的商品总数
        for (Listable table : tables) {
            count += table.getDiscount();
            if (table.getLimit() == 20 || table.getLimit() == 10) {
                left.addAll(((Bundle2) table).getReference());
            } else if (table.getLimit() == 30) {
                right.addAll(((Product) table).getExtras());
            }
        }
        //计算总价
        for (ComboItem item : left) {
            total = total + NumberHelper.multiply2(item.getHeight(), item.getScale());
        }
        for (GoodsItem item : right) {
            total = total + NumberHelper.multiply2(item.getHeight(), item.getScale());
        }
        if (temporaryFoods != null) {
            for (Item item : temporaryFoods) {
                count++;
                // Temporary lines are cast to ComboItem, so only ComboItem instances may be put
                // into temporaryFoods.
                ComboItem e = (ComboItem) item;
                total = total + NumberHelper.multiply2(e.getHeight(), e.getScale());
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("共").append(count).append("项 ")
                .append(NumberHelper.formatTwoDecimals(total));
        orderTotalView.setText(buffer.toString());
    }

    /**
     * Clears every goods' counter and stored lines and marks only the first category active; the
     * leave paths call it after saveOrderCache has collected the lines.
     */
    private void resetSelection() {
        for (Filter category : categories) {
            category.setActive(false);
            List<Listable> tables = category.getOptions();
            for (Listable table : tables) {
                table.setDiscount(0);
                if (table.getLimit() == 30) {
                    ((Product) table).getExtras().clear();
                } else if (table.getLimit() == 20 || table.getLimit() == 10) {
                    ((Bundle2) table).getReference().clear();
                }
            }
        }
        if (!categories.isEmpty()) {
            // 默认第一个选中
            categories.get(0).setActive(true);
        }
    }

    //搜集下单订单数据
    private List<Item> collectOrderItems(){
        // Turns the flat stored lines into trees for the detail screen. Each Bundle2 top line
        // (level 10 or 20) gets as children the lines whose comment is its key; each Product
        // level-30 line gets its non-30 lines by comment, and those children then get the level-42
        // lines whose comment is their key. Children lists are cleared before they are refilled,
        // so repeated calls do not double them.
        List<Item> result = new ArrayList<>();
        List<Listable> tables = new ArrayList<>();
        for(Filter category : categories){
            tables.addAll(category.getOptions());
        }
        List<ComboItem> combos = new ArrayList<>();
        List<GoodsItem> products = new ArrayList<>();
        for(Listable listable : tables){
            if(listable.getLimit() == 20 || listable.getLimit() == 10){
                List<ComboItem> combo = ((Bundle2)listable).getReference();
                for(ComboItem item : combo){
                    if(item.getLevel() == 20 || item.getLevel() == 10){
                        item.getChildren().clear();
                        combos.add(item);
                        for(ComboItem kid : combo){
                            if(item.getKey().equals(kid.getComment()) && !(kid.getLevel() == 20 && kid.getLevel() == 10)){
                                item.getChildren().add(kid);
                            }
                        }
                    }
                }
            }else if(listable.getLimit() == 30){
                List<GoodsItem> goods = ((Product)listable).getExtras();
                for(GoodsItem item : goods){
                    if(item.getLevel() == 30){
                        item.getChildren().clear();
                        products.add(item);
                        for(GoodsItem kid :goods){
                            if(kid.getLevel() != 30 && item.getKey().equals(kid.getComment())){
                                item.getChildren().add(kid);
                            }
                        }
                    }
                }
                for(GoodsItem item :goods){
                    for(Item next : item.getChildren()){
                        next.getChildren().clear();
                        for(GoodsItem subItem : goods){
                            if(subItem.getLevel() == 42 && next.getKey().equals(subItem.getComment())) {
                                next.getChildren().add(subItem);
                            }
                        }
                    }
                }
            }
        }
        // The result lists bundle lines first, then product lines, then the temporary lines.
        result.addAll(combos);
        result.addAll(products);
        // Temporary lines are copied into the result and the list is emptied, so a later call
        // returns them only if they were added again.
        if(temporaryFoods !=null && !temporaryFoods.isEmpty()){
            for(Item item : temporaryFoods){
                result.add(((ComboItem)item).copyOf(item));
            }
            temporaryFoods.clear();
        }
        return result;
    }

    // 去订单详情
    private void goToOrderDetail() {
        // The local order is chosen the same way as in loadData: the position's option, or the
        // last table entry whose option total is 11 or 12. With no entry list or no matching
        // order, nothing happens.
        BookDetail order = null;
        if(position!=null){
            order = position.getOption();
        }else{
            // 遍历座位下订单
            List<BookOrder> orders = roomTable.getItems();
            if (orders == null) {
                return;
            }
            // 获得订单单号
            for (BookOrder context : orders) {
                if (context.getOption() != null) {
                    order = context.getOption().getTotal() == 11 || context.getOption().getTotal() == 12 ?
                            context.getOption() : order;
                }
            }
        }
        if (order != null) {
            // The collected lines replace orderItems and are passed to the detail screen.
            orderItems = collectOrderItems();
            // Status 100 clears the goods before leaving and uses request code 100; any other
            // status keeps the lines on screen and uses request code 0.
            if (status == 100) {
                resetSelection();
                Intent intent = new Intent(this, OrderDetailActivity.class);
                Bundle b = new Bundle();
                b.putInt("status", 100);
                b.putInt("shop_id", shopId);
                b.putString("roomtable_id", roomTable.getLabel());
                intent.putExtra("roomtable", roomTable);
                intent.putExtra("orderItems", (Serializable) orderItems);
                intent.putExtra("position", position);
                intent.putExtras(b);
                startActivityForResult(intent, 100);
            } else {
                Intent intent = new Intent(this, OrderDetailActivity.class);
                Bundle b = new Bundle();
                b.putInt("status", status);
                b.putInt("shop_id", shopId);
                b.putString("roomtable_id", roomTable.getLabel());
                intent.putExtra("roomtable", roomTable);
                intent.putExtra("position", position);
                intent.putExtra("orderItems", (Serializable) orderItems);
                intent.putExtras(b);
                startActivityForResult(intent, 0);
            }
        }
    }

    // 跳转到扫码下单界面
    private void goToSearchByCode() {
        // A result code 1002 returned from this screen is handled as a scan result in
        // onActivityResult.
        Intent intent = new Intent(this, SearchByCodeActivity.class);
        Bundle b = new Bundle();
        b.putInt("shop_Id", shopId);
        intent.putExtras(b);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes 20 and 101 are passed on to the caller and this screen closes; 1002 opens
        // the spec popup for a scanned item with openCodeOrder set, so confirming reopens the
        // scanner; 2011 refreshes both lists; 2020 goes to the detail screen again; 1004 replaces
        // all lines with those returned in orderItems; any other code clears openCodeOrder.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 20) {
            Intent intent = getIntent();
            setResult(20, intent);
            finish();
        } else if (resultCode == 101) {
            Intent intent = getIntent();
            setResult(101, intent);
            finish();
        } else if (resultCode == 1002) {// 扫码搜索结果
            openCodeOrder = true;
            try {
                // Any exception while matching the scanned item ends in a toast instead of a
                // popup.
                handleSearchResult(data);
            } catch (Exception e) {
                ToastHelper.showToast("扫码/输入条码搜索下单失败!",
                        PlaceOrderActivity.this,
                        getClass().getCanonicalName());
            }
        } else if (resultCode == 2011) {
            try {
                categoryAdapter.notifyDataSetChanged();
            } catch (Exception error) {
                categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
            }
            menuAdapter.notifyDataSetChanged();
        } else if (resultCode == 2020) {
            goToOrderDetail();
        } else if (resultCode == 1004) {
            openCodeOrder = false;
            Bundle bundle = data.getExtras();
            List<Item> orders = (List<Item>) bundle.get("orderItems");
            restoreOrderItems(orders);
        } else {
            openCodeOrder = false;
        }
    }

    // 按条码下单添加选中的项目
    private void handleSearchResult(Intent data) {
        // Looks up the scanned spec's goods among categories of mode 10 and 20 by a code equal to
        // its summary, with the last match winning, copies that goods' specs into selectedSpecs,
        // makes visible the copy whose name2 equals the scanned one, and opens the popup in add
        // mode.
        Bundle bundle = data.getExtras();
        Listing searchItem = (Listing) bundle.get("searchItem");
        if (searchItem != null) {
            List<Listing> addSpecList = new ArrayList<>();
            // If no goods matches, this empty Bundle2 is what the popup receives.
            Bundle2 addBundleInfo = new Bundle2();
            List<Listable> tables = new ArrayList<>();
            for (Filter category : categories) {
                if (category.getMode() == 20 || category.getMode() == 10) {
                    tables.addAll(category.getOptions());
                }
            }
            for (Listable listable : tables) {
                if (searchItem.getSummary().equals(listable.getCode())) {
                    addBundleInfo = (Bundle2) listable;
                }
            }
            //调取该商品的所有规格
            for (Listing spec : specs) {
                if (spec.getSummary().equals(addBundleInfo.getCode())) {
                    addSpecList.add(spec.copy());//深拷贝规格
                }
            }
            // The scanned item supplies the options when no copy matches its name2.
            Listing addSpecItem = searchItem;
            //设置默认规格项目
            for (Listing spec : addSpecList) {
                spec.setVisible(false);
                // The scanned SKU is preselected by its id (matching spec names against its spec id
                // never found it); without a match the scanned item itself supplies the options.
                if (spec.getName2().equals(searchItem.getName2())) {
                    spec.setVisible(true);
                    addSpecItem = spec;
                }
            }
            selectedSpecs.clear();
            selectedSpecs.addAll(addSpecList);
            showSpecPopup(addBundleInfo, addSpecItem, null, MODE_ADD, 3);
        }
    }

    /**
     * Replaces every stored line with the lines returned from the detail screen. Marker-named
     * lines join temporaryFoods; all counters and line lists are cleared; then each returned line
     * is matched to a category whose label equals its extra and to a goods whose code equals its
     * owner, and copied with its descendants into that goods' flat list, raising the counter by
     * one.
     */
    private void restoreOrderItems(List<Item> orders) {
        if (orders != null) {
            for (Item e : orders) {
                if (e.getName().equals("0000000000000000")) {
                    temporaryFoods.add(e);
                }
            }
        }
        for (Filter category : categories) {
            List<Listable> items = category.getOptions();
            for (Listable item : items) {
                item.setDiscount(0);
                if (item instanceof Bundle2) {
                    List<ComboItem> combos = ((Bundle2) item).getReference();
                    if (combos != null) {
                        combos.clear();
                    }
                } else if (item instanceof Product) {
                    List<GoodsItem> goods = ((Product) item).getExtras();
                    if (goods != null) {
                        goods.clear();
                    }
                }
            }
        }
        for (Filter category : categories) {
            for (Item ex : orders) {
                if (category.getLabel().equals(ex.getExtra())) {
                    for (Listable listItem : category.getOptions()) {
                        if (ex.getOwner().equals(listItem.getCode())) {
                            if (listItem instanceof Bundle2) {
                                List<ComboItem> list = new ArrayList<>();
                                ComboItem cp = ((ComboItem) ex).copyOf(ex);
                                list.add(cp);
                                List<Item> subList = ex.getChildren();
                                List<String> tags = new ArrayList<>();
                                for (Item e : subList) {
                                    ComboItem sub = ((ComboItem) e).copyOf(e);
                                    list.add(sub);
                                    // The children's captions become the tags that onDecrease uses
                                    // to tick options again; addItemToOrder stores the option
                                    // source as each sub-line's caption.
                                    tags.add(((ComboItem) e).getCaption());
                                }
                                cp.setTags(tags);
                                listItem.setDiscount(listItem.getDiscount() + 1);
                                ((Bundle2) listItem).getReference().addAll(list);
                                // The returned line's child list is emptied once its children have
                                // been copied.
                                subList.clear();
                            } else if (listItem instanceof Product) {
                                List<GoodsItem> list = new ArrayList<>();
                                GoodsItem cp = ((GoodsItem) ex).copyOf(ex);
                                list.add(cp);
                                List<Item> subList = ex.getChildren();
                                for (Item e : subList) {
                                    cp = ((GoodsItem) e).copyOf(e);
                                    list.add(cp);
                                    for (Item subE : e.getChildren()) {
                                        cp = ((GoodsItem) subE).copyOf(subE);
                                        list.add(cp);
                                    }
                                }
                                listItem.setDiscount(listItem.getDiscount() + 1);
                                ((Product) listItem).getExtras().addAll(list);
                                // For a Product, children and grandchildren are both flattened
                                // into extras before the returned child list is emptied.
                                subList.clear();
                            }
                        }
                    }
                }
            }
        }

        try {
            categoryAdapter.notifyDataSetChanged();
        } catch (Exception error) {
            categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
        }
        menuAdapter.notifyDataSetChanged();
        updateTotal();
    }

    // 返回事件
    @Override
    public void onBackPressed() {
        // Same leave path as the back icon: cache the lines, reset the goods, then close according
        // to status.
        PackageUtil.runInBackground(executor, "LikePhone.PlaceOrderActivity.ActionListener - dismiss");
        saveOrderCache();
        resetSelection();
        if (status == 100) {
            List<Class> cls = new ArrayList<>();
            cls.add(OrderDetailActivity.class);
            cls.add(PlaceOrderActivity.class);
            ActivityStack.getInstance().finishActivities(cls);
        } else {
            Intent intent = getIntent();
            setResult(100000, intent);
            finish();
        }
        super.onBackPressed();
    }

    private void saveOrderCache() {
        AppState appState = AppState.getInstance();
        // Nothing is cached without an order; it is the cache key.
        if (order == null) {
            return;
        }
        // The order is stored under its summary and the freshly collected lines under the same
        // key; with no lines the key is removed from the item cache, which also makes the next
        // load apply discounts again.
        String key = order.getSummary();
        appState.getOrderCache().put(key, order);
        // 缓存原始数据
        Map<String, List<Item>> itemCache = appState.getOrderItemCache();
        List<Item> items = collectOrderItems();//重新收集现有商品, 保证最新
        if (!items.isEmpty()) {
            itemCache.put(key, items);
        } else {
            itemCache.remove(key);
        }
    }

    private boolean isActivityAlive() {
        // Popups and dialogs in this class are dismissed only while this returns true, that is
        // while the activity is not finishing.
        return this != null && !isFinishing();
    }
}
