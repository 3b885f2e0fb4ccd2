/*
 * Shows a shop's dining areas as a horizontal bar and the chosen area's tables as a grid, and
 * sends a tap on a table to opening, ordering, order detail or split choice, depending on the
 * table's cap value. On creation a worker thread loads shop-wide settings into AppState while
 * AppState holds no groups. It then loads areas and tables through ShopConfigLoader; the results
 * are swapped into the shown lists on the main thread, and handler message 2 redraws both
 * adapters. Later reloads come from sys-notify broadcasts, from returns of started screens and
 * from close-table results, and the notifyQueue counter folds a burst of them into one extra
 * reload. The card reader and printer from the device service are handed to the application object
 * once the service is ready.
 */
package cn.dradeno.like3phone.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.AreaAdapter;
import cn.dradeno.like3phone.adapter.TableAdapter;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.application.SoftApplication;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.TagBundle;
import cn.dradeno.like3phone.bean.TagBundleTemplate;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ShelfGroup;
import cn.dradeno.like3phone.bean.model.FeatureSpec;
import cn.dradeno.like3phone.bean.printBean.ShopData;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.sysModule.SiteSpec;
import cn.dradeno.like3phone.bean.sysModule.SysPluginRet;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.dialog.AuthorizeDialog;
import cn.dradeno.like3phone.helper.ConfigLookup;
import cn.dradeno.like3phone.helper.JsonUtil;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.OrderItemHelper;
import cn.dradeno.like3phone.helper.OrderService;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ShopConfigLoader;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.slot.SlotConfigLoader;
import cn.dradeno.like3phone.slot.SlotSchedule;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.shopconfig.ConfigItem;
import cn.dradeno.like3phone.shopconfig.ShopConfigDefaults;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.MyLinearLayoutManager;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import cn.dradeno.like3phone.widget.alert.ConfirmDialog;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.rfcard.AidlRFCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

import cn.dradeno.rpc.util.MessagePackHelper;
import cn.dradeno.db.api.DbHelper;

/**
 * Serves as the click listener for both the area bar, through onItemClick2, and the table-action
 * popup, through onPopupItemClick; the grid and the buttons use the separate listener fields
 * declared further down.
 */
public class MainActivity extends AidlServiceActivity implements AreaAdapter.OnItemClickListener,ListPopupMenu.OnPopupItemClickListener {
    /**
     * Handler codes sent by the grid's worker task for occupied tables without chapters: the first
     * shows the bottom tip bar with the table's note, and the second opens PlaceOrderActivity
     * directly.
     */
    private static int MSG_SHOW_TIP = 2018;
    private static int MSG_PLACE_ORDER = 2019;

    private AreaAdapter areaAdapter;
    private TableAdapter tableAdapter;
    private SQLiteDatabase database;
    /**
     * Tip bar that MSG_SHOW_TIP fills with the tapped table's note; placing an order, back, the
     * empty view and the popup actions hide it again.
     */
    private LinearLayout bottomView;
    /**
     * Anchor view for the table-action popup opened by showMoreMenu.
     */
    private LinearLayout bottomView2;
    private TextView tableNumText;
    private ImageView moreImage;
    private ListPopupMenu roomSettingPopup;

    /**
     * Staff record copied from AppState at the end of each initData run. A model value of "0"
     * skips the right checks in handleTableClick; the record is also passed to OpenTableActivity,
     * and its model goes out as staff_num when ordering straight after opening.
     */
    private DeviceInfo staff;

    /**
     * Shop id from the SHOP_ID extra, passed to every data load and to every screen started from
     * here.
     */
    private int area_id;
    /**
     * Staff number from the staff_num extra, used only to load the staff record during the first
     * shop-wide load.
     */
    private String card_num;

    /**
     * Table last tapped in the grid. The menu actions, placing an order and close-table message
     * 2016 all act on it, so they need a grid tap to have set it first.
     */
    private Order currentRoomTable;
    private GridView mainGrid;
    private RecyclerView areaRecycler;

    private LoadingDialog loadingDialog;


    private FileLogger logger;

    /**
     * Tables of the enabled area that back the grid adapter. The same list object is always
     * refilled or updated in place, never replaced, because TableAdapter was built on it.
     */
    private List<Order> roomTables = new ArrayList<>();

    /**
     * Details that are matched by getEdition against the enabled area's name when a table is
     * opened, and that are handed to OrderService.collectOrderItems for a split.
     */
    private List<BookDetail> orders = new ArrayList<>();
    /**
     * Tables of every area from the latest load, cleared and refilled on each load; roomTables is
     * filtered out of it.
     */
    private List<Order> allRoomTables = new ArrayList<>();
    /**
     * Areas that back AreaAdapter. loadAreaRoomTables takes the first enabled entry as the
     * selected area, and onItemClick2 leaves exactly one entry enabled.
     */
    private List<DeviceConfig> areas = new ArrayList<>();

    /**
     * Cached pool that runs the initial load, the delayed reloads and the grid's tip task.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Count of reload requests since the last finished one. A request that lifts it to 1 starts a
     * reload, and further requests only add to it. When message 2 arrives with a count above 1,
     * the count is reset and one more reload starts after a random 3000 to 5999 ms wait, so three
     * notifications arriving during one load give two loads in total. Failure messages 11000 and
     * 11001 reset it to 0.
     */
    private int notifyQueue = 0;

    /**
     * Copied from AppState after initData; it chooses which room-setting array fills the more menu
     * for non-takeaway tables.
     */
    private boolean allowExchange = false;

    /**
     * Text of the last popup item chosen, compared in handleTableClick with the merge, wait and
     * part string resources.
     */
    private String pendingAction;

    /**
     * Redraws the grid from its current list every 60 seconds without reloading any data; it is
     * posted in onCreate and removed in onDestroy.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (tableAdapter != null) {
                tableAdapter.notifyDataSetChanged();
            }
            // Reschedules itself, so a single post keeps the cycle going until the callbacks are
            // removed.
            handler.postDelayed(this, 60000);
        }
    };
    /**
     * Main-thread handler that takes every result from the worker threads, chosen by message.what.
     * The dismissLoading call at the end runs for every code except when the close-table branch
     * returns early.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Load finished. The lists were already swapped by the runnable that loadShopTables
            // posted to this same queue before this message was sent, so the adapters see fresh
            // data here.
            if (message.what == 2) {
                // Both adapters are built on the first load, bound to the shared areas and
                // roomTables lists; later loads only notify them.
                if (areaAdapter == null) {
                    areaAdapter = new AreaAdapter(MainActivity.this, areas);
                    areaRecycler.swapAdapter(areaAdapter, true);
                    areaAdapter.setOnItemClickListener(MainActivity.this);
                } else if (!areas.isEmpty()) {
                    try {
                        areaAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        areaRecycler.scrollToPosition(areaAdapter.getItemCount() - 1);
                    }
                }
                if (tableAdapter == null) {
                    tableAdapter = new TableAdapter(MainActivity.this, roomTables);
                    mainGrid.setAdapter(tableAdapter);
                } else {
                    tableAdapter.notifyDataSetChanged();
                }

                // Requests counted while the load ran are answered with one more randomized
                // reload, and the count restarts from 0 either way.
                if (notifyQueue > 1) {
                    notifyQueue = 0;
                    refreshData(3000);
                } else {
                    notifyQueue = 0;
                }
            } else if (message.what == 11000) {
                notifyQueue = 0;
                ToastHelper.showToast((String) message.obj, MainActivity.this, MainActivity.this.getClass().getCanonicalName());
            } else if (message.what == 1) {
                tableAdapter.notifyDataSetChanged();

            } else if (message.what == 2016) {
                BookDetail tempDetail = (BookDetail) message.obj;
                for (Order roomTable : roomTables) {
                    if (roomTable.getLabel().equals(currentRoomTable.getLabel())) {
                        List<BookOrder> closeTableOrder = new ArrayList<>();
                        boolean flag = false;
                        for (BookOrder order : roomTable.getItems()) {
                            BookDetail detail = order.getOption();
                            if (detail != null) {
                                if (detail.getTotal() == 10) {
                                    flag = true;
                                } else if ((detail.getTotal() == 11 || detail.getTotal() == 12) && detail.getSummary().equals(tempDetail.getSummary())) {
                                    closeTableOrder.add(order);
                                }
                            }
                        }
                        roomTable.getItems().removeAll(closeTableOrder);
                        if (flag) {
                            roomTable.setCap(2);
                        } else {
                            roomTable.setCap(0);
                        }
                        break;
                    }
                }
                ToastHelper.showToast(MainActivity.this.getResources().getString(R.string.close_table_ok), MainActivity.this, MainActivity.this.getClass().getCanonicalName());
                // Counts the close as a reload request. If one is already pending, the early
                // return also skips the trailing dismissLoading.
                notifyQueue++;
                if (notifyQueue > 1) {
                    return;
                }
                // A wait of 100 makes refreshData show the loading dialog before it reloads.
                refreshData(100);
            } else if (message.what == 2017) {
                ToastHelper.showToast(MainActivity.this.getResources().getString(R.string.close_table_fail), MainActivity.this, MainActivity.this.getClass().getCanonicalName());
            } else if (message.what == MSG_SHOW_TIP) {
                if(!skipRefresh) {
                    bottomView.setVisibility(View.VISIBLE);
                    tableNumText.setText(String.valueOf(message.obj));
                }

            } else if (message.what == MSG_PLACE_ORDER) {
                bottomView.setVisibility(View.GONE);
                dismissLoading();
                Intent intent = new Intent(MainActivity.this, PlaceOrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("status", 0);
                bundle.putInt("shop_id", area_id);
                bundle.putString("roomtable_id", currentRoomTable.getLabel());
                intent.putExtra("position", (Serializable) null);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            } else if (message.what == 11001) {
                notifyQueue = 0;
                ToastHelper.showToast((String) message.obj, MainActivity.this, MainActivity.this.getClass().getCanonicalName());
            }else if (message.what == 100003) {
                loadingDialog.setMessage(
                        getResources().getString(R.string.loading_data)
                );

            } else if (message.what == 2021) {
                ToastHelper.showToast(MainActivity.this.getResources().getString(R.string.error_order), MainActivity.this, MainActivity.this.getClass().getCanonicalName());
            }
            dismissLoading();
        }
    };

    /**
     * Card reader interface set in onServiceReady and also stored on SoftApplication; it stays
     * null if the device service never reports ready or the reader call fails.
     */
    public AidlRFCard rfCard = null;
    private AidlPrinter printer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        logger = new FileLogger("LikePhone.MainActivity");
        database = DatabaseHelper.getInstance().getWritableDatabase();

        bottomView = (LinearLayout) findViewById(R.id.bottom_view);
        bottomView2 = (LinearLayout) findViewById(R.id.bottom_view2);
        tableNumText = (TextView) findViewById(R.id.tv_table_num);

        findViewById(R.id.back).setOnClickListener(viewClickListener);
        findViewById(R.id.refresh_data).setOnClickListener(viewClickListener);
        findViewById(R.id.tv_place_order).setOnClickListener(viewClickListener);
        moreImage = (ImageView) findViewById(R.id.iv_more);
        moreImage.setOnClickListener(viewClickListener);
        findViewById(R.id.empty_view).setOnClickListener(viewClickListener);
        Bundle bundle = getIntent().getExtras();
        area_id = bundle.getInt("SHOP_ID");
        card_num = bundle.getString("staff_num");

        initViews();
        loadingDialog=new LoadingDialog(this);

        loadingDialog.setMessage(
                getResources().getString(R.string.config_data)
        );
        loadingDialog.show();
        initData();

        // Registered here and unregistered in onDestroy, so sys-notify broadcasts are only
        // received while the activity exists.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED");
        registerReceiver(dataReceiver, intentFilter);

        // Passes the executor and a fixed tag to PackageUtil.runInBackground; the same call with
        // other tags runs when a started screen returns and when the user confirms quitting.
        PackageUtil.runInBackground(executor,"LikePhone.MainActivity.ActionListener - show");

        // The first run happens at once and redraws nothing while tableAdapter is still null, but
        // it still schedules the next run.
        handler.post(refreshTask);
    }

    @Override
    public boolean isServiceBound() {
        return super.isServiceBound();
    }

    /**
     * Runs on the executor. The shop-wide load into AppState runs only while AppState.getGroups()
     * is empty, and the catch clears that list so that a failed start is not treated as loaded.
     * After that, the staff and exchange flag are copied and the tables are loaded.
     */
    private void initData() {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                FileLogger fileLogger =new FileLogger("LikePhone.MainActivity");
                // The message is obtained up front so that the finally block can always send
                // exactly one result: code 2 on success, 11000 on failure.
                Message message = handler.obtainMessage();

                try {
                    if (AppState.getInstance().getGroups().isEmpty()) {
                        long start = System.currentTimeMillis();

                        fileLogger.appendLine("start initData " + start);

                        List<Filter> categories = PosDataQuery.loadCategories();

                        // The first category is put at the head only when it has options.
                        Filter all = PosDataQuery.loadFirstCategory();
                        if (!all.getOptions().isEmpty()) {
                            categories.add(0, all);
                        }

                        // Each group lists item codes in getValues. Every code is matched against
                        // the options of all categories, including the first one, and each match
                        // is added to the group. An item whose code appears in two categories'
                        // options is added twice. The groups then go ahead of the categories,
                        // giving the order groups, first category, other categories.
                        List<Filter> groups = PosDataQuery.loadCategoriesWithItems();

                        if (!groups.isEmpty()) {

                            List<Listable> data = new ArrayList<>();
                            for (Filter group : categories) {
                                data.addAll(group.getOptions());
                            }

                            for (Filter group : groups) {

                                for (String name : group.getValues()) {

                                    for (Listable item : data) {
                                        if (name.equals(item.getCode())) {
                                            group.getOptions().add(item);
                                        }
                                    }
                                }
                            }

                            categories.addAll(0, groups);
                        }
                        AppState.getInstance().setCategories(categories);
                        fileLogger.appendLine("load category = " + System.currentTimeMillis() + ", size = " + categories.size());

                        List<Listing> specs = new ArrayList<>();

                        // loadProducts fills the list passed in; the captions of the products then
                        // form the list that loadSpecOptions takes.
                        PosDataQuery.loadProducts(specs, null);
                        AppState.getInstance().setSpecs(specs);
                        fileLogger.appendLine("load specBean = " + System.currentTimeMillis() + ", size = " + specs.size());

                        List<String> names = new ArrayList<>();

                        for (Listing spec : specs) {
                            names.add(spec.getCaption());
                        }
                        Map<String, List<Quote>> optionList = PosDataQuery.loadSpecOptions(names);
                        AppState.getInstance().setOptions(optionList);
                        fileLogger.appendLine("load optionBean = " + System.currentTimeMillis());

                        // The staff record loaded here is read again further down when the return
                        // right is set, and again when the activity's staff field is filled.
                        AppState.getInstance().setStaff(PosDataQuery.loadStaffByNum(card_num, area_id));
                        fileLogger.appendLine("load staff = " + System.currentTimeMillis());

                        AppState.getInstance().setAllowExchange(PosDataQuery.allowsExchangeTable());
                        fileLogger.appendLine("load allowExchane = " + System.currentTimeMillis());

                        AppState.getInstance().setOrderFlow(PosDataQuery.loadOrderFlow());
                        fileLogger.appendLine("load orderFlow = " + System.currentTimeMillis());

                        AppState.getInstance().setOrderReasons(PosDataQuery.loadPresetReasonsOfType6());
                        fileLogger.appendLine("load orderReason = " + System.currentTimeMillis());

                        AppState.getInstance().setRefundReasons(PosDataQuery.loadPresetReasonsOfType0());
                        fileLogger.appendLine("load setRefureReasons = " + System.currentTimeMillis());

                        AppState.getInstance().setReturnReasons(PosDataQuery.loadPresetReasonsOfType1());
                        fileLogger.appendLine("load setReturnReasons = " + System.currentTimeMillis());

                        ShopData shopData =  PosDataQuery.getShop(area_id);
                        AppState.getInstance().setShopData(shopData);
                        fileLogger.appendLine("load setShopData = " + System.currentTimeMillis());

                        AppState.getInstance().setPlaceStyle(PosDataQuery.loadAckAtOnce());
                        fileLogger.appendLine("load setPlaceStyle = " + System.currentTimeMillis());
                        AppState.getInstance().setCloseAfterAccount(PosDataQuery.loadCloseAfterAccount());

                        fileLogger.appendLine("load setCloseAfterAccount = " + System.currentTimeMillis());

                        AppState.getInstance().setPaymentMethods(PosDataQuery.loadPaymentMethods(area_id));
                        fileLogger.appendLine("load setPaymentMethods = " + System.currentTimeMillis());

                        List<ShelfGroup> templates = PosDataQuery.loadTagGroups(area_id);
                        AppState.getInstance().setOrderTagGroups(templates);


                        fileLogger.appendLine("load setOrderTagGroups = " + System.currentTimeMillis());

                        AppState.getInstance().setPrintTemplates(PosDataQuery.loadPrintTemplates());
                        fileLogger.appendLine("load setPrintTemplates = " + System.currentTimeMillis());

                        PrintManager.init(getApplicationContext());
                        PrintManager.loadPrinters(area_id);
                        AppState.getInstance().setSummary(PosDataQuery.loadPosOwner(area_id));
                        fileLogger.appendLine("load printers = " + System.currentTimeMillis());

                        AppState.getInstance().setSpecialSkus(PosDataQuery.loadSpecialSkus());
                        fileLogger.appendLine("load setSpecialSkus = " + System.currentTimeMillis());

                        AppState.getInstance().setWipeToZero(PosDataQuery.loadSetScale());
                        fileLogger.appendLine("load setWipeToZero = " + System.currentTimeMillis());

                        SlotSchedule slotSchedule = SlotConfigLoader.loadSchedule(DatabaseManager.getInstance().getDatabase(), area_id);
                        AppState.getInstance().setTimeSlots(slotSchedule);
                        fileLogger.appendLine("load setTimeSlots = " + System.currentTimeMillis());

                        DbHelper db = DatabaseManager.getInstance().getDatabase();
                        AppState.getInstance().setSoldoutResumeTime(ShopConfigDefaults.loadSoldResumeTime(db, area_id));
                        fileLogger.appendLine("load setSoldoutResumeTime = " + System.currentTimeMillis());

                        List<ConfigItem> slots = PosDataQuery.loadTimeSlots(area_id);
                        AppState.getInstance().setTimeSlotList(slots);
                        fileLogger.appendLine("load setTimeSlotList = " + System.currentTimeMillis());

                        List<String> intelligentStallGoodsIds = PosDataQuery.loadGoodsPrinterIds();
                        AppState.getInstance().setIntelligentStallGoodsIds(intelligentStallGoodsIds);
                        fileLogger.appendLine("load setIntelligentStallGoodsIds = " + System.currentTimeMillis());

                        AppState.getInstance().setStaffRights(PosDataQuery.loadStaffRights());
                        fileLogger.appendLine("load setStaffPermisions = " + System.currentTimeMillis());

                        AppState.getInstance().setPositionFeeMethod(PosDataQuery.loadPositionFeeMethod());
                        fileLogger.appendLine("load setStaffPermisions = " + System.currentTimeMillis());

                        AppState.getInstance().setOrderCombinedDishes(ShopConfigDefaults.loadOrderCombinedDishes(db, area_id));
                        fileLogger.appendLine("load setStaffPermisions = " + System.currentTimeMillis());

                        // allow ends true when the master profile is empty, when it does not parse
                        // into data with a feature list, or when that list has an entry with id
                        // LK3_FT_REFUND. For example, a profile whose only feature is a different
                        // id leaves allow false.
                        boolean allow = false;
                        String plugin = MemberOper.getMasterProfile();

                        fileLogger.appendLine("load getMasterProfile = " + System.currentTimeMillis());

                        AppState.getInstance().setMasterProfile(plugin);

                        if (plugin.isEmpty()) {
                            allow = true;
                        }

                        SysPluginRet pluginRet = JsonUtil.fromJson(plugin, SysPluginRet.class);
                        if (pluginRet != null && pluginRet.getData() != null && ((SiteSpec) pluginRet.getData()).getFeatures() != null) {
                            List<FeatureSpec> features = ((SiteSpec) pluginRet.getData()).getFeatures();
                            if (features == null) {
                                allow = true;
                            } else {
                                for (FeatureSpec spec : features) {
                                    if (spec != null && "LK3_FT_REFUND".equals(spec.getId())) {
                                        allow = true;
                                    }
                                }
                            }
                        } else {

                            allow = true;
                        }
                        // Staff with model "0" get the computed allow flag. Other staff lose the
                        // return right only when hasRefundRight fails for their hostname;
                        // otherwise AppState keeps whatever value it already held.
                        if (AppState.getInstance().getStaff().getModel().equals("0")) {
                            AppState.getInstance().setReturnAuthority(allow);
                        } else {
                            if (!PosDataQuery.hasRefundRight(AppState.getInstance().getStaff().getHostname())) {
                                AppState.getInstance().setReturnAuthority(false);
                            }
                        }
                        fileLogger.appendLine("load returnFoodAuthority = " + System.currentTimeMillis());
                        long end = System.currentTimeMillis();
                        fileLogger.appendLine("end initData = " + end);
                        fileLogger.appendLine("spend total = " + (end - start));
                    }

                    // Refreshed on every run, including runs that skipped the shop-wide load, so a
                    // new activity instance picks up values loaded by an earlier one.
                    staff = AppState.getInstance().getStaff();
                    allowExchange = AppState.getInstance().isAllowExchange();

                    // Only the first pending load reads the tables; later ones just report success
                    notifyQueue++;
                    if (notifyQueue == 1) {
                        message.what = 100003;
                        message.sendToTarget();
                        // The first message now belongs to the queue after sendToTarget, so a
                        // fresh one is obtained for the final result.
                        message = handler.obtainMessage();


                        fileLogger.appendLine("notifyQueue = " + notifyQueue);

                        fileLogger.appendLine("begin LoadAreaRoomTables.loadAreaRoomTables " + System.currentTimeMillis());

                        loadShopTables(fileLogger);




                        fileLogger.appendLine("end LoadAreaRoomTables.loadAreaRoomTables " + System.currentTimeMillis());

                    }

                    // Code 2 is sent even when the table load was skipped because a request was
                    // already pending; the handler then sees a count above 1 and schedules a
                    // reload.
                    message.what = 2;

                } catch (Exception ex) {
                    AppState.getInstance().getGroups().clear();
                    String info = getResources().getString(R.string.err_need_login_again);
                    fileLogger.appendException(ex);
                    message.what = 11000;
                    message.obj = info;
                } finally {
                    // The log is written and the result sent on both paths.
                    fileLogger.writeLog();
                    message.sendToTarget();
                }
            }
        });
    }
    private void initViews() {
        // The area bar scrolls horizontally through MyLinearLayoutManager, and its adapter is
        // attached later by message 2.
        areaRecycler = (RecyclerView) findViewById(R.id.rec_main);
        areaRecycler.setOnClickListener(viewClickListener);

        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        areaRecycler.setLayoutManager(layoutManager);

        mainGrid = (GridView) findViewById(R.id.gv_main);
        mainGrid.setOnItemClickListener(mainItemClickListener);
    }

    private void dismissLoading() {
        // Dismisses only when the dialog exists, is showing and the activity is not finishing.
        if(loadingDialog!=null&&loadingDialog.isShowing()&&isActivityAlive()){
            loadingDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread from the runnable posted by loadShopTables. It takes the first
     * enabled area, and nothing changes when no area is enabled. An empty grid list is filled with
     * that area's tables. Otherwise the fresh tables' state is copied, matched by label, onto the
     * Order objects already shown, so currentRoomTable and the adapter keep pointing at updated
     * entries. On that path only tables already in the grid list are updated; it adds and removes
     * no entries.
     */
    private void loadAreaRoomTables() {
        DeviceConfig selector = null;
        for (DeviceConfig area : areas) {
            if (area.isEnabled()) {
                selector = area;
                break;
            }
        }
        if (selector != null) {
            if (roomTables.isEmpty()) {
                for (Order roomTable : allRoomTables) {
                    if (selector.getName().equals(roomTable.getAreaName())) {
                        roomTables.add(roomTable);
                    }
                }
            } else {
                for (Order roomTable : allRoomTables) {
                    if (selector.getName().equals(roomTable.getAreaName())) {
                        for (Order rtable : roomTables) {
                            if (roomTable.getLabel().equals(rtable.getLabel())) {
                                rtable.setEnabled(roomTable.isEnabled());
                                rtable.setLevel(roomTable.getLevel());
                                rtable.setSequence(roomTable.getSequence());
                                rtable.setItems(roomTable.getItems());
                                rtable.setDetails(roomTable.getDetails());
                                rtable.setCap(roomTable.getCap());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker: the areas and tables load into new lists, and the lists that the area bar
     * and the grid show are replaced on the main thread, ahead of the message that redraws them.
     */
    private void loadShopTables(FileLogger logger) {
        // The worker gets its own copies to fill, so the shown lists are touched only on the main
        // thread. The loaded areas are taken only while areas is still empty, so the area list and
        // its enabled flags are set once and kept across reloads.
        final List<DeviceConfig> loadedAreas = new ArrayList<>(areas);
        final List<Order> loadedTables = new ArrayList<>();
        ShopConfigLoader.loadShopConfigs(loadedTables, loadedAreas, area_id, logger);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (areas.isEmpty()) {
                    areas.addAll(loadedAreas);
                }
                // The whole-shop table list is replaced on every load, and the grid list is then
                // refreshed from it.
                allRoomTables.clear();
                allRoomTables.addAll(loadedTables);
                loadAreaRoomTables();
            }
        });
    }

    /**
     * waitTime is both the delay and a mode: 100 shows the loading dialog first, 3000 is replaced
     * by a random delay, and any other value is used as given. The reload runs on the executor and
     * reports through handler message 2 or 11001.
     */
    private void refreshData(int waitTime) {

        if(waitTime==100){
            loadingDialog.setMessage(getResources().getString(R.string.loading_data));
            loadingDialog.show();
        }
        try {
            Random random = new Random();
            // Spread notification-driven reloads over 3 to 6 seconds
            if (waitTime == 3000) {

                // nextDouble lies in [0, 1), so the delay runs from 3000 to 5999 ms; for example,
                // 0.5 gives 4500 ms.
                waitTime = (int) (random.nextDouble() * 3000) + 3000;

            }
        } catch (Exception ex) {


        }

        final int sleepTime = waitTime;

        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Sleeps on the worker thread. If interrupted, it logs the trace and still
                    // reloads.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.appendLine("notifyQueue = " + notifyQueue + ", sleep time = " + sleepTime);

                try {
                    prepareRefresh();

                    logger.appendLine("begin LoadAreaRoomTables.loadAreaRoomTables " + System.currentTimeMillis());

                    // The swap runnable is posted before message 2, so the handler applies the new
                    // lists before it redraws.
                    loadShopTables(logger);
                    logger.appendLine("end LoadAreaRoomTables.loadAreaRoomTables " + System.currentTimeMillis());
                    logger.appendLine("load data result = success");
                    logger.writeLog();

                    handler.sendEmptyMessage(2);
                } catch (Exception ex) {

                    logger.appendException(ex);
                    Message message = handler.obtainMessage();
                    message.what = 11001;
                    message.obj = "刷新订单失败，请退出点单界面重新进入！";
                    logger.writeLog();
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * Acts only while this activity is on top of the ActivityStack. The data extra is a
     * MessagePack list of TagBundle. A list is ignored when it is empty, contains order_delivery,
     * or holds only order_log. Otherwise, if any title is one of the seven order, table or area
     * topics, one request is counted for the whole broadcast. For example, titles orders and
     * order_log count once, while order_log with goods counts nothing.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActivityStack.getInstance().getTopActivity() == MainActivity.this) {
                byte[] data = intent.getByteArrayExtra("data");

                if (data != null) {
                    List<TagBundle> msgList = MessagePackHelper.unpack(new MessagePack(), data, Templates.tList(new TagBundleTemplate()));

                    List<String> titleList = new ArrayList<>();

                    for (TagBundle b : msgList) {
                        titleList.add(b.getTitle() != null ? b.getTitle() : "");
                    }

                    if (!titleList.isEmpty() && !titleList.contains("order_delivery")
                            && !(titleList.size() == 1 && titleList.get(0).equals("order_log"))) {

                        // The titles are joined with an ideographic comma only for the log line
                        // written when a request is counted.
                        StringBuffer dataNotifyList = new StringBuffer();

                        for (TagBundle b : msgList) {
                            if (!dataNotifyList.toString().isEmpty()) {
                                dataNotifyList.append("、");
                            }
                            dataNotifyList.append(b.getTitle());
                        }


                        for (TagBundle b : msgList) {
                            if (TextUtils.equals(b.getTitle(), "orders") || TextUtils.equals(b.getTitle(), "one_order")
                                    || TextUtils.equals(b.getTitle(), "order_item") || TextUtils.equals(b.getTitle(), "order_position")
                                    || TextUtils.equals(b.getTitle(), "room_table") || TextUtils.equals(b.getTitle(), "room_table_locked")
                                    || TextUtils.equals(b.getTitle(), "area")) {
                                logger.appendLine("dataNotifyList = " + dataNotifyList.toString());
                                notifyQueue++;
                                break;
                            }
                        }

                        // A randomized reload starts only when the count is exactly 1; higher
                        // counts are left for message 2 to answer with one more reload.
                        if (notifyQueue <= 1) {
                            if (notifyQueue != 0) {
                                logger.appendLine("reveiver broadcastReceiver time = " + System.currentTimeMillis() + ", notifyQueue = " + notifyQueue);

                                refreshData(3000);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PackageUtil.runInBackground(executor,"LikePhone.MainActivityls.ActionListener - show");

        skipRefresh = false;

        if (resultCode == 10100) {
            Bundle bundle = data.getExtras();
            boolean openTableAndPlaceOrder = bundle.getBoolean("openTableAndPlaceOrder");

            Order roomTable = (Order) bundle.getSerializable("roomtable");
            BookOrder position = (BookOrder) bundle.getSerializable("orderPosition");

            roomTable.setRemark(position.getDetail());
            if (!openTableAndPlaceOrder) {
                notifyQueue++;
                if (notifyQueue > 1) {
                    return;
                }
                refreshData(100);
            }


            if (openTableAndPlaceOrder) {
                // Reuses the returned bundle, so all of its extras travel on to PlaceOrderActivity
                // along with the status, shop, staff number and table.
                Intent intent = new Intent(this, PlaceOrderActivity.class);
                bundle.putInt("status", 0);
                bundle.putInt("shop_id", area_id);
                bundle.putString("staff_num", staff.getModel());
                bundle.putSerializable("roomTable", roomTable);
                bundle.putString("roomtable_id", roomTable.getLabel());
                intent.putExtra("position", position);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        } else {
            // Any other result, including returns from the sync screen, asks for a reload that
            // starts only if none is pending.
            notifyQueue++;
            if (notifyQueue <= 1) {
                logger.appendLine("click refresh");
                refreshData(100);
            }
        }
    }

    @Override
    public void onItemClick2(View view, int position) {
        if (!areas.isEmpty() && areas.size() > position) {
            areas.get(position).setEnabled(true);
            for (int i = 0; i < areas.size(); i++) {
                if (i != position) {
                    areas.get(i).setEnabled(false);
                }
            }
            if (!areas.isEmpty()) {
                try {
                    areaAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    areaRecycler.scrollToPosition(areaAdapter.getItemCount() - 1);
                }
            }

            roomTables.clear();
            for (Order roomTable : allRoomTables) {
                if (areas.get(position).getName().equals(roomTable.getAreaName())) {
                    roomTables.add(roomTable);
                }
            }
            tableAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPopupItemClick(String action) {
        pendingAction = action;
        handleMenuAction("onItemClick");
    }

    /**
     * The orders are regrouped by OrderService before the merge screen opens with type 1 and
     * request code 30.
     */
    private void startMergeRoomMode() {
        OrderService.regroupOrders(areas, allRoomTables, currentRoomTable);

        Intent intent = new Intent(this, MergeRoomActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("shop_id",area_id);
        bundle.putInt("type", 1);
        bundle.putSerializable("roomtable", currentRoomTable);
        intent.putExtras(bundle);
        startActivityForResult(intent, 30);
    }
    /**
     * Opens the merge screen with type 4 and request code 10; key_choice_mode is 1 when the
     * table's detail is flagged, otherwise 0.
     */
    private void startRoomMergeMode(int position) {
        Intent intent = new Intent(this, MergeRoomActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        bundle.putInt("shop_id", area_id);
        bundle.putSerializable("roomtable", currentRoomTable);

        bundle.putInt("key_choice_mode", position);
        intent.putExtras(bundle);

        startActivityForResult(intent, 10);
    }

    /**
     * OrderService fills reRangeOrders from the areas, the current table and the orders list, and
     * the open-table screen starts in split mode.
     */
    private void startPartTable() {
        ArrayList<BookDetail> reRangeOrders = new ArrayList<>();
        OrderService.collectOrderItems(areas, currentRoomTable, orders, reRangeOrders);
        Intent intent = new Intent(this, OpenTableActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("roomTable", currentRoomTable);
        bundle.putSerializable("tempOrders", (Serializable) reRangeOrders);
        bundle.putSerializable("staff", staff);
        bundle.putInt("shopId", area_id);
        bundle.putBoolean("partTable", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * Logs the table's label, title and stock, shows the evacuating dialog, and passes the table,
     * handler, shop and staff to OrderService.deleteOrderAsync.
     */
    private void evacuateTable() {
        logger.appendLine("evacuate roomtable");
        logger.appendLine("roomtable.id = " + currentRoomTable.getLabel() + ", roomtable.name = " + currentRoomTable.getTitle() + ", roomtable.sequences = " + currentRoomTable.getStock());
        logger.writeLog();

        loadingDialog.setMessage(
                getResources().getString(R.string.evacuating)
        );
        loadingDialog.show();

        OrderService.deleteOrderAsync(currentRoomTable, handler, area_id, staff);
    }

    /**
     * Needs currentRoomTable set by a grid tap. Nothing happens when the table has no items or its
     * first item has no option detail. Otherwise the action string chooses placing an order, the
     * more menu, or the popup choice handled with that first detail.
     */
    private void handleMenuAction(String action) {
        BookDetail detail = null;

        List<BookOrder> items = currentRoomTable.getItems();
        if (!items.isEmpty()) {
            detail = items.get(0).getOption();
        }

        if (detail != null) {
            if (action.equals("tv_place_order")) {
                placeOrder();
            } else if (action.equals("iv_more")) {
                showMoreMenu();
            } else if (action.equals("onItemClick")) {
                handleTableClick(detail);
            }
        }
    }
    private void placeOrder() {
        // Opens ordering with status 0 and a null position, then hides the tip bar.
        Intent intent = new Intent(this, PlaceOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("status", 0);
        bundle.putInt("shop_id", area_id);
        bundle.putString("roomtable_id", currentRoomTable.getLabel());
        intent.putExtra("position", (Serializable) null);
        intent.putExtras(bundle);

        startActivityForResult(intent, 0);
        bottomView.setVisibility(View.GONE);
    }

    private void showMoreMenu() {
        // A table limit of 1 uses the takeaway menu; other tables use the exchange menu when
        // exchange is allowed, or the plain room menu otherwise.
        int limit = currentRoomTable.getLimit();
        List<String> storeList = new ArrayList<>();

        Collections.addAll(storeList,
                limit == 1 ? getResources().getStringArray(R.array.takeaway_room_setting) :
                        (allowExchange ? getResources().getStringArray(R.array.allow_exchange_room_setting) :
                                getResources().getStringArray(R.array.room_setting)));

        if (!storeList.isEmpty()) {
            roomSettingPopup = new ListPopupMenu(this, storeList);

            roomSettingPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

            // SDK levels below 19 or from 24 up place the popup at the bottom start of
            // bottomView2, while levels 19 to 23 drop it down from that view.
            if (Build.VERSION.SDK_INT < 19 || Build.VERSION.SDK_INT >= 24) {
                roomSettingPopup.showAtLocation(bottomView2, Gravity.START | Gravity.BOTTOM, 0, 0);
            } else {
                roomSettingPopup.showAsDropDown(bottomView2, Gravity.START | Gravity.BOTTOM, 1);
            }

            // Taps on popup items come back to onPopupItemClick.
            roomSettingPopup.setOnPopupItemClickListener(this);
        }
    }

    /**
     * Closes the popup and the tip bar, then matches pendingAction against the merge, wait and
     * part strings; any other text evacuates the table. Each of the three checked actions skips
     * the right check for staff with model "0". Other staff need their hostname listed under the
     * action's feature key in ConfigLookup, or else a confirm dialog leads to AuthorizeDialog for
     * the same key, and the action runs once authorization succeeds.
     */
    private void handleTableClick(final BookDetail detail) {
        boolean authorized = true;
        if (roomSettingPopup != null && roomSettingPopup.isShowing() && isActivityAlive()) {
            roomSettingPopup.dismiss();
        }
        bottomView.setVisibility(View.GONE);
        if (pendingAction.equals(getResources().getString(R.string.merge_room))) {
            // Tables whose detail has a type-twelve item cannot be merged; a toast explains this
            // and nothing else happens.
            if (OrderChecker.hasTypeTwelveItem(detail)) {
                ToastHelper.showToast(getResources().getString(R.string.dont_allow_merge), MainActivity.this, MainActivity.class.getCanonicalName());
            } else {
                if (!"0".equals(staff.getModel())) {
                    if (!ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_MERGE_TABLE")) {
                        authorized = false;
                    }
                }
                if (!authorized) {
                    new ConfirmDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.authorize_hint))
                            .setListener(new ConfirmDialog.ClickListener() {
                                @Override
                                public void onChoose(ConfirmDialog dialog, int button) {
                                    dialog.dismiss();

                                    AuthorizeDialog authorizeDialog = new AuthorizeDialog(MainActivity.this, "LK3_FT_MERGE_TABLE");
                                    authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                        @Override
                                        public void onAuthorized(DeviceInfo staff) {
                                            startMergeRoomMode();
                                        }
                                    });
                                    authorizeDialog.show();
                                }
                            })
                            .build()
                            .show();
                } else {
                    startMergeRoomMode();
                }
            }
        } else if (pendingAction.equals(getResources().getString(R.string.wait_room))) {
            if (!"0".equals(staff.getModel())) {
                if (!ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_TURN_TABLE")) {
                    authorized = false;
                }
            }
            if (!authorized) {
                new ConfirmDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.authorize_hint))
                        .setListener(new ConfirmDialog.ClickListener() {
                            @Override
                            public void onChoose(ConfirmDialog dialog, int button) {
                                dialog.dismiss();

                                AuthorizeDialog authorizeDialog = new AuthorizeDialog(MainActivity.this, "LK3_FT_TURN_TABLE");
                                authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                    @Override
                                    public void onAuthorized(DeviceInfo staff) {
                                        // The choice mode passed to the merge screen is 1 for a
                                        // flagged detail and 0 otherwise.
                                        startRoomMergeMode(OrderChecker.isFlagged(detail) ? 1 : 0);
                                    }
                                });
                                authorizeDialog.show();
                            }
                        })
                        .build()
                        .show();
            } else {
                startRoomMergeMode(OrderChecker.isFlagged(detail) ? 1 : 0);
            }
        } else if (pendingAction.equals(getResources().getString(R.string.part_room))) {
            if (!"0".equals(staff.getModel())) {
                if (!ConfigLookup.containsEntry(staff.getHostname(), "LK3_FT_SPLIT_TABLE")) {
                    authorized = false;
                }
            }
            if (!authorized) {
                new ConfirmDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.authorize_hint))
                        .setListener(new ConfirmDialog.ClickListener() {
                            @Override
                            public void onChoose(ConfirmDialog dialog, int button) {
                                dialog.dismiss();

                                AuthorizeDialog authorizeDialog = new AuthorizeDialog(MainActivity.this, "LK3_FT_SPLIT_TABLE");
                                authorizeDialog.setOnAuthorizedListener(new AuthorizeDialog.OnAuthorizedListener() {
                                    @Override
                                    public void onAuthorized(DeviceInfo staff) {
                                        startPartTable();
                                    }
                                });
                                authorizeDialog.show();
                            }
                        })
                        .build()
                        .show();
            } else {
                startPartTable();
            }
        } else {
            // Any popup text other than the three matched strings clears the table.
            evacuateTable();
        }
    }

    @Override
    public void onServiceReady(AidlDeviceService deviceService) {
        final SoftApplication application = (SoftApplication) getApplicationContext();

        try {
            rfCard = AidlRFCard.Stub.asInterface(deviceService.getRFIDReader());
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastHelper.showToast(getResources().getString(R.string.bind_ic_fail), getApplicationContext(), getClass().getCanonicalName());
        }

        try {
            printer = AidlPrinter.Stub.asInterface(deviceService.getPrinter());
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastHelper.showToast(getResources().getString(R.string.bind_print_fail), getApplicationContext(), getClass().getCanonicalName());
        }

        application.setRfCard(rfCard);
        application.setPrinter(printer);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(refreshTask);
        unregisterReceiver(dataReceiver);
    }

    /**
     * Time of the last grid tap that was handled. Taps dropped by the 1000 ms checks return before
     * it is updated.
     */
    private long lastClickTime = 0;
    /**
     * Set by a quick second tap on an occupied table with no chapters, and cleared when any
     * started screen returns.
     */
    private boolean skipRefresh = false;

    /**
     * Sets currentRoomTable from the tapped position before any time check, so even a dropped tap
     * changes the current table. Cap 0 and 2 open the table, cap 3 and 4 lead to the tip bar,
     * ordering or order detail, and cap 5 and 6 open the split chooser. Other caps do nothing but
     * update lastClickTime.
     */
    private AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            long time = System.currentTimeMillis() - lastClickTime;
            currentRoomTable = roomTables.get(position);
            switch (currentRoomTable.getCap()) {
                case 0:
                    // Taps within 1000 ms of the last handled tap are dropped; otherwise the
                    // open-table screen receives the enabled area's orders.
                    if (time >= 1000) {
                        List<BookDetail> sourceOrder = new ArrayList<>();
                        DeviceConfig sourceTable = null;
                        for (DeviceConfig area : areas) {
                            if (area.isEnabled()) {
                                sourceTable = area;
                                break;
                            }
                        }
                        if (sourceTable != null) {
                            for (BookDetail bookDetail : orders) {
                                if (bookDetail.getEdition().equals(sourceTable.getName())) {
                                    sourceOrder.add(bookDetail);
                                }
                            }
                        }
                        Intent intent = new Intent(MainActivity.this, OpenTableActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("roomTable", currentRoomTable);
                        bundle.putSerializable("tempOrders", (Serializable) sourceOrder);
                        bundle.putSerializable("staff", staff);
                        bundle.putInt("shopId", area_id);
                        bundle.putBoolean("partTable", false);
                        // normal is false only for tables whose limit is 1.
                        bundle.putBoolean("normal", currentRoomTable.getLimit() != 1);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 0);
                    } else {
                        return;
                    }
                    break;
                case 2:
                    if (time >= 1000) {
                        List<BookDetail> sourceOrder = new ArrayList<>();
                        DeviceConfig sourceTable = null;

                        for (DeviceConfig area : areas) {
                            if (area.isEnabled()) {
                                sourceTable = area;
                                break;
                            }
                        }

                        // For cap 2, the table's details with total 10 go first in the list,
                        // followed by the enabled area's orders.
                        for (BookOrder order : currentRoomTable.getItems()) {
                            BookDetail detail = order.getOption();
                            if (detail != null) {
                                if (detail.getTotal() == 10) {
                                    sourceOrder.add(detail);
                                }
                            }
                        }

                        if (sourceTable != null) {
                            for (BookDetail bookDetail : orders) {
                                if (bookDetail.getEdition().equals(sourceTable.getName())) {
                                    sourceOrder.add(bookDetail);
                                }
                            }
                        }
                        Intent intent = new Intent(MainActivity.this, OpenTableActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("roomTable", currentRoomTable);
                        bundle.putSerializable("tempOrders", (Serializable) sourceOrder);
                        bundle.putSerializable("staff", staff);
                        bundle.putInt("shopId", area_id);
                        bundle.putBoolean("partTable", false);
                        bundle.putBoolean("normal", currentRoomTable.getLimit() != 1);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 0);
                    } else {
                        return;
                    }
                    break;
                case 3:
                case 4:
                    // An empty result drops the tap without updating lastClickTime.
                    List<BookDetail> bookDetails = OrderItemHelper.collectOrders(currentRoomTable, null);

                    if (!bookDetails.isEmpty()) {

                        BookDetail bookDetail = bookDetails.get(0);
                        // With no chapters on the first detail, the worker picks the table's note:
                        // the first item's detail, or the table title when that is empty. A first
                        // tap shows it in the tip bar, and a second tap within 1000 ms opens
                        // ordering directly. For example, taps at 0 ms and 600 ms show the tip and
                        // then place the order.
                        if (bookDetail == null || bookDetail.getChapters() == null || bookDetail.getChapters().isEmpty()) {

                            if (!skipRefresh) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String notice = "";
                                        if (currentRoomTable.getItems() != null) {
                                            for (BookOrder order : currentRoomTable.getItems()) {
                                                notice = order.getDetail();
                                                break;
                                            }
                                        }
                                        // A second tap within a second goes straight to ordering
                                        if (time < 1000) {
                                            skipRefresh = true;
                                        }

                                        if (TextUtils.isEmpty(notice)) {
                                            notice = currentRoomTable.getTitle();
                                        }

                                        Message message = handler.obtainMessage();
                                        if (time < 1000) {
                                            // Clears the counter before ordering opens, so the
                                            // reload on return is not held back by an old count.
                                            notifyQueue = 0;
                                            message.what = MSG_PLACE_ORDER;
                                        } else {
                                            message.what = MSG_SHOW_TIP;
                                        }
                                        message.obj = notice;
                                        message.sendToTarget();
                                    }
                                });
                            } else {
                                return;
                            }
                        } else {
                            if (time >= 1000) {
                                // The detail screen's status comes from the count of the last
                                // chapter in the first detail.
                                int operation_type = bookDetail.getChapters().get(bookDetail.getChapters().size() - 1).getCount();
                                Intent intent = new Intent(MainActivity.this, OrderDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("status", operation_type);
                                bundle.putInt("shop_id", area_id);
                                bundle.putString("roomtable_id", currentRoomTable.getLabel());
                                bundle.putBoolean("is_lkl", isServiceBound());
                                intent.putExtra("parent_roomtable", (Serializable) null);
                                intent.putExtras(bundle);

                                startActivityForResult(intent, 0);
                            } else {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    break;
                case 5:
                case 6:
                    // Cap 5 and 6 open the split chooser with the whole table as the roomtable
                    // extra.
                    if (time >= 1000) {
                        Intent intent = new Intent(MainActivity.this, ChoosePartTableActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("shop_id", area_id);
                        bundle.putBoolean("is_lkl", isServiceBound());
                        intent.putExtra("roomtable", currentRoomTable);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 0);
                    } else {
                        return;
                    }
                    break;
            }
            lastClickTime = System.currentTimeMillis();
        }
    };

    /**
     * Handles the back, sync, place-order, more and empty-view buttons through onDebouncedClick,
     * built with 600.
     */
    private DebouncedClickListener viewClickListener = new DebouncedClickListener(600) {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    showQuitDialog();
                    break;
                case R.id.refresh_data:
                    // When the sync screen returns, the general branch of onActivityResult reloads
                    // the tables.
                    Intent intent = new Intent(MainActivity.this, SyncActivity.class);

                    startActivityForResult(intent, 0);
                    break;
                case R.id.tv_place_order:
                    // Both bottom buttons go through handleMenuAction, so they do nothing until a
                    // tapped table has an item with a detail.
                    handleMenuAction("tv_place_order");
                    break;
                case R.id.iv_more:
                    handleMenuAction("iv_more");
                    break;

                case R.id.empty_view:
                    bottomView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        bottomView.setVisibility(View.GONE);
        showQuitDialog();
    }

    private void showQuitDialog() {
        // Cannot be dismissed by tapping outside. Confirming passes a back tag to
        // PackageUtil.runInBackground before finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.is_quit_place));
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PackageUtil.runInBackground(executor,"LikePhone.MainActivity.ActionListener - back");

                finish();
            }
        });
        builder.show();
    }
    private void prepareRefresh(){


    }
    /**
     * this is never null inside an instance method, so the result depends only on isFinishing.
     */
    private boolean isActivityAlive() {
        return this != null && !isFinishing();
    }
}
