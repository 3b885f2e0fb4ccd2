package cn.dradeno.like3phone.activity;

import static cn.dradeno.db.codec.DbOperation.OpType.INSERT;
import static cn.dradeno.db.codec.DbOperation.OpType.UPDATE;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.OptionAdapter;
import cn.dradeno.like3phone.adapter.OrderGoodsAdapter;
import cn.dradeno.like3phone.adapter.SpecAdapter;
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
import cn.dradeno.like3phone.bean.book.EmptyItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.database.OrderChanges;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.database.RowHandler;
import cn.dradeno.like3phone.dialog.AuthorizeDialog;
import cn.dradeno.like3phone.dialog.BundleEditDialog;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.helper.ConfigLookup;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.OrderItemHelper;
import cn.dradeno.like3phone.helper.OrderSync;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyData;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.print.PrintManager;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.MyLinearLayoutManager;
import cn.dradeno.like3phone.widget.NoScrollGridView;
import cn.dradeno.like3phone.widget.SwipeListView;
import cn.dradeno.like3phone.widget.alert.ConfirmDialog;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.EditorDialog;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.input.InputHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;
import org.msgpack.MessagePack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Order detail screen. It loads one order off the UI thread, keeps its items in orderItems, reacts
 * to results from child screens by request or result code, and prints and checks stock for the
 * order's current chapter. It branches on the numeric status (0, 20, 30, 90, 100, 101) to choose
 * menu entries and actions, and it launches child screens with request codes 0, 100 and 14001.
 */
public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener {

	private static final int HANDLE_ORDER_SUCCESS = 2012;//订单处理成功
	private static final int HANDLE_ORDER_FAILURE = 2013;//订单处理失败
	private static final int CHECK_ORDER_FAILED = 2021;//检查订单失败
	private static final int INIT_DB_EXCEPTION = 11010;
	private static final int CALL_ORDER_WARNING = 11011;
	private static final int SAVE_SUCCESS = 10002;//数据库保存成功
	private static final int SAVE_FAILURE = 10003;//数据库保存失败

    /**
     * This field is static, so its value is shared by every instance of this activity and outlives
     * any single screen.
     */
    private static int idSeed = 1;

    private boolean allowExchange;

    /**
     * A cached pool creates new threads as they are needed, so background requests run on their
     * own threads and report back through the handler.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private AppSettings conId;

    private List<AppSettings> menuItems;

    private List<Filter> cartItems = new ArrayList<>();

    /**
     * 菜品ID与菜品; 库存更新. Cache of entries by key. Each entry starts with no code or note and an
     * amount of zero until it is filled.
     */
    private Map<String, Entry> itemCache = new HashMap<>();

    private AppState appConfig;

    private boolean allowEdit = true;
    private LoadingDialog progressDialog; //进度条弹窗

    private String operation;

    private int shopId;
    private BoardInfo orderInfo;

    private Order roomTable = new Order();

    /**
     * Once set to true, this stays true for this screen; no code shown here resets it to false.
     */
    private boolean hasError = false;
    private Item pendingDish;

    private int clickedViewId;
    private long lastClickTime;
    private boolean editing;
    private int dishIndex;

    private int status;
    private LinearLayout dishListLayout;
    private SpecAdapter categoryAdapter;
    private TextView nameText;
    private OptionAdapter dishListAdapter;
    private List<Listing> categoryItems = new ArrayList<>();//菜品选项缓存
    private List<Quote> currentDishes = new ArrayList<>();
    /**规格窗口*/
    private PopupWindow popupWindow;

    private TextView orderTitleView;
    private TextView remarkText;
    private TextView amountText;
    private TextView emptyText;

    private Order memberInfo;
    private String orderId;
    private BookOrder position = new BookOrder();


    private SwipeListView dishListView;
    private LinearLayout bottomBar2;
    private TextView amountText2;
    private TextView totalText;
    private boolean autoRefresh = true;// 是否允許操作
    private RelativeLayout bottomBar;
    private CheckBox callUpCheck;
    private TextView addButton;
    private TextView cancelButton;
    private TextView refuseButton;
    private TextView callUpButton;
    private TextView numText;
    private TextView addressText;
    private TextView changeTableButton;
    private BookDetail order; // 订单
    private TextView cashButton;
    private TextView printButton;

    /**
     * This field is static, so every instance of this activity shares one value.
     */
    private static int businessDayStart;

    /**
     * Bundle类型菜品可使用的打包菜品列表
     */
    private Map<String, List<PrinterConfig>> itemsByCategory = new LinkedHashMap<String, List<PrinterConfig>>();

    /** 优惠 */
    private double discount = 0;

    private ListPopupMenu moreMenuPopup;
    private List<Listing> categories = new ArrayList<Listing>();
    private int selectedIndex;

    /**
     * The title is built from the tokens of these sessions; an empty list gives a title of just
     * "订单".
     */
    private List<UserSession> mergeRoomList = new ArrayList<UserSession>();
    private String orderId2;
    private TextView tvStatus;
    private DeviceInfo staff;
    private FileLogger logger;
    private OrderGoodsAdapter adapter;
    // 记录订单菜品
    private List<Item> orderItems = new ArrayList<>();

    private RecyclerView categoryList;

    private double quantity;
    private int groupSeq; // item在同一订单里的顺序
    private Bundle2 currentGroup;

	private List<GoodsBase> orderList = new ArrayList<GoodsBase>();

	private List<Item> printItems = new ArrayList<Item>();

    // 规格选项的库存累计: id 为 option_id, label 为 spec_id
    /**
     * Holds an id and label for one entry; code and note start null and amount starts at zero
     * until they are set elsewhere.
     */
    private class Entry {
        String label;

        String id;

        String code = null;

        String note = null;

        double amount = 0;

        Entry(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Clicks on the same listener within 1500 ms of the last accepted click are ignored, so a
     * double tap cannot start two order requests.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener(1500L) {
        @Override
        public void onDebouncedClick(View view) {
            clickedViewId = view.getId();
            // Every view except the back button first goes through saveOrderItems with the
            // "onClick" tag; the real action runs later from message 10002.
            if (clickedViewId != R.id.iv_back) {
                saveOrderItems("onClick");
            } else {
                finishWithResult();
            }
        }
    };

    /**
     * Handles every result posted by the background requests on the main thread, so views are only
     * touched here. Each message first hides the loading dialog, so every request that shows the
     * dialog has to end by posting some message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            int what = msg.what;
            if (what == 100001) {
                if (status == 100) {
                    // Status 100 discards the bundle lists before the views are rebuilt, so the
                    // adapter is built without them.
                    itemsByCategory.clear();
                }
                initViews();
                updateTotal();
            } else if (what == 2001) {
                Intent intent = getIntent();
                setResult(1001, intent);
                finish();
            } else if (what == 2002) {
                // Failure codes set hasError; once it is set, message 10002 refuses to run further
                // actions.
                hasError = true;
                ToastHelper.showToast(R.string.close_table_error, OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            } else if (msg.what == 2003) {
                // Before returning with result 20, every cart option loses its discount, and
                // bundles and products also lose their attached lists.
                for (Filter p : cartItems) {
                    for (Listable d : p.getOptions()) {
                        d.setDiscount(0);
                        switch (d.getLimit()) {
                            // getLimit() 30 marks a Product (combo) and 20 a Bundle2, as
                            // clearItemDetails has them; other values only have their discount
                            // reset.
                            case 30: //Product
                                ((Product) d).getExtras().clear();
                                break;
                            case 20: //Bundle
                                ((Bundle2) d).getReference().clear();
                                break;
                        }
                    }
                }
                Intent intent = getIntent();
                setResult(20, intent);
                finish();
            }
            else if(msg.what == 2004){
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.place_order_failed), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 2005) {
                clearItemDetails();
                Intent intent = getIntent();
                setResult(101, intent);
                finish();
            }
            else if (msg.what == 2006) {
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.charse_order_failed), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 2007) {
                // Closes this screen and PlaceOrderActivity together through the activity stack,
                // instead of calling finish() on this screen alone.
                List<Class<?>> list = new ArrayList<>();
                list.add(OrderDetailActivity.class);
                list.add(PlaceOrderActivity.class);
                ActivityStack.getInstance().finishActivities(list);
            }
            else if (msg.what == 2008) {
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.edit_order_failed), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 2021) {
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.tip_order_session_change), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 2009) {
                // Messages 2009 and 2012 both move the order to status 30 and switch the buttons
                // to the status 30 layout. 2009 also shows or hides tvStatus according to
                // allowEdit and enables swiping, while 2012 always shows tvStatus and refreshes
                // the item list.
                status = 30;
                refuseButton.setVisibility(View.GONE);
                callUpButton.setVisibility(View.GONE);
                amountText2.setVisibility(View.GONE);
                printButton.setVisibility(View.VISIBLE);
                // While editing, the cash button takes the place of the print button.
                if (editing) {
                    cashButton.setVisibility(View.VISIBLE);
                    printButton.setVisibility(View.GONE);
                }

                if (allowEdit)
                    tvStatus.setVisibility(View.VISIBLE);
                else
                    tvStatus.setVisibility(View.GONE);
                dishListView.setCanSwipe(true);
            }
            else if (msg.what == 2010) {
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.confirm_order_failed), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 2012) {
                status = 30;
                refuseButton.setVisibility(View.GONE);
                callUpButton.setVisibility(View.GONE);
                amountText2.setVisibility(View.GONE);
                printButton.setVisibility(View.VISIBLE);
                if (editing) {
                    cashButton.setVisibility(View.VISIBLE);
                    printButton.setVisibility(View.GONE);
                }
                tvStatus.setVisibility(View.VISIBLE);
                refreshItemList();
            }
            else if (msg.what == 2013) {
                // This failure does not set hasError, so later actions can still run after it.
                ToastHelper.showToast(getResources().getString(R.string.callup_confirm_order_failed), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 11005) {
                hasError = true;
                ToastHelper.showToast((String) msg.obj, OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 100003) {
                if (status == 20 || status == 10) {
                    refuseButton.setVisibility(View.VISIBLE);
                    callUpButton.setVisibility(View.VISIBLE);
                    amountText2.setVisibility(View.VISIBLE);
                } else if (status == 30) {
                    // Throws a NullPointerException if orderId is null when the status is 30.
                    if (orderId.equals("123"))
                        changeTableButton.setVisibility(View.GONE);
                    printButton.setVisibility(View.VISIBLE);
                    if (editing) {
                        cashButton.setVisibility(View.VISIBLE);
                        printButton.setVisibility(View.GONE);
                    }
                    if (allowEdit)
                        tvStatus.setVisibility(View.VISIBLE);
                    else
                        tvStatus.setVisibility(View.GONE);
                } else if (status == 90) {
                    tvStatus.setVisibility(View.VISIBLE);
                    addressText.setVisibility(View.VISIBLE);
                } else if (status == 100) {
                    amountText2.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
                // The adapter is created and attached only on the first load; later loads keep it
                // and refresh its list. Swiping is allowed only for status 30.
                if (adapter == null) {
                    adapter = new OrderGoodsAdapter(OrderDetailActivity.this, orderItems, itemsByCategory, status);
                    adapter.setListener(OrderDetailActivity.this);
                    dishListView.setAdapter(adapter);
                    if (status == 30) {
                        dishListView.setCanSwipe(true);
                    } else {
                        dishListView.setCanSwipe(false);
                    }
                } else
                    refreshItemList();
                // the title lists at most two sessions
                StringBuffer buffer = new StringBuffer();
                // Only the first two session tokens are joined. For example, tokens A, B and C
                // give "A,B..." and tokens A and B give "A,B".
                int i = 0;
                for (UserSession session : mergeRoomList) {
                    if (i <= 1) {
                        // A comma is added only when the buffer already has text, so the first
                        // token has no leading comma.
                        if (!buffer.toString().isEmpty())
                            buffer.append(",");
                        buffer.append(session.getToken());
                    }
                    i++;
                }
                if (mergeRoomList.size() > 2) {
                    buffer.append("...");
                }
                orderTitleView.setText(buffer.toString() + "订单");
                String note=order.getNote();

                TextView tvNum = (TextView) findViewById(R.id.tv_num);
                tvNum.setText(note);
                updateTotal();
                logger.writeLog();
            }
            else if (msg.what == 10003) {
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.error_query), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 10002) {// runs the requested action unless an earlier request failed
                if (hasError) {
                    Message errorMsg = handler.obtainMessage();
                    errorMsg.what = 11008;
                    errorMsg.sendToTarget();
                } else {
                    // The tag must be a non-null String. A tag that matches none of the branches
                    // is silently ignored.
                    String flag = (String) msg.obj;
                    if (flag.equals("onClick"))
                        handleClick();
                    else if (flag.equals("onItemClick"))
                        handleOperation();
                    else if (flag.equals("doCallUp"))
                        callUpOrder();
                    else if (flag.equals("doHangAndPlaceOrder"))
                        confirmItemStatus();
                    else if (flag.equals("refuse order")) {
                        refuseOrder();
                    }
                }
            }
            else if (msg.what == 100002) {
                // Assumes the adapter was already created by message 100003; before that, adapter
                // is null and this line throws.
                adapter.setPromotions(itemsByCategory);
                refreshItemList();
                updateTotal();
            }
            else if (msg.what == 11008) {
                ToastHelper.showToast(getResources().getString(R.string.error_need_return_up), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 11009) {
                ToastHelper.showToast(getResources().getString(R.string.error_query), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 11010) {
                ToastHelper.showToast((String) msg.obj, OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 14005) {
                loadOrder();
            }
            else if (msg.what == 2015) {// 退菜失败
                hasError = true;
                ToastHelper.showToast("退菜失败！", OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
            else if (msg.what == 11011) {//一部分订单确认失败
                hasError = true;
                ToastHelper.showToast(getResources().getString(R.string.part_one_order_confirm_fail), OrderDetailActivity.this, OrderDetailActivity.this.getClass().getCanonicalName());
            }
        }
    };

    /**
     * Selecting a spec that is already selected does nothing. Choosing a new spec clears the
     * selection on every other spec and its options, and preselects the new spec's options whose
     * default flag is 1.
     */
    private SpecAdapter.OnSpecClickListener categorySelectListener = new SpecAdapter.OnSpecClickListener() {
        @Override
        public void onItemClick(View view, int index) {
            Listing selected = categories.get(index);
            if (!selected.getVisible()) {
                double extra = 0.0;
                for (Listing spec : categories) {
                    spec.setVisible(false);
                    if (selected == spec) {
                        // preselect the default options of the chosen spec
                        for (Quote option : spec.getFilters()) {
                            if (option.getVolume() == 1) {
                                option.setClosed(true);
                                // The prices of the preselected default options are added together
                                // so that the title can show the spec price plus these extras.
                                extra += option.getBid();
                            }
                        }
                        continue;
                    }
                    for (Quote option : spec.getFilters()) {
                        option.setClosed(false);
                    }
                }
                selected.setVisible(true);
                currentDishes.clear();
                currentDishes.addAll(selected.getFilters());
                // The option list is hidden when the chosen spec has no options.
                if (currentDishes.isEmpty()) {
                    dishListLayout.setVisibility(View.GONE);
                } else {
                    dishListLayout.setVisibility(View.VISIBLE);
                }
                try {
                    // If this call throws, the handler calls a on the recycler view with the
                    // adapter's a() minus one.
                    categoryAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    categoryList.scrollToPosition(categoryAdapter.getItemCount() - 1);
                }
                dishListAdapter.notifyDataSetChanged();
                // For example, a spec at 10.0 with default options at 2.0 and 3.0 shows
                // "name(15.0)". When the total is zero or less, only the name is shown.
                double total = selected.getRating() + extra;
                if (total > 0.0) {
                    nameText.setText(currentGroup.getTitle() + "(" + total + ")");
                } else {
                    nameText.setText(currentGroup.getTitle());
                }
            }
        }
    };

    /**
     * Handles clicks inside the item popup.
     */
    DebouncedClickListener clickListener2 = new DebouncedClickListener(300L) {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.verify:
                    // Type 100 groups are rebuilt from the selected item's own fields instead of
                    // from the visible categories.
                    if (currentGroup.getQuantity() == 100) {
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
                                for (ComboItem child : currentGroup.getReference()) {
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
    public void onPopupItemClick(String result) {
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

    private void mergeDuplicateItems(int level, List<Item> orderItems2) {
        if (orderItems2 != null) {
            // Merging runs only when the combined-dishes setting is "1" and the level is 0, 100 or 101;
            // a null list is left untouched.
            if (appConfig.getSettings().getValue().equals("1") && (level == 0 || level == 100 || level == 101)) {
                List<Item> doomed = new ArrayList();
                for (Item selfData : orderItems2) {
                    for (Item data : orderItems2) {
                        // Pairs qualify for merging only when both are level 10 or 20, are
                        // distinct objects, and share height, name and caption; an item already
                        // marked for removal is never used as the survivor, though it can still
                        // absorb into another survivor in this pass.
                        if (!(doomed.contains(selfData) || !(selfData.getLevel() == 10 || selfData.getLevel() == 20) || !(data.getLevel() == 10 || data.getLevel() == 20) || selfData == data || selfData.getHeight() != data.getHeight() || !selfData.getName().equals(data.getName()) || !selfData.getCaption().equals(data.getCaption()))) {
                            boolean test = false;
                            // Tags, quantity and detail must also match exactly; any difference
                            // keeps the two lines separate.
                            if (selfData.getTags().equals(data.getTags()) && selfData.getQuantity() == data.getQuantity() && selfData.getDetail().equals(data.getDetail())) {
                                test = true;
                            }
                            // For the all-zeros name, print names must also agree when both are
                            // present; if either is null the earlier match stands.
                            if (test && selfData.getName().equals("0000000000000000")) {
                                String crs1 = selfData.getPrintName();
                                String crs2 = data.getPrintName();
                                Log.i("gavinfu", "temp food 3 data1 = " + crs1 + ", data2 = " + crs2);
                                if (!(crs1 == null || crs2 == null)) {
                                    test = crs1.equals(crs2);
                                }
                            }
                            if (test) {
                                // The survivor accumulates the other's scale, for example 2 plus 1
                                // gives 3, and its children are set to the same new total so they
                                // stay in step with their parent.
                                selfData.setScale(selfData.getScale() + data.getScale());
                                for (Item orderItem : selfData.getChildren()) {
                                    orderItem.setScale(selfData.getScale());
                                }
                                doomed.add(data);
                            }
                        }
                    }
                }
                // Removal is deferred until both loops finish so the lists being iterated are not
                // modified mid-iteration.
                orderItems2.removeAll(doomed);
            }
        }
    }

    private void updateTotal() {
        // The total is recomputed from scratch on every call, so calls can repeat without
        // drifting.
        this.discount = 0.0d;
        int quantity = this.orderItems.size();
        for (Item orderItem : this.orderItems) {
            // Checked items are left out of the sum, while the count shown still includes every
            // item in the list.
            if (!orderItem.isChecked()) {
                // Each line adds height times scale; for example 12.5 with scale 2 adds 25.00.
                this.discount += NumberHelper.multiply2(orderItem.getHeight(), orderItem.getScale());
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("共").append(quantity).append("项").append("  总计").append(NumberHelper.formatTwoDecimals(this.discount));
        this.totalText.setText(sb.toString());
    }

    private void prepareItemOptions(final Item cartItem){
        // Tags are rebuilt from the level-42 children on every call, so stale tags from an earlier
        // edit never survive.
        cartItem.getTags().clear();
        int level=cartItem.getLevel();

        if(level == 20 || level ==10){

            for (Item child : cartItem.getChildren()) {
                if (child.getLevel() == 42) {
                    cartItem.getTags().add(child.getCaption());
                }
            }
            // The all-zeros name takes a separate path: a spec popup is built from the item's own
            // length and caption instead of a catalog lookup.
            if (cartItem.getName().equals("0000000000000000")) {
                Listing product = new Listing();
                product.setRating(cartItem.getLength());
                Bundle2 combos = new Bundle2();
                combos.setQuantity(100);
                combos.setTitle(cartItem.getCaption());
                showSpecPopup(combos, product, cartItem, idSeed);
            } else {
                String productComboName = "";

                // Every listing is hidden first; only the copy that matches this item is made
                // visible again further down.
                for (Listing data: categoryItems) {
                    data.setVisible(false);
                    if (data.getName2().equals(cartItem.getName())) {
                        productComboName = data.getSummary();
                    }
                }
                // Copies are taken so that selecting filters in the popup does not change the
                // shared categoryItems entries.
                List<Listing> listings = new ArrayList();
                for (Listing data : categoryItems) {
                    if (data.getSummary().equals(productComboName)) {
                        listings.add(data.copy());
                    }
                }
                categories.clear();
                categories.addAll(listings);
                for (Listing product : categories) {
                    if (product.getName2().equals(cartItem.getName())) {
                        product.setVisible(true);
                        for (Filter copy : cartItems) {
                            if (copy.getLabel().equals(cartItem.getExtra())) {
                                for (Listable listitem : copy.getOptions()) {
                                    if (listitem.getLimit() == 20 || listitem.getLimit() == 10){
                                        // A bundle matches when the caption begins with its name
                                        // followed by "/"; a name that only shares a prefix does
                                        // not match.
                                        if (cartItem.getCaption().startsWith(listitem.getTitle() + "/")) {

                                            List<String> tags = cartItem.getTags();
                                            List<Quote> filters = product.getFilters();
                                            // All filters are cleared before the current tags are
                                            // marked, so the selections match this item's tags
                                            // exactly.
                                            for (Quote filter : filters) {
                                                filter.setClosed(false);
                                            }
                                            for (Quote filter : filters) {
                                                for (String tag : tags) {
                                                    if (filter.getSource().equals(tag)) {
                                                        filter.setClosed(true);
                                                    }
                                                }
                                            }
                                            showSpecPopup((Bundle2) listitem, product, cartItem, idSeed);
                                        }

                                    }


                                }
                            }
                        }
                    }
                }
            }

        }else if(level == 30){
            for(Filter copy: cartItems){
                if(copy.getLabel().equals(cartItem.getExtra())){
                    if(copy.getMode()==30){
                        for(Listable product: copy.getOptions()){
                            if (cartItem.getName().equals(product.getCode())) {

                                BundleEditDialog dialog = new BundleEditDialog( this, cartItem, product, ((Product) product).getVariants(), categoryItems);
                                dialog.setListener(new BundleEditDialog.BundleEditListener() {

                                    @Override
                                    public void onBundleEdited() {
                                        refreshItemList();
                                        updateTotal();
                                    }

                                    @Override
                                    public void onOrderChanged(Listable product) {
                                        // selectedIndex must still point at the edited level-30
                                        // entry when this callback runs; the entry is swapped for
                                        // the refreshed one with the same key.
                                        orderItems.get(selectedIndex).getChildren().clear();
                                        String taskId = orderItems.get(selectedIndex).getKey();
                                        List<GoodsItem> allOrderItems = ((Product) product).getExtras();
                                        for (GoodsItem orderItem2 : allOrderItems) {
                                            if (orderItem2.getLevel() == 30 && orderItem2.getKey().equals(taskId)) {
                                                orderItems.remove(selectedIndex);
                                                orderItems.add(selectedIndex, orderItem2);
                                            }
                                        }
                                        // The tree is rebuilt in two passes: level-41 children
                                        // owned by the entry first, then the level-42 nodes owned
                                        // by each of them.
                                        List<Item> plamTasks = new ArrayList();
                                        for (GoodsItem orderItem3 : allOrderItems) {
                                            if (orderItem3.getLevel() == 41 && orderItem3.getOwner().equals(taskId)) {
                                                orderItem3.getChildren().clear();
                                                plamTasks.add(orderItem3);
                                            }
                                        }
                                        for (GoodsItem orderItem4 : allOrderItems) {
                                            for (Item task : plamTasks) {
                                                if (orderItem4.getLevel() == 42 && orderItem4.getOwner().equals(task.getKey())) {
                                                    task.getChildren().add(orderItem4);
                                                }
                                            }
                                        }
                                        orderItems.get(selectedIndex).getChildren().addAll(plamTasks);
                                        refreshItemList();
                                        updateTotal();
                                    }

                                    @Override
                                    public void onBundleRemoved(Item cartItem) {
                                        // This does the same cleanup as onDeleteItem but removes
                                        // by object identity instead of by index.
                                        List<Listable> listitems = new ArrayList();
                                        for (Filter itemGroup : cartItems) {
                                            listitems.addAll(itemGroup.getOptions());
                                        }
                                        for (Listable listitem : listitems) {
                                            if (listitem.getLimit() == 30) {
                                                Product combo = (Product) listitem;
                                                List<GoodsItem> flattenItems = combo.getExtras();
                                                List<GoodsItem> planNodes = new ArrayList();
                                                List<GoodsItem> remainItems = new ArrayList();
                                                for (GoodsItem goodsItem : flattenItems) {
                                                    if (goodsItem.getKey().equals(cartItem.getKey())) {
                                                        remainItems.add(goodsItem);
                                                        // Each matching entry lowers the combo's discount
                                                        // counter by one, which keeps the count equal to the
                                                        // entries left.
                                                        combo.setDiscount(combo.getDiscount() - 1.0d);
                                                    } else if (goodsItem.getOwner().equals(cartItem.getKey())) {
                                                        planNodes.add(goodsItem);
                                                        remainItems.add(goodsItem);
                                                    }
                                                }
                                                // Grandchildren are collected in a second pass
                                                // because their owners are known only after the
                                                // first pass has found planNodes.
                                                for (GoodsItem goodsItem2 : flattenItems) {
                                                    for (GoodsItem planNode : planNodes) {
                                                        if (goodsItem2.getOwner().equals(planNode.getKey())) {
                                                            remainItems.add(goodsItem2);
                                                        }
                                                    }
                                                }
                                                // All collected nodes are removed in one call after
                                                // iteration so the list is never modified while
                                                // being looped over.
                                                flattenItems.removeAll(remainItems);
                                            } else {
                                                Bundle2 combo2 = (Bundle2) listitem;
                                                List<ComboItem> combos = combo2.getReference();
                                                List<ComboItem> removeCombos = new ArrayList();
                                                for (ComboItem combo : combos) {
                                                    if (combo.getKey().equals(cartItem.getKey())) {
                                                        removeCombos.add(combo);
                                                        combo2.setDiscount(combo2.getDiscount() - 1.0d);
                                                    }
                                                }
                                                combos.removeAll(removeCombos);
                                            }
                                        }
                                        orderItems.remove(cartItem);
                                        refreshItemList();
                                        updateTotal();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onDeleteItem(final int cartItemIndex) {
        // The index must be valid for orderItems; an index out of range throws before any catalog
        // state changes.
        final Item cartItem = (Item) this.orderItems.get(cartItemIndex);


                List<Listable> listitems = new ArrayList();
                for (Filter itemGroup : this.cartItems) {
                    listitems.addAll(itemGroup.getOptions());
                }
                // Every listable across all groups is scrubbed, because the item's key may appear
                // in any combo or bundle.
                for (Listable listitem : listitems) {
                    List<GoodsItem> flattenItems;
                    if (listitem.getLimit() == 30) {
                        Product combo = (Product) listitem;
                        flattenItems = combo.getExtras();
                        List<GoodsItem> planNodes = new ArrayList();
                        List<GoodsItem> remainItems = new ArrayList();
                        for (GoodsItem goodsItem : flattenItems) {
                            if (goodsItem.getKey().equals(cartItem.getKey())) {
                                remainItems.add(goodsItem);
                                combo.setDiscount(combo.getDiscount() - 1.0d);
                            } else if (goodsItem.getOwner().equals(cartItem.getKey())) {
                                planNodes.add(goodsItem);
                                remainItems.add(goodsItem);
                            }
                        }
                        for (GoodsItem goodsItem2 : flattenItems) {
                            for (GoodsItem planNode : planNodes) {
                                if (goodsItem2.getOwner().equals(planNode.getKey())) {
                                    remainItems.add(goodsItem2);
                                }
                            }
                        }
                        flattenItems.removeAll(remainItems);
                    } else {
                        Bundle2 combo2 = (Bundle2) listitem;
                        List<ComboItem> combos = combo2.getReference();
                        List<ComboItem> removeCombos = new ArrayList();
                        for (ComboItem combo : combos) {
                            if (combo.getKey().equals(cartItem.getKey())) {
                                removeCombos.add(combo);
                                combo2.setDiscount(combo2.getDiscount() - 1.0d);
                            }
                        }
                        combos.removeAll(removeCombos);
                    }
                }
                // The row is removed only after the catalog structures are cleaned, so nothing
                // refers to the item once it is gone.
                this.orderItems.remove(cartItemIndex);
                refreshItemList();
                updateTotal();

    }

    @Override
    public void onReturnItem(final Item cartItem) {

        double total = 0.0;
        for (Item orderItem : orderItems) {
            // Scales of rows whose parent key is this item's key are folded into it, so the return
            // screen sees the combined quantity.
            if (cartItem != orderItem && cartItem.getKey().equals(orderItem.getRemark())) {
                total += orderItem.getScale();
            }
        }
        // This changes the passed item's scale in place before it is sent to the return screen.
        cartItem.setScale(cartItem.getScale() + total);
        Intent intent = new Intent(this, ReturnItemActivity.class);
        Bundle bundle=new Bundle();
        // The item is passed as Serializable, so the return screen receives a copy and changes
        // there do not reach this instance.
        bundle.putSerializable("orderItemSupport", (Serializable) cartItem);
        bundle. putSerializable("reasons", (Serializable) AppState.getInstance().getReturnReasons());
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    private void quickReturnItem(final Item cartItem) {
        logger.appendLine("-------------------------");
        logger.appendLine("quick return food");
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.returning));
        progressDialog.show();
        executor.execute(new Runnable() {

            @Override
            public void run() {

                Message msg = handler.obtainMessage();

                try {
                    // If the order sequence check fails, msg.what is set to 2021 and nothing is
                    // written to the database.
                    if (!OrderChecker.isOrderSequenceValid(order)) {
                        msg.what = 2021;
                    } else {

                        msg.what = 14005;
                        boolean saved = false;
                        List<Item> list = new ArrayList();
                        list.add(cartItem);
                        // Requests are built while scales are still positive, and the scales are
                        // negated only afterwards, so the requests and the local items hold
                        // opposite signs.
                        List<DbOperation> opers = OrderSync.buildOrderRequests(order, shopId, list, staff, businessDayStart, categoryItems, logger);
                        for (Item item : list) {
                            item.setScale(-item.getScale());
                        }
                        // An empty request list leaves saved false, and that is then reported as
                        // failure with code 2015.
                        if (!opers.isEmpty()) {
                            saved = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), opers);

                            if (saved) {


                                OrderChecker.fillOrderSource(order);
                                // A change notice goes out only when the order contains a type-12
                                // item, and only after a successful write.
                                if (OrderChecker.hasTypeTwelveItem(order)) {
                                    NotifyUtil.notifyOrderSessionChange(order.getSubtitle(), order.getChapters(), null, order.getSummary(), order.getTitle(), shopId);
                                }

                            }
                        }
                        logger.appendLine("result = " + saved);
                        if (saved) {
                            Response2 response = AppState.getInstance().getBoardInfo();

                            // If the board info is missing, printing is skipped and only logged;
                            // the return itself still counts as successful.
                            if (response.getData() == null) {
                                logger.appendLine("return foods print MemberOper.boardInfo getData is null");
                            } else {
                                BoardInfo displayShow = MessagePackHelper.unpack(new MessagePack(), response.getData(), new SessionTemplate());

                                // A print failure is caught here so it cannot turn a saved return
                                // into a reported failure.
                                try {


                                    List<Item> items = new ArrayList();
                                    items.add(cartItem);
                                    OrderSync.printAcks(roomTable, shopId, order, displayShow.getName(), items);
                                } catch (Exception e) {
                                    logger.appendException(e);
                                }
                            }
                        } else {
                            hasError = true;
                            msg.what = 2015;
                        }
                    }
                } catch (Exception e) {
                    logger.appendException(e);
                    hasError = true;
                    msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "退菜失败");
                    msg.what = 2015;
                } finally {
                    logger.writeLog();
                    msg.sendToTarget();
                }
            }

        });
    }

    private void placeOrder() {
        logger.appendLine("doCharse");
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.place_order_ing));
        progressDialog.show();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                Message msg = handler.obtainMessage();

                try {
                    if (!OrderChecker.isOrderSequenceValid(order)) {
                        msg.what = 2021;
                    } else {
                        // Returns 2005 when submission succeeds and 2006 when it fails; an
                        // exception is reported separately as 11010.
                        if (submitAppendedItems(orderItems)) {
                            msg.what = 2005;
                        } else {
                            msg.what = 2006;
                        }
                    }
                } catch (Exception e) {
                    hasError = true;
                    // A separate logger is created here, so the exception is recorded apart from
                    // the activity's own log.
                    FileLogger fileLogger = new FileLogger("LikePhone.OrderDetailActivity.Exception");
                    fileLogger.appendLine("doCharse");
                    fileLogger.appendException(e);
                    fileLogger.writeLog();
                    msg.what = 11010;
                    msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "追单失败");
                } finally {
                    // The message is always sent, so the handler can close the loading dialog on
                    // every outcome.
                    msg.sendToTarget();
                }
            }

        });
    }

    /**
     * 记录变更增加item
     */
    private boolean submitAppendedItems(List<Item> items) {
        boolean result = false;
        int orderPayMode = appConfig.getConfirmMode();
        // 计算商品总价
        double totalPrice = 0.0;
        for (Item item : items) {
            // Each item adds height × scale to the running total, for example height 12.5 and
            // scale 2 add 25.0. The level check does not change the amount.
            totalPrice = item.getLevel() == 20 ? NumberHelper.multiply2(item.getHeight(), item.getScale()) + totalPrice
                    : NumberHelper.multiply2(item.getHeight(), item.getScale()) + totalPrice;
        }
        // 子账单ID
        String subOrderId = RandomStrings.randomString();
        GoodsBase newBookOrder = new GoodsBase();
        newBookOrder.setName(subOrderId);
        newBookOrder.setRank(shopId);
        newBookOrder.setNote(order.getSummary());
        newBookOrder.setPrice(totalPrice);
        newBookOrder.setCost(totalPrice);
        // A count of 20 marks this sub-order as appended. reopenOrderDetail later looks for
        // chapters with a count of 20.
        newBookOrder.setCount(20);
        // The creation time is whole seconds since the epoch, not milliseconds. The same value is
        // written as one_order.create_time below.
        newBookOrder.setStock((int) (System.currentTimeMillis() / 1000L));
        newBookOrder.getItems().addAll(items);
        newBookOrder.setSpec(staff);

        // 更新后的账单信息
        order.setCover(staff);
        // totalPrice already holds the new sub-order's total. This loop adds the cost of every
        // existing chapter to it. The new chapter is added only after the loop, so it is not
        // counted twice. For example, existing costs 30 and 20 plus a new total of 25 give 75.
        for (GoodsBase goods : order.getChapters()) {
            totalPrice += goods.getCost();
        }
        // 账单总计
        order.setRating(totalPrice);
        order.setPrice(totalPrice);
        // The new sub-order is attached to the in-memory order before the database write. It stays
        // attached even if the transaction fails.
        order.getChapters().add(newBookOrder);
        // database transaction
        List<DbOperation> transOpers = new ArrayList<DbOperation>();
        // Stock updates are queued first, and only in confirm mode 1. In other modes no stock rows
        // are touched.
        if (orderPayMode == 1) {
            // 更新库存
            List<GoodsBase> popGoodsList = new ArrayList<GoodsBase>();
            popGoodsList.add(newBookOrder);
            buildStockUpdates(popGoodsList, transOpers);
        }
        // This runs before the transaction executes, so it does not depend on the database result.
        onItemsSaved();
        // update orders
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(order.getSummary()).put("amount", order.getPrice())
                .put("total", order.getRating())
                .build());
        logger.appendLine("orders.id = " + order.getSummary()
                + ", orders.total = " + order.getRating());
        // insert one_order
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", subOrderId)
                .put("shop_id", shopId)
                .put("order_id", order.getSummary())
                .put("total", newBookOrder.getPrice())
                .put("receivable", newBookOrder.getCost())
                .put("order_src", 11)
                .put("order_sub_src", Build.SERIAL)
                .put("client_id", "pos+:" + Build.SERIAL)
                .put("create_time", newBookOrder.getStock())
                .put("status", orderPayMode == 1 ? 30 : 20)
                .build());
        // 记录日志
        logger.appendLine("one_order.id = " + newBookOrder.getName()
                + ", one_order.status = " + (orderPayMode == 1 ? 30 : 20)
                + ", one_order.total = " + newBookOrder.getPrice());
        // 服务员操作记录表
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                .put("id", RandomStrings.randomString())
                .put("shop_id", shopId)
                .put("type", 21)
                .put("object_id", subOrderId)
                .put("staff_id", staff.getHostname())
                .put("staff_num", staff.getModel())
                .put("staff_name", staff.getSerial())
                .put("op_time", System.currentTimeMillis() / 1000L)
                .build());
        // Confirm mode 1 records a second staff operation of type 22 for the same sub-order, next
        // to the type 21 row above.
        if (orderPayMode == 1) {
            // 服务员操作记录表
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                    .put("id", RandomStrings.randomString())
                    .put("shop_id", shopId)
                    .put("type", 22)
                    .put("object_id", subOrderId)
                    .put("staff_id", staff.getHostname())
                    .put("staff_num", staff.getModel())
                    .put("staff_name", staff.getSerial())
                    .put("op_time", System.currentTimeMillis() / 1000L)
                    .build());
        }
        // insert order_item
        for (Item item : items) {
            // groupSeq is a field, not a local. Top-level items keep numbering on from earlier
            // appends in this activity. Because it is incremented first, the first item gets the
            // previous value plus one.
            groupSeq++;
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                    .put("id", item.getKey())
                    .put("shop_id", shopId)
                    .put("one_order_id", subOrderId)
                    .put("types", item.getLevel())
                    .put("item_id", item.getName())
                    .put("item_name", item.getCaption())
                    .put("category_name", item.getExtra())
                    .put("code", item.getTitle() == null ? "" : item.getTitle())
                    .put("cost", item.getWeight())
                    .put("price", item.getLength())
                    .put("display_price", item.getHeight())
                    .put("final_price", item.getWidth())
                    .put("surcharge_price", item.getOffset())
                    .put("unit", item.getPriority())
                    .put("division_id", item.getNote() == null ? "" : item.getNote())
                    .put("counts", item.getScale())
                    .put("serve_on_call", item.getQuantity())
                    .put("remark", item.getDetail())
                    .put("data", item.getPrintName() == null ? "" : item.getPrintName())
                    .put("group_seq", groupSeq)
                    .build());
            // 记录日志
            logger.appendLine("order_item.id = " + item.getKey()
                    + "code = " + item.getTitle()
                    + ", types = " + item.getLevel()
                    + ", display_price = " + item.getHeight()
                    + ", serve_on_call = " + item.getQuantity());
            // Child sequence numbers restart for each top-level item and begin at 1.
            int groupSeq2 = 0;
            // Children reference their parent through parent_id taken from getComment(). All
            // levels share the one_order_id of this sub-order.
            for (Item targetItem : item.getChildren()) {
                groupSeq2++;
                transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                        .put("id", targetItem.getKey())
                        .put("shop_id", shopId)
                        .put("parent_id", targetItem.getComment())
                        .put("one_order_id", subOrderId)
                        .put("types", targetItem.getLevel())
                        .put("item_id", targetItem.getName())
                        .put("item_name", targetItem.getCaption())
                        .put("category_name", targetItem.getExtra())
                        .put("code", targetItem.getTitle() == null ? "" : targetItem.getTitle())
                        .put("cost", targetItem.getWeight())
                        .put("price", targetItem.getLength())
                        .put("display_price", targetItem.getHeight())
                        .put("final_price", targetItem.getWidth())
                        .put("surcharge_price", targetItem.getOffset())
                        .put("unit", targetItem.getPriority())
                        .put("counts", targetItem.getScale())
                        .put("division_id", targetItem.getNote() == null ? "" : targetItem.getNote())
                        .put("serve_on_call", targetItem.getQuantity())
                        .put("remark", targetItem.getDetail())
                        .put("group_seq", groupSeq2)
                        .build());
                // 记录日志
                logger.appendLine("affiliate order_item.id = " + targetItem.getKey()
                        + ", code = " + targetItem.getTitle()
                        + ", types = " + targetItem.getLevel()
                        + ", display_price = " + targetItem.getHeight()
                        + ", serve_on_call = " + targetItem.getQuantity());
                // childItems
                for (Item childItem : targetItem.getChildren()) {
                    // Grandchild rows are written without group_seq, division_id or data. Their
                    // code comes from the top-level item, not from the grandchild.
                    transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                            .put("id", childItem.getKey())
                            .put("shop_id", shopId)
                            .put("parent_id", childItem.getComment())
                            .put("one_order_id", subOrderId)
                            .put("types", childItem.getLevel())
                            .put("item_id", childItem.getName())
                            .put("item_name", childItem.getCaption())
                            .put("category_name", childItem.getExtra())
                            .put("code", item.getTitle() == null ? "" : item.getTitle())
                            .put("cost", childItem.getWeight())
                            .put("price", childItem.getLength())
                            .put("display_price", childItem.getHeight())
                            .put("final_price", childItem.getWidth())
                            .put("surcharge_price", childItem.getOffset())
                            .put("unit", childItem.getPriority())
                            .put("counts", childItem.getScale())
                            .put("serve_on_call", childItem.getQuantity())
                            .put("remark", childItem.getDetail())
                            .build());
                    // 记录日志
                    logger.appendLine("affiliate order_item.id = " + childItem.getKey()
                            + "code = " + childItem.getTitle()
                            + ", types = " + childItem.getLevel()
                            + ", display_price = " + childItem.getHeight()
                            + ", serve_on_call = " + childItem.getQuantity());
                }
            }
        }
        // The orders update is always queued, so the list is never empty at this point. All rows
        // are committed together through one call.
        if (!transOpers.isEmpty()) {
            result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), transOpers);
            // The cache is cleared, notifications are sent and printing happens only after the
            // transaction reports success. On failure, the in-memory order keeps the new chapter
            // and totals.
            if (result) {
                // clear cached order and order items
                clearOrderCache();
                OrderChecker.fillOrderSource(order);
                // Append notifications go out only when the order has a type-twelve item, as
                // decided by OrderChecker after it fills in the order source.
                if (OrderChecker.hasTypeTwelveItem(order)) {
                    List<GoodsBase> popGoodsList = new ArrayList<GoodsBase>();
                    popGoodsList.add(newBookOrder);
                    boolean notifyOk = NotifyUtil.notifyOrderAppend(order.getSubtitle(),popGoodsList,order.getSummary(),order.getTitle(),shopId);
                    // This reads the confirm mode again from appConfig instead of using
                    // orderPayMode. Order confirmation also requires the append notification to
                    // have succeeded.
                    if (appConfig.getConfirmMode() == 1 && notifyOk) {
                        String printers[] = {"", ""};
                        NotifyUtil.notifyConfirmOrders(order,order.getSubtitle(),newBookOrder.getName(),printers,shopId);
                    }
                }
                // print after Database Operations ok
                if (orderPayMode == 1) {
                    // Printing happens only after the database operations succeed, and only in
                    // confirm mode 1.
                    printOrder();
                }
            }
        }
        // 记录日志
        logger.appendLine("result = " + result);
        // The log is written whether or not the transaction succeeded. The last line records the
        // result.
        logger.writeLog();
        return result;
    }

    /**
     * 更新订单
     */
    private boolean submitOrderUpdate(BookDetail order, GoodsBase subOrder, List<Item> items, int orderPayMode) {
        //事务处理
        List<DbOperation> transOpers = new ArrayList<DbOperation>();
        // The single-element list is built unconditionally, but it is used only for stock updates
        // in mode 1.
        List<GoodsBase> popGoodsList = new ArrayList<GoodsBase>();
        popGoodsList.add(subOrder);
        // As in the append path, stock updates lead the transaction only in confirm mode 1.
        if (orderPayMode == 1) {
            // 更新库存
            buildStockUpdates(popGoodsList, transOpers);
        }
        // update orders
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(order.getSummary()).put("amount", order.getPrice())
                .put("total", order.getRating())
                .build());
        logger.appendLine("orders.id = " + order.getSummary()
                + ", orders.total = " + order.getRating());
        // insert one_order
        String subOrderId = subOrder.getName();
        // The one_order.order_id comes from subOrder.getNote(), so the caller must put the parent
        // order id there.
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", subOrderId)
                .put("shop_id", shopId)
                .put("order_id", subOrder.getNote())
                .put("total", subOrder.getPrice())
                .put("receivable", subOrder.getCost())
                .put("order_src", 11)
                .put("order_sub_src", Build.SERIAL)
                .put("client_id", "pos+:" + Build.SERIAL)
                .put("create_time", subOrder.getStock())
                .put("status", orderPayMode == 1 ? 30 : 20)
                .build());
        // 记录日志
        logger.appendLine("one_order.id = " + subOrder.getName()
                + ", one_order.status\uff0b = " + (orderPayMode == 1 ? 30 : 20)
                + ", one_order.total = " + subOrder.getPrice());
        // 服务员操作记录表
        transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                .put("id", RandomStrings.randomString())
                .put("shop_id", shopId)
                .put("type", 21)
                .put("object_id", subOrderId)
                .put("staff_id", staff.getHostname())
                .put("staff_num", staff.getModel())
                .put("staff_name", staff.getSerial())
                .put("op_time", System.currentTimeMillis() / 1000L)
                .build());
        if (orderPayMode == 1) {
            // 服务员操作记录表
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                    .put("id", RandomStrings.randomString())
                    .put("shop_id", shopId)
                    .put("type", 22)
                    .put("object_id", subOrderId)
                    .put("staff_id", staff.getHostname())
                    .put("staff_num", staff.getModel())
                    .put("staff_name", staff.getSerial())
                    .put("op_time", System.currentTimeMillis() / 1000L)
                    .build());
        }
        // insert order_item
        for (Item oItem : items) {
            // This increments the same groupSeq field as the append path, so both paths share one
            // sequence per activity.
            groupSeq++;
            Log.i("jdoe", "temp food 4 data = " + oItem.getPrintName());
            transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                    .put("id", oItem.getKey())
                    .put("shop_id", shopId)
                    .put("one_order_id", subOrderId)
                    .put("types", oItem.getLevel())
                    .put("item_id", oItem.getName())
                    .put("item_name", oItem.getCaption())
                    .put("category_name", oItem.getExtra())
                    .put("code", oItem.getTitle() == null ? "" : oItem.getTitle())
                    .put("cost", oItem.getWeight())
                    .put("price", oItem.getLength())
                    .put("display_price", oItem.getHeight())
                    .put("final_price", oItem.getWidth())
                    .put("surcharge_price", oItem.getOffset())
                    .put("unit", oItem.getPriority())
                    .put("division_id", oItem.getNote() == null ? "" : oItem.getNote())
                    .put("counts", oItem.getScale())
                    .put("serve_on_call", oItem.getQuantity())
                    .put("remark", oItem.getDetail())
                    .put("data", oItem.getPrintName() == null ? "" : oItem.getPrintName())
                    .put("group_seq", groupSeq)
                    .build());
            // 记录日志
            logger.appendLine("order_item.id = " + oItem.getKey()
                    + "code = " + oItem.getTitle()
                    + ", types = " + oItem.getLevel()
                    + ", display_price = " + oItem.getHeight());
            // Here child sequence numbers start at 0, because the increment comes after each
            // insert.
            int groupSeq2 = 0;
            for (Item childItem : oItem.getChildren()) {
                transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                        .put("id", childItem.getKey())
                        .put("shop_id", shopId)
                        .put("code", childItem.getTitle() == null ? "" : childItem.getTitle())
                        .put("parent_id", childItem.getComment())
                        .put("one_order_id", subOrderId)
                        .put("types", childItem.getLevel())
                        .put("item_id", childItem.getName())
                        .put("item_name", childItem.getCaption())
                        .put("category_name", childItem.getExtra())
                        .put("code", childItem.getTitle() == null ? "" : childItem.getTitle())
                        .put("cost", childItem.getWeight())
                        .put("price", childItem.getLength())
                        .put("display_price", childItem.getHeight())
                        .put("final_price", childItem.getWidth())
                        .put("surcharge_price", childItem.getOffset())
                        .put("unit", childItem.getPriority())
                        .put("division_id", childItem.getNote() == null ? "" : childItem.getNote())
                        .put("counts", childItem.getScale())
                        .put("serve_on_call", childItem.getQuantity())
                        .put("remark", childItem.getDetail())
                        .put("group_seq", groupSeq2)
                        .build());
                groupSeq2++;
                // 记录日志
                logger.appendLine("affiliate order_item.id = " + childItem.getKey()
                        + "code = " + childItem.getTitle()
                        + ", types = " + childItem.getLevel()
                        + ", display_price = " + childItem.getHeight()
                        + ", serve_on_call = " + childItem.getQuantity());
                // childItems
                for (Item childItem2 : childItem.getChildren()) {
                    // Grandchildren again carry no group_seq. Their code is taken from the
                    // top-level item oItem.
                    transOpers.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                            .put("id", childItem2.getKey())
                            .put("shop_id", shopId)
                            .put("parent_id", childItem2.getComment())
                            .put("one_order_id", subOrderId)
                            .put("types", childItem2.getLevel())
                            .put("item_id", childItem2.getName())
                            .put("item_name", childItem2.getCaption())
                            .put("category_name", childItem2.getExtra())
                            .put("code", oItem.getTitle() == null ? "" : oItem.getTitle())
                            .put("cost", childItem2.getWeight())
                            .put("price", childItem2.getLength())
                            .put("display_price", childItem2.getHeight())
                            .put("final_price", childItem2.getWidth())
                            .put("surcharge_price", childItem2.getOffset())
                            .put("unit", childItem2.getPriority())
                            .put("counts", childItem2.getScale())
                            .put("serve_on_call", childItem2.getQuantity())
                            .put("remark", childItem2.getDetail())
                            .build());
                    // 记录日志
                    logger.appendLine("affiliate order_item.id = " + childItem2.getKey()
                            + "code = " + childItem2.getTitle()
                            + ", types = " + childItem2.getLevel()
                            + ", display_price = " + childItem2.getHeight()
                            + ", serve_on_call = " + childItem2.getQuantity());
                }
            }
        }
        // False is returned both when the transaction fails and when it does not run. Unlike the
        // append path, this method never prints.
        boolean updateOk = false;
        if (!transOpers.isEmpty()) {
            updateOk = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(),transOpers);
            if (updateOk) {
                // clear cached order and order items
                clearOrderCache();
                // After the write, notifications use the field this.order, not the order
                // parameter.
                OrderChecker.fillOrderSource(this.order);
                if (OrderChecker.hasTypeTwelveItem(this.order)) {
                    List<GoodsBase> goodsList = new ArrayList<GoodsBase>();
                    goodsList.add(subOrder);
                    boolean notifyOk = NotifyUtil.notifyOrderAppend(this.order.getSubtitle(),goodsList,this.order.getSummary(),this.order.getTitle(),shopId);
                    if (appConfig.getConfirmMode() == 1 && notifyOk) {
                        String printers[] = {"", ""};
                        NotifyUtil.notifyConfirmOrders(this.order,this.order.getSubtitle(),subOrder.getName(),printers,shopId);
                    }
                }
            }
        }
        return updateOk;
    }

    /**
     * The cache is keyed by the order summary. Both maps lose that key whether or not an entry was
     * present.
     */
    private void clearOrderCache(){
        String subOrderId = order.getSummary();
        String ordernum = order.getNote();
        AppState state = AppState.getInstance();
        Map<String,BookDetail> orderMap = state.getOrderCache();
        Map<String,List<Item>> goodsMap = state.getOrderItemCache();
        BookDetail orderCache = orderMap.get(subOrderId);
        List<Item> goodsList = goodsMap.get(subOrderId);
        // The cached items are written to a separate log file only when both the order and a
        // non-empty item list are cached, so the contents can be traced before removal.
        if ((orderCache != null) && (goodsList != null && !goodsList.isEmpty())) {
            FileLogger fileLog = new FileLogger("LikePhone.OrderDetailActivity.ClearCacheFoods");
            fileLog.appendLine("orderCache order.id = " + subOrderId + ", order.order_num = " + ordernum);
            for (Item food : goodsList) {
                fileLog.appendLine("OrderItemSupport: id = " + food.getKey()
                        + "types = " + food.getLevel()
                        + ", item_id = " + food.getName()
                        + ", item_name = " + food.getCaption()
                        + ", parent_id = " + food.getComment()
                        + ", serveOnCall = " + food.getQuantity()
                        + ", remark = " + food.getDetail()
                        + ", counts = " + food.getScale()
                        + ", displayPrice = " + food.getHeight());
            }
            fileLog.writeLog();
        }
        // clear caches
        state.getOrderCache().remove(subOrderId);
        state.getOrderItemCache().remove(subOrderId);
    }
    
    /**
     * Reopens OrderDetailActivity as a new order with the items of the sub order of count 20.
     */
    private void reopenOrderDetail() {
        List<Item> targetOrderItems = new ArrayList<Item>();
        String targetOrderId = "";
        // If several chapters have a count of 20, the last one wins. If none does, the id stays ""
        // and only items whose memo is "" are selected.
        for (GoodsBase goods : order.getChapters()) {
            targetOrderId = goods.getCount() == 20 ? goods.getName() : targetOrderId;
        }
        for (Item orderItem : orderItems) {
            // For combo items, the tags are replaced with the captions of children at level 42.
            // Other children are ignored.
            if (orderItem instanceof ComboItem) {
                List<String> tags = new ArrayList<String>();
                for (Item item : orderItem.getChildren()) {
                    if (item.getLevel() == 42) {
                        tags.add(item.getCaption());
                    }
                }
                orderItem.setTags(tags);
            }
        }
        for (Item orderItem : orderItems) {
            // Every item must have a non-null memo, because equals is called on it.
            if (orderItem.getMemo().equals(targetOrderId)) {
                targetOrderItems.add(orderItem);
            }
        }
        cacheOrderItems(targetOrderItems);
        Intent intent = new Intent(this,OrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("status", 100);
        bundle.putInt("shop_id", shopId);
        bundle.putString("staff_num", staff.getModel());
        bundle.putString("roomtable_id", roomTable.getLabel());
        intent.putExtra("roomtable",roomTable);
        intent.putExtra("originalOrderItems", (Serializable)targetOrderItems);
        intent.putExtras(bundle);
        startActivityForResult(intent, 100);
    }

    /**
     * Caches the given order items under the current order id.
     * 
     * @param appendedItem
     *            items to be cached
     */
    private void cacheOrderItems(List<Item> appendedItem) {
        // This replaces any list already cached under the same order summary.
        AppState.getInstance().getGroupedItems().put(order.getSummary(), appendedItem);
    }

    private void callUp(){
        String callType = "doCallUp";
        saveOrderItems(callType);
    }

    /**
     * Detaches every current order item from the cart options, then empties the list. Each
     * option's discount drops by 1.0 for each entry it loses, so an option linked twice to the
     * same key loses 2.0.
     */
    private void cancelPendingItems() {
        List<Listable> options = new ArrayList<Listable>();

        // Options from all groups are flattened first so that each order item is checked against
        // every option once.
        for (Filter group : cartItems) {
            options.addAll(group.getOptions());
        }


        for (Item item : orderItems) {
            for (Listable option : options) {
                // Only limit 30 is treated as a Product. Every other limit is cast to Bundle2, so
                // an option of any third kind would fail the cast here.
                if (option.getLimit() == 30) {
                    Product product = (Product) option;
                    List<GoodsItem> extras = product.getExtras();
                    // Matches are collected first and removed after the loop, because removing
                    // from the list while iterating over it would throw
                    // ConcurrentModificationException.
                    List<GoodsItem> tmpExtras = new ArrayList<GoodsItem>();
                    for (GoodsItem extra : extras) {

                        if (extra.getKey().equals(item.getKey())) {
                            tmpExtras.add(extra);
                            product.setDiscount(product.getDiscount() - 1.0);
                        }
                    }
                    extras.removeAll(tmpExtras);
                } else {
                    Bundle2 bundle = (Bundle2) option;
                    List<ComboItem> reference = bundle.getReference();
                    List<ComboItem> tmpRef = new ArrayList<ComboItem>();
                    for (ComboItem ref : reference) {
                        if (ref.getKey().equals(item.getKey())) {
                            tmpRef.add(ref);
                            bundle.setDiscount(bundle.getDiscount() - 1.0);
                        }
                    }
                    reference.removeAll(tmpRef);
                }
            }
        }
        // Clearing happens after the unlinking loop because that loop reads the items' keys.
        orderItems.clear();
        refreshItemList();
        updateTotal();
    }

    private void openRemarkPage() {
        Intent page = new Intent(this, RemarkActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("reasons", (Serializable) menuItems);
        page.putExtras(args);
        startActivityForResult(page, 0);
    }

    private void addSeparatorItem() {
        // A separator (level 1) is added only when the list is not empty and its last row is not
        // already a separator, so two separators never sit next to each other.
        if (!orderItems.isEmpty()&&orderItems.get(orderItems.size() - 1).getLevel()!=1) {
            EmptyItem emptyItem = new EmptyItem();
            // It is written as an order_item row of its own, so it needs an id; the screen's
            // later passes over the lines compare every line's name.
            emptyItem.setKey(RandomStrings.randomString());
            emptyItem.setName("");
            emptyItem.setLevel(1);
            orderItems.add(emptyItem);
            refreshItemList();
        }
    }
    /**
     *挂单
     */
    private void hangOrder() {
        saveOrderItems("doHangAndPlaceOrder");
    }


    /*
    * 设置并台信息
    * */
    private void openMergeRoomInfos() {

        Intent intent = new Intent(OrderDetailActivity.this,
                SectionCheTaiActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mergeroominfos",(Serializable) mergeRoomList);
        intent.putExtras(bundle);
        startActivityForResult(intent, 80);
    }

    private void openTemporaryDish() {
        Intent page = new Intent(OrderDetailActivity.this,
                TemporaryDishActivity.class);
        page.putExtra("shop_id", shopId);
        startActivityForResult(page, 0);
    }


    /*
     * 下单操作
     */
    private void placeOrder2() {
        // Places the current items as a new chapter of the order on a background thread. The
        // result reaches the handler as 2003 (done), 2004 (not done), 2021 (invalid sequence) or
        // 11010 (exception).
        logger.appendLine("do place");
        progressDialog = new LoadingDialog(OrderDetailActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.placeing));
        progressDialog.show();


        executor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        // This is the chapter's status when it was not printed. It is overwritten
                        // with 30 when batchId is 1.
                        int currentStatus = 20;

                        Message msg = handler.obtainMessage();
                        try {
                            // Returning here still runs the finally block, so the handler always
                            // gets exactly one message, here with 2021.
                            if (!OrderChecker.isOrderSequenceValid(order)) {
                                msg.what = 2021;
                                return;
                            }

                            int batchId = appConfig.getConfirmMode();
                            // When editing is not allowed, batchId is forced to 1. Only batch 1 is
                            // printed right after a successful submit.
                            if (!allowEdit) {
                                batchId = 1;
                            }

                            order.setRating(discount);
                            order.setPrice(discount);
                            GoodsBase goods = new GoodsBase();
                            goods.setName(RandomStrings.randomString());
                            goods.setPrice(discount);
                            goods.setNote(order.getSummary());
                            goods.setCount(20);
                            goods.setCost(discount);
                            // Stored as whole epoch seconds, for example 1700000000123 ms becomes
                            // 1700000000.
                            goods.setStock((int) (System.currentTimeMillis() / 1000L));
                            goods.setSpec(staff);
                            order.setCover(staff);
                            goods.getItems().addAll(orderItems);
                            order.getChapters().add(goods);

                            // Runs before the database submit, so it has already run even when the
                            // submit fails.
                            onItemsSaved();
                            boolean done = submitOrderUpdate(order, goods, orderItems, batchId);
                            if (batchId == 1 && done) {
                                printOrder();
                            }
                            // Set after the submit, so this status only affects the in-memory
                            // chapter and the log line below.
                            goods.setCount(batchId == 1 ? 30 : currentStatus);
                            logger.appendLine("order.total = " + order.getRating());
                            logger.appendLine("one_order.id = " + goods.getName() + ", one_order.status = " + goods.getCount() + ", one_order.total = " + goods.getPrice());
                            logger.appendLine("do place result = " + done);
                            if (done) {
                                msg.what = 2003;
                            } else {
                                msg.what = 2004;
                            }

                        } catch (Exception e) {
                            // The finally block still sends 11010 with the text, and writes the
                            // log.
                            hasError = true;
                            msg.what = 11010;
                            msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "下单失败");
                            return;
                        } finally {
                            msg.sendToTarget();
                            logger.writeLog();
                        }
                    }
                }
        );
    }


    /**
     * 打开退菜页面
     */
    private void openReturnFood() {

        // autoRefresh acts as a permission flag. Without it, only a toast is shown.
        if (!autoRefresh) {
            ToastHelper.showToast(R.string.staff_no_power, this, getClass().getCanonicalName());
            return;
        }
        List<GoodsBase> chapters = order.getChapters();
        List<String> oneOrderIds = new ArrayList<String>();
        for (GoodsBase goodsBase : chapters) {
            // Chapters with status 90 are left out, and so are their items, which are matched
            // through the memo.
            if (goodsBase.getCount() != 90) {
                oneOrderIds.add(goodsBase.getName());
            }
        }
        List<Item> mOrderItems=new ArrayList<Item>();

        for (Item item:orderItems) {
            if (oneOrderIds.contains(item.getMemo())) {
                // Levels 20 and 10 are copied as ComboItem and level 30 as GoodsItem. Any other
                // level is dropped. Copies are used so that changing scales below leaves
                // orderItems untouched.
                if (item.getLevel()==20||item.getLevel()==10) mOrderItems.add(new ComboItem().copyOf(item));
                else if (item.getLevel()==30) mOrderItems.add(new GoodsItem().copyOf(item));
            }
        }

        List<Item> tmpOrderItems=new ArrayList<Item>();
        // Adds up the scales of items that carry a remark, keyed by that remark. Such rows refer
        // to an earlier item by key, for example returns of -1 and -2 against key K give K → -3.
        Map<String,Double> scaleMap=new HashMap<String, Double>();
        for (Item item:mOrderItems) {
            if (!item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getRemark())) scaleMap.put(item.getRemark(),item.getScale()+scaleMap.get(item.getRemark()));
                else scaleMap.put(item.getRemark(),item.getScale());
            }
        }

        for (Item item:mOrderItems) {
            if (item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getKey())) {
                    // The remark total is netted into the item it points at. Scale 3 with K → -3
                    // gives 0 and the item is skipped. Scale 3 with -1 gives 2 and the item is
                    // passed on. Rows that carry a remark are never passed on themselves.
                    if (scaleMap.get(item.getKey())+item.getScale() ==0.0) continue;
                    item.setScale(item.getScale()+scaleMap.get(item.getKey()));
                    tmpOrderItems.add(item);
                }
                else tmpOrderItems.add(item);
            }
        }
        Intent page = new Intent(OrderDetailActivity.this, ReturnFoodActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("orders", order);
        args.putSerializable("staff", staff);
        args.putSerializable("shopId", shopId);
        args.putSerializable("orderItemSupports", (Serializable) tmpOrderItems);
        args.putSerializable("roomTable", roomTable);
        page.putExtras(args);
        startActivityForResult(page, 0);

    }

    /**逐菜操作
     */
    private void openPushOrHangFood() {

        // Builds the list for the push or hold screen. It uses all items, with no chapter filter,
        // converted the same way as for returns.
        List<Item> mOrderItems=new ArrayList<Item>();

        for (Item item:orderItems) {
            if (item.getLevel()==20||item.getLevel()==10) mOrderItems.add(new ComboItem().copyOf(item));
            else if (item.getLevel()==30) mOrderItems.add(new GoodsItem().copyOf(item));
        }

        List<Item> tmpOrderItems=new ArrayList<Item>();
        Map<String,Double> scaleMap=new HashMap<String, Double>();
        for (Item item:mOrderItems) {
            if (!item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getRemark())) scaleMap.put(item.getRemark(),item.getScale()+scaleMap.get(item.getRemark()));
                else scaleMap.put(item.getRemark(),item.getScale());
            }
        }

        for (Item item:mOrderItems) {
            // Only items with quantity 0 and no remark are considered. Their scale is netted
            // against remark rows the same way as in openReturnFood.
            if (item.getQuantity()==0&&item.getRemark().isEmpty()) {
                if (scaleMap.containsKey(item.getKey()))  {
                    if (scaleMap.get(item.getKey())+item.getScale() ==0.0) continue;
                    item.setScale(item.getScale()+scaleMap.get(item.getKey()));
                    tmpOrderItems.add(item);
                }
                else {
                    // A level-30 item with no remark rows contributes only its children that have
                    // quantity 0, not itself.
                    if (item.getLevel()==30) {
                        for (Item item2:item.getChildren() ) {
                            if (item2.getQuantity()==0) tmpOrderItems.add(item2);
                        }
                    }
                    else tmpOrderItems.add(item);
                }
            }
        }
        List<Item> tmpOrderItems2=new ArrayList<Item>();
        // Every level-30 entry left is replaced by all of its children, so the screen receives no
        // level-30 rows.
        for (Item item:tmpOrderItems) {
            if (item.getLevel()==30) {
                tmpOrderItems2.addAll(item.getChildren());
            }
            else tmpOrderItems2.add(item);
        }
        Intent page = new Intent(OrderDetailActivity.this, PushorHangFoodActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("orderItemSupports", (Serializable) tmpOrderItems2);
        args.putSerializable("shopId", shopId);
        args.putSerializable("roomTable", roomTable);
        args.putSerializable("type",34);
        args.putSerializable("mOrders", order);
        args.putSerializable("title", getResources().getString(R.string.dun_food));
        args.putSerializable("staff", staff);
        page.putExtras(args);
        startActivity(page);
    }


    private void openMergeRoom() {

        // The popup is dismissed only while the activity is alive, so dismiss is not called on a
        // window whose activity has gone away.
        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        Intent page = new Intent(this, MergeRoomActivity.class);
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putInt("shop_id", shopId);
        args.putSerializable("roomtable", roomTable);
        page.putExtras(args);
        // Request code 40. openMergeRoomChoice uses 20 and the merged-table info screen uses 80,
        // so results can be told apart.
        startActivityForResult(page, 40);
    }

    private void openMergeRoomChoice(int type) {

        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        Intent page = new Intent(this, MergeRoomActivity.class);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        args.putInt("shop_id", shopId);
        args.putSerializable("roomtable", roomTable);
        args.putInt("key_choice_mode", type);
        page.putExtras(args);
        startActivityForResult(page, 20);
    }

    private void openTable() {
        // The member info is preferred when present, and the table info is used otherwise.
        Order room = memberInfo == null ? roomTable : memberInfo;
        if (moreMenuPopup != null && moreMenuPopup.isShowing() && isActivityAlive()) {
            moreMenuPopup.dismiss();
        }
        Intent page = new Intent(this, OpenTableActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("roomTable", room);
        args.putSerializable("staff", staff);
        args.putInt("shopId", shopId);
        args.putBoolean("partTable", true);
        page.putExtras(args);
        startActivityForResult(page, 0);
    }

    private void clearItemDetails() {
        for (Filter group : cartItems) {
            for (Listable option : group.getOptions()) {
                // Every option's discount is reset. Extras are cleared only for limit 30 and
                // references only for limit 20.
                option.setDiscount(0.0);
                if (option.getLimit() == 30) {
                    Product product = (Product) option;
                    product.getExtras().clear();
                } else if (option.getLimit() == 20) {
                    Bundle2 bundle = (Bundle2) option;
                    bundle.getReference().clear();
                }
            }
        }
    }
    /**
     * 确认订单
     */
    private void confirmOrder() {
        progressDialog = new LoadingDialog(OrderDetailActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.confirming));
        progressDialog.show();
        executor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage();
                        try {

                            // Confirms the unconfirmed chapters on a background thread. The
                            // finally block always clears the order cache and sends exactly one
                            // message.
                            boolean isOrderValid = OrderChecker.isOrderSequenceValid(order);
                            List<GoodsBase> goodsBases = order.getChapters();
                            int lastStatus=0;
                            // Only the last chapter's status counts here. When it is 30, the whole
                            // confirmation is rejected with 2021.
                            for (GoodsBase goodsBase:goodsBases) {
                                lastStatus=goodsBase.getCount();
                            }
                            if (lastStatus==30) isOrderValid=false;
                            boolean result = false;
                            boolean hasPartConfirmFail = false;
                            // The notify step runs only for orders with a valid sequence whose
                            // status is not 100, and only when the order has a type-twelve item.
                            if (isOrderValid && 100 != status) {
                                OrderChecker.fillOrderSource(order);
                                if (OrderChecker.hasTypeTwelveItem(order)) {
                                    StringBuilder builder = new StringBuilder();
                                    for (GoodsBase goods : order.getChapters()) {
                                        if (goods.getCount() == 20) {
                                            builder.append(goods.getName()).append(",");
                                        }
                                    }
                                    // Drops the trailing comma, so "a,b," becomes "a,b".
                                    if (builder.length() > 1) {
                                        builder.delete(builder.length() - 1, builder.length());
                                    }
                                    // recall[1] is read after the call to detect a partial
                                    // confirmation failure.
                                    String[] recall = new String[]{"", ""};
                                    boolean passed = NotifyUtil.notifyConfirmOrders(order, order.getSubtitle(), builder.toString(), recall, shopId);
                                    // A failed notify aborts only special orders. Other orders go
                                    // on to the database update.
                                    if (isSpecialOrder() && !passed) {
                                        msg.what = 11010;
                                        msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "确认订单失败");
                                        return;
                                    }
                                    hasPartConfirmFail = "part_one_order_confirm_fail".equals(recall[1]);
                                }
                            }
                            if (isOrderValid) {
                                // Status 100 takes its own path. Duplicate items are merged and
                                // applied in one batch, and the method returns without the
                                // per-chapter update below.
                                if (status == 100) {
                                    mergeDuplicateItems(100, orderItems);
                                    List<DbOperation> operations = buildDbOperations();
                                    if (!operations.isEmpty()) {
                                        // The session-change notice is sent only when the batch
                                        // succeeded.
                                        result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), operations);
                                        if (result) {
                                            OrderChecker.fillOrderSource(order);
                                            if (OrderChecker.hasTypeTwelveItem(order)) {
                                                NotifyUtil.notifyOrderSessionChange(order.getSubtitle(), order.getChapters(), null,
                                                        order.getSummary(), order.getTitle(), shopId);
                                            }
                                        }
                                    }
                                    logger.appendLine("result = " + result);
                                    logger.writeLog();
                                    if (result) {
                                        msg.what = 2007;
                                    } else {
                                        msg.what = 2008;
                                    }
                                    return;
                                }
                                //普通订单确认
                                logger.appendLine("do confirm order");
                                List<GoodsBase> goodsList = order.getChapters();
                                List<GoodsBase> targetGoodsList = new ArrayList<GoodsBase>();
                                List<DbOperation> dbOperationList = new ArrayList<DbOperation>();
                                //筛选出所有未确认的订单
                                for (GoodsBase goods : goodsList) {
                                    // A chapter is a target only when it is not enabled and has
                                    // status 20. Each target gets a status update to 30 plus a
                                    // staff_performance row of type 22.
                                    if (goods.isEnabled() || goods.getCount() != 20) {
                                        continue;
                                    }
                                    logger.appendLine("one_order.id = " + goods.getName());
                                    targetGoodsList.add(goods);
                                    DbOperation dbOperation = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                                            .setTable("one_order")
                                            .addTarget(goods.getName())
                                            .put("status", Integer.valueOf(30))
                                            .build();
                                    dbOperationList.add(dbOperation);
                                    String performanceId = RandomStrings.randomString();
                                    dbOperation = new DbOperation.Builder(DbOperation.OpType.INSERT)
                                            .setTable("staff_performance")
                                            .put("id", performanceId)
                                            .put("shop_id", Integer.valueOf(shopId))
                                            .put("type", "22")
                                            .put("object_id", goods.getName())
                                            .put("staff_id", staff.getHostname())
                                            .put("staff_num", staff.getModel())
                                            .put("staff_name", staff.getSerial())
                                            .put("op_time", Long.valueOf(System.currentTimeMillis() / 1000L))
                                            .build();
                                    dbOperationList.add(dbOperation);
                                    logger.appendLine("staff_performance.id = " + performanceId);
                                }
                                // The item operations are added to the same list so that all of
                                // them run in one execDBOpersOnMaster2 call.
                                buildStockUpdates(targetGoodsList, dbOperationList);
                                onItemsSaved();
                                // With no target chapters and an empty operation list, result
                                // stays false and the handler gets 2010.
                                if (!dbOperationList.isEmpty()) {
                                    result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), dbOperationList);
                                }
                                if (result) {
                                    printOrder();
                                    // The in-memory status moves to 30 only after the database
                                    // accepted the batch, so a failure leaves the chapters as they
                                    // were.
                                    for (GoodsBase goods : goodsList) {
                                        if (!goods.isEnabled() && goods.getCount() == 20) {
                                            goods.setCount(30);
                                        }
                                    }
                                }
                                logger.appendLine("result = " + result + ", hasPartConfirmFail = " + hasPartConfirmFail);
                                // A partial confirm failure reported by the notify step takes
                                // precedence over the database result.
                                if (hasPartConfirmFail) {
                                    msg.what = 11011;
                                } else if (result) {
                                    msg.what = 2009;
                                } else {
                                    msg.what = 2010;
                                }
                            } else {
                                msg.what = 2021;
                            }
                        } catch (Exception e) {
                            hasError = true;
                            logger.appendLine("doCharse");
                            logger.appendException(e);
                            msg.what = 11010;
                            msg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "确认订单失败");
                            return;
                        } finally {
                            clearOrderCache();
                            msg.sendToTarget();
                            logger.writeLog();
                        }
                    }
                }
        );
    }

    private List<DbOperation> buildDbOperations() {
        List<DbOperation> ops = new ArrayList<>();
        List<GoodsBase> orders = order.getChapters();
        String goodsId = "";
        for(GoodsBase goodsDetail : orders) {
            // Only a disabled chapter whose count is 20 is rewritten from the edited items; its
            // name becomes goodsId, which the one_order delete and every inserted order_item below
            // use. If several chapters match, the last one wins goodsId; if none match, goodsId
            // stays "".
            if(!goodsDetail.isEnabled() && goodsDetail.getCount() == 20) {
                goodsDetail.setLimit(NotifyData.OP_TYPE_EDIT);
                goodsId = goodsDetail.getName();
                goodsDetail.setItems(orderItems);

                //更新group
                double allgroup = 0;
                for (Item item : orderItems) {
                    // A line's value is display price (height) times count (scale), rounded by
                    // multiply2. For example, 12.5 times 2 gives 25.0, and the chapter's price and
                    // cost both become the sum over orderItems.
                    double groupvalue = NumberHelper.multiply2(item.getHeight(), item.getScale());
                    allgroup += groupvalue;
                }
                goodsDetail.setPrice(allgroup);
                goodsDetail.setCost(allgroup);

                //更新order
                double allvalue = 0;
                // The order total is recomputed over every chapter, not just the edited one. The
                // edited chapter already holds orderItems from setItems above, so its new lines
                // are counted here.
                for (GoodsBase subgood : order.getChapters()) {
                    for (Item item : subgood.getItems()) {
                        double typevalue = NumberHelper.multiply2(item.getHeight(), item.getScale());
                        allvalue += typevalue;
                    }
                }

                DbOperation upOrder = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                        .setTable("orders")
                        .addTarget(order.getSummary())
                        .put("amount", allvalue)
                        .put("total", allvalue)
                        .build();
                ops.add(upOrder);
                logger.appendLine("update orders.id = " + order.getSummary() + ", total = " + allvalue);

                DbOperation upDetailOrder = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                        .setTable("one_order")
                        .addTarget(goodsDetail.getName())
                        .put("total", allgroup)
                        .put("receivable", allgroup)
                        .build();
                ops.add(upDetailOrder);
                logger.appendLine("update one_order.id = " + goodsDetail.getName() + ", total = " + allgroup);
                //更新order
                order.setRating(allvalue);
            }
        }
        // 原有明细的 id
        List<Item> items = AppState.getInstance().getGroupedItems().get(order.getSummary());
        List<String> removeIds = new ArrayList<>();
        if(items != null) {
            for(Item item : items) {
                removeIds.add(item.getKey());
                // and their parts: options, combo sections and the sections' options
                for(Item part : item.getChildren()) {
                    removeIds.add(part.getKey());
                    for(Item part2 : part.getChildren()) {
                        removeIds.add(part2.getKey());
                    }
                }
            }
        }

        List<String> leftIds = new ArrayList<>();
        // An edited line that kept an old key is given a fresh key so that its INSERT cannot
        // collide with the row being marked deleted. The children's comment field holds the parent
        // key, so it is reset to the new parent key at each level.
        for(Item item : orderItems) {
            if(removeIds.contains(item.getKey())) {
                // 更新id避免冲突
                leftIds.add(item.getKey());
                // 一级物件
                item.setKey(RandomStrings.randomString());
                // Children are rekeyed only when their top-level item was rekeyed; this walks two
                // levels below the top item, matching the three levels inserted later.
                for(Item subItem : item.getChildren()) {
                    subItem.setKey(RandomStrings.randomString());
                    subItem.setComment(item.getKey());
                    for(Item subItem2 : subItem.getChildren()) {
                        subItem2.setComment(subItem.getKey());
                        subItem2.setKey(RandomStrings.randomString());
                    }
                }
            }
        }

        // 原有明细标记为删除
        Iterator<String> it = removeIds.iterator();
        while(it.hasNext()) {
            String id = it.next();
            DbOperation op = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                    .setTable("order_item")
                    .addTarget(id)
                    .put("deleted", 1)
                    .build();
            ops.add(op);
        }

        // With no lines left, the one_order row itself is soft-deleted as well; this runs after
        // the per-item deletes.
        if(orderItems.size() == 0) {
            DbOperation delDetail = new DbOperation.Builder(DbOperation.OpType.UPDATE)
                    .setTable("one_order")
                    .addTarget(goodsId)
                    .put("deleted", 1)
                    .build();
            ops.add(delDetail);
        }
        // 重新插入全部明细
        for(Item item : orderItems) {
            // groupSeq is a field and is never reset in this method, so top-level sequence numbers
            // keep rising across repeated calls. Child rows instead number from 1 within each
            // parent.
            groupSeq++;
            // 一级 order_item
            DbOperation addOrderItem = new DbOperation.Builder(DbOperation.OpType.INSERT)
                    .setTable("order_item")
                    .put("id", item.getKey())
                    .put("shop_id", shopId)
                    .put("one_order_id", goodsId)
                    .put("types", item.getLevel())
                    .put("item_id", item.getName())
                    .put("item_name", item.getCaption())
                    .put("category_name", item.getExtra())
                    .put("code", item.getTitle() == null ? "" : item.getTitle())
                    .put("cost", item.getWeight())
                    .put("price", item.getLength())
                    .put("display_price", item.getHeight())
                    .put("final_price", item.getWidth())
                    .put("surcharge_price", item.getOffset())
                    .put("unit", item.getPriority())
                    .put("counts", item.getScale())
                    .put("serve_on_call", item.getQuantity())
                    .put("remark", item.getDetail())
                    .put("data", item.getPrintName() == null ? "" : item.getPrintName())
                    .put("group_seq", groupSeq)
                    .build();
            ops.add(addOrderItem);
            logger.appendLine("addOrderItems "
                    + " order_item.id = " + item.getKey()
                    + ", order_item.one_order_id = " + goodsId
                    + ", order_item.types = " + item.getLevel()
                    + ", order_item.item_id = " + item.getName()
                    + ", order_item.item_name = " + item.getCaption()
                    + ", order_item.code = " + item.getTitle()
                    + ", order_item.display_price = " + item.getHeight()
            );

            //二级
            int groupIndex2 = 0;
            for (Item subItem : item.getChildren()) {
                // Second-level group_seq restarts at 1 for every top-level item; third-level rows
                // carry no group_seq.
                groupIndex2++;
                DbOperation addSubOrderItem = new DbOperation.Builder(DbOperation.OpType.INSERT)
                        .setTable("order_item")
                        .put("id", subItem.getKey())
                        .put("shop_id", shopId)
                        .put("parent_id", subItem.getComment())
                        .put("one_order_id", goodsId)
                        .put("types", subItem.getLevel())
                        .put("item_id", subItem.getName())
                        .put("item_name", subItem.getCaption())
                        .put("category_name", subItem.getExtra())
                        .put("code", item.getTitle() == null ? "" : item.getTitle())
                        .put("cost", subItem.getWeight())
                        .put("price", subItem.getLength())
                        .put("display_price", subItem.getHeight())
                        .put("final_price", subItem.getWidth())
                        .put("surcharge_price", subItem.getOffset())
                        .put("unit", subItem.getPriority())
                        .put("counts", subItem.getScale())
                        .put("serve_on_call", subItem.getQuantity())
                        .put("remark", subItem.getDetail())
                        .put("group_seq", groupIndex2)
                        .build();
                ops.add(addSubOrderItem);
                logger.appendLine("addOrderItems "
                        + " order_item.id = " + subItem.getKey()
                        + ", order_item.one_order_id = " + goodsId
                        + ", order_item.types = " + subItem.getLevel()
                        + ", order_item.item_id = " + subItem.getName()
                        + ", order_item.item_name = " + subItem.getCaption()
                        + ", order_item.code = " + subItem.getTitle()
                        + ", order_item.display_price = " + subItem.getHeight()
                );
                // 三级
                for (Item subsubItem : subItem.getChildren()) {
                    DbOperation addSubsubOrderItem = new DbOperation.Builder(DbOperation.OpType.INSERT)
                            .setTable("order_item")
                            .put("id", subsubItem.getKey())
                            .put("shop_id", shopId)
                            .put("parent_id", subsubItem.getComment())
                            .put("one_order_id", goodsId)
                            .put("types", subsubItem.getLevel())
                            .put("item_id", subsubItem.getName())
                            .put("item_name", subsubItem.getCaption())
                            .put("category_name", subsubItem.getExtra())
                            .put("code", subsubItem.getTitle() == null ? "" : subsubItem.getTitle())
                            .put("cost", subsubItem.getWeight())
                            .put("price", subsubItem.getLength())
                            .put("display_price", subsubItem.getHeight())
                            .put("final_price", subsubItem.getWidth())
                            .put("surcharge_price", subsubItem.getOffset())
                            .put("unit", subsubItem.getPriority())
                            .put("counts", subsubItem.getScale())
                            .put("serve_on_call", subsubItem.getQuantity())
                            .put("remark", subsubItem.getDetail())
                            .build();
                    ops.add(addSubsubOrderItem);
                    logger.appendLine("addOrderItems "
                            + " order_item.id = " + subsubItem.getKey()
                            + ", order_item.one_order_id = " + goodsId
                            + ", order_item.types = " + subsubItem.getLevel()
                            + ", order_item.item_id = " + subsubItem.getName()
                            + ", order_item.item_name = " + subsubItem.getCaption()
                            + ", order_item.code = " + subsubItem.getTitle()
                            + ", order_item.display_price = " + subsubItem.getHeight()
                    );
                }
            }
        }
        // The list holds the order and one_order updates first, then the old-item deletes, then
        // the inserts in parent-before-child order.
        return ops;
    }

    /**
     * 关台
     */
    private void closeTable() {
       if (progressDialog == null){
           progressDialog = new LoadingDialog(this);
       }
       progressDialog.setMessage(getResources().getString(R.string.closeing_roomtable));
       progressDialog.show();

       // The database work runs off the UI thread; the result goes back only as a handler message:
       // 2021 means the sequence check failed, 2000 means there is nothing to close, 2001 means
       // the close succeeded, 2002 means execution failed, and 11010 means an exception, with text
       // in obj.
       new Thread(){
           @Override
           public void run() {
               Message message = handler.obtainMessage();
               try {
                   if(!OrderChecker.isOrderSequenceValid(order)) {
                       message.what = 2021;
                   } else {
                       List<DbOperation> closeOrderOps = new ArrayList<>();
                       closeOrderOps.addAll(OrderChanges.buildCloseOrder(order));
                       if (closeOrderOps.isEmpty()) {
                           message.what = 2000;
                       } else {
                           boolean execResult = MemberOper.execDBOpersOnMaster2(
                                   DatabaseManager.getInstance().getDatabase(),
                                   closeOrderOps
                           );
                           if(execResult) {
                               // The source is filled and the notification sent only after a
                               // successful write, and only for orders holding a type-12 item.
                               OrderChecker.fillOrderSource(order);
                               if(OrderChecker.hasTypeTwelveItem(order)) {
                                   NotifyUtil.notifyCloseOrder(order, order.getSubtitle());
                               }
                           }
                           if(execResult) {
                               message.what = 2001;
                           } else {
                               message.what = 2002;
                           }
                       }
                   }
               } catch (Exception e) {
                   message.what = 11010;
                   message.obj = getResources()
                           .getString(R.string.order_detail_exec_db_fail, "关台失败");
               } finally {
                   // This sits in finally so the dialog owner always gets exactly one message,
                   // even after an exception.
                   message.sendToTarget();
               }
           }
       }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are handled only when status is 0, 100 or 101; any other status leaves the list
        // read-only.
        if(status != 0 && status != 100 && status != 101) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // 一秒内的重复点击忽略
        if(curTime - lastClickTime >= 1000) {
            logger.appendLine("onItemClick lastClickTime = " + lastClickTime + ", curTime = " + curTime);
            lastClickTime = curTime;
            selectedIndex = position;
            // selectedIndex is stored before the lookup, so it changes even if prepareItemOptions
            // throws.
            Item orderDetail = orderItems.get(position);
            try {
                prepareItemOptions(orderDetail);
            } catch (Exception e) {
                logger.appendException(e);
            }
            logger.writeLog();
        }
    }

    /**
     * When indexInOrder is 1, the popup edits pendingDish; addItemToGoods checks the same flag to
     * replace that line's entries instead of adding beside them.
     */
    private void showSpecPopup(Bundle2 goodsSet, Listing categoryGroup, Item selectedItem, int indexInOrder) {
        pendingDish = selectedItem;
        dishIndex = indexInOrder;

        currentDishes.clear();

        currentGroup = goodsSet;

        View view = View.inflate(this, R.layout.goods_spec_option, null);
        // The popup is focusable and fills the parent, so it takes input until it is dismissed.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.showAtLocation((View) findViewById(R.id.mRelativeLayout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        nameText = (TextView) view.findViewById(R.id.tv_name);

        emptyText = (TextView) view.findViewById(R.id.empty_view);
        emptyText.setOnClickListener(clickListener2);

        Button removeButton = (Button) view.findViewById(R.id.btn_remove);
        Button subtractButton = (Button) view.findViewById(R.id.num_subtract);
        Button addButton = (Button) view.findViewById(R.id.num_add);
        numText = (TextView) view.findViewById(R.id.num);

        categoryList = (RecyclerView) view.findViewById(R.id.lv_spec);
        categoryAdapter = new SpecAdapter(OrderDetailActivity.this, categories);
        categoryAdapter.setCallback(categorySelectListener);
        categoryList.swapAdapter(categoryAdapter, true);
        categoryList.setOnClickListener(clickListener);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryList.setLayoutManager(linearLayoutManager);

        callUpCheck = (CheckBox) view.findViewById(R.id.call_up);

        bottomBar = (RelativeLayout) view.findViewById(R.id.remark_layout);
        bottomBar.setOnClickListener(clickListener2);
        remarkText = (TextView) view.findViewById(R.id.remark);

        amountText = (TextView) view.findViewById(R.id.verify);
        amountText.setOnClickListener(clickListener2);

        currentDishes.addAll(categoryGroup.getFilters());

        dishListLayout = (LinearLayout) view.findViewById(R.id.option_linear);
        if(categoryGroup.getFilters().isEmpty()){
            dishListLayout.setVisibility(View.GONE);
        }
        NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.option_gridview);
        dishListAdapter = new OptionAdapter(this, currentDishes);
        gridView.setAdapter(dishListAdapter);
        gridView.setOnItemClickListener(itemClickListener);

        double allValue  = 0;

        // The header price is the sum of the options that are preselected or have choice type 1,
        // plus the group's own rating. For example, options of 2 and 3 with a rating of 10 show
        // "(15.0)". When editing, the line's stored display price is shown instead.
        for(Quote dish : categoryGroup.getFilters()) {
            if (dish.getVolume() == 1 ||
                    dish.getClosed()) {
                allValue += dish.getBid();
            }
        }
        allValue += categoryGroup.getRating();
        if(dishIndex == 1){
            allValue = selectedItem.getHeight();
        }
        // A total of zero or less shows the bare title, with no price in brackets.
        if(allValue > 0){
            nameText.setText(goodsSet.getTitle() + "(" + allValue + ")");
        } else {
            nameText.setText(goodsSet.getTitle());
        }
        quantity = selectedItem.getScale();
        removeButton.setOnClickListener(clickListener2);
        subtractButton.setOnClickListener(clickListener2);
        addButton.setOnClickListener(clickListener2);
        numText.setOnClickListener(clickListener2);
        // A quantity of 1 on an item means its checkbox is ticked; createOrderDetail and
        // addItemToGoods write 1 or 0 back.
        callUpCheck.setChecked(selectedItem.getQuantity() == 1);
        remarkText.setText(selectedItem.getDetail());
        quantity = selectedItem.getScale();
        numText.setText(NumberHelper.formatTrimmed(selectedItem.getScale()));

    }

    /**
     * 生成一条订单明细，并带上当前的备注和叫起设置
     */
    private ComboItem createOrderDetail(String name, double value, String printCategoryId, String printerName) {
        ComboItem item = null;
        String orderDetailId = RandomStrings.randomString();
        ComboItem orderDetail = new ComboItem();
        orderDetail.setKey(orderDetailId);
        orderDetail.setRank(shopId);
        // A level-20 line with an all-zero item name is the kind buildDbOperations keys chapters
        // on, where it checks count 20.
        orderDetail.setLevel(20);
        orderDetail.setName("0000000000000000");
        orderDetail.setCaption(name);
        orderDetail.setScale(quantity);
        orderDetail.setLength(value);
        orderDetail.setHeight(value);
        orderDetail.setWidth(value);
        item = orderDetail;

        orderDetail.setPrintName(printerName);
        if(remarkText != null) {
            orderDetail.setDetail(remarkText.getText().toString());
        }
        if(callUpCheck != null) {
            orderDetail.setQuantity(callUpCheck.isChecked() ? 1 : 0);
        }
        remarkText = null;
        callUpCheck = null;
        quantity = 1;
        return item;
    }

    private void addItemToGoods(Bundle2 goods, Listing spec) {
        // 编辑时先移除原有明细及其子项
        if(dishIndex==1){
            String keySelected = pendingDish.getKey();
            pendingDish.getHeight();
            List<ComboItem> subitem = goods.getReference();
            List<ComboItem> removeList = new ArrayList<>();
            removeList.addAll(subitem);
            for(ComboItem sub : removeList){
                // Here getComment() must be non-null on every reference entry, or equals throws.
                if(sub.getComment().equals(keySelected)||sub.getKey().equals(keySelected)){
                    subitem.remove(sub);
                }
            }
        }
        String orderDetailId = RandomStrings.randomString();
        ComboItem orderDetail = new ComboItem();
        orderDetail.setKey(orderDetailId);
        orderDetail.setRank(shopId);
        orderDetail.setMemo("");
        orderDetail.setLevel(goods.getQuantity());
        orderDetail.setName(spec.getName2());
        orderDetail.setCaption(goods.getTitle() + "/" + spec.getLabel());
        orderDetail.setScale(quantity);
        orderDetail.setWeight(spec.getCost());
        orderDetail.setLength(spec.getRating());
        orderDetail.setHeight(spec.getRating());
        orderDetail.setWidth(spec.getRating());
        orderDetail.setTitle(spec.getCategory());
        orderDetail.setOwner(goods.getCode());
        orderDetail.setCode(goods.getDescription());
        orderDetail.setExtra(goods.getThumbnail());
        orderDetail.setAlias(goods.getTitle());
        orderDetail.setNote(spec.getSizeLabel());

        if(remarkText != null) {
            orderDetail.setDetail(remarkText.getText().toString());
        }

        if(callUpCheck != null) {
            orderDetail.setQuantity(callUpCheck.isChecked() ? 1 : 0);
        }

        remarkText = null;
        callUpCheck = null;

        // The parent line is added before its options so that children follow their parent in the
        // list.
        goods.getReference().add(orderDetail);
        double allValue = goods.getDiscount();
        goods.setDiscount(allValue);

        // 每个勾选的选项生成一条子明细
        List<String> selectes = new ArrayList<>();
        double allvalue = 0;
        // Each checked option becomes a level-42 child linked by comment to the new line, with the
        // same count. Option prices add to the line's surcharge (offset) and its display price.
        // For example, a rating of 20 with options of 2 and 3 gives offset 5 and height 25.
        for(Quote dish : currentDishes) {
            if(dish.getClosed()) {
                selectes.add(dish.getSource());
                allvalue += dish.getBid();

                ComboItem selectOrderDetail = new ComboItem();
                selectOrderDetail.setKey(RandomStrings.randomString());
                selectOrderDetail.setRank(shopId);
                selectOrderDetail.setMemo("");
                selectOrderDetail.setLevel(42);
                selectOrderDetail.setComment(orderDetailId);
                selectOrderDetail.setName(dish.getSymbol());
                selectOrderDetail.setCaption(dish.getSource());
                selectOrderDetail.setLength(dish.getBid());
                selectOrderDetail.setScale(quantity);
                goods.getReference().add(selectOrderDetail);

            }
        }
        // quantity is reset only after the children copy it, so they share the parent's count.
        quantity = 1;
        orderDetail.setOffset(allvalue);
        orderDetail.getTags().addAll(selectes);

        orderDetail.setHeight(orderDetail.getHeight() + allvalue);
    }

    /**
     * An option counts as default only when it is checked, its group has at least one
     * choice-type-1 member, and no other option in that group is checked. An empty group name
     * never sets belongGroupSelectable.
     */
    private boolean isDefaultOption(Quote thisDish, List<Quote> currentDishes) {
        boolean isDefault = false;
        boolean belongGroupSelectable = false;
        boolean otherHasSameGroup = false;
        String dishGroup = thisDish.getCurrency();
        if(!TextUtils.isEmpty(dishGroup)) {
            for(Quote dish : currentDishes) {
                // Every option here must have a non-null group, or equals throws.
                if(dish.getCurrency().equals(dishGroup) && dish.getVolume() == 1) {
                    belongGroupSelectable = true;
                }
            }
        }

        for(Quote dish : currentDishes) {
            if(thisDish != dish
                    && dish.getCurrency().equals(dishGroup)
                    && dish.getClosed()) {
                otherHasSameGroup = true;
            }
        }
        if(belongGroupSelectable && !otherHasSameGroup && thisDish.getClosed()) {
            isDefault = true;
        }

        return isDefault;
    }

	/**
	 * Routes child screen results. Most codes pass the same result code back to the caller and
	 * finish. The 140xx codes change this screen's state in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// returned from the print error screen: print again
		if (requestCode == 14001)
		{
			executor.execute(new Runnable()
					{
                        @Override
                        public void run()
                        {
                        	try
							{
								PrintManager.getInstance().printOrder(order, OrderDetailActivity.this.orderList, "ack",
										OrderDetailActivity.this.printItems, false, OrderDetailActivity.this.shopId, OrderDetailActivity.this.roomTable, orderInfo.getBoardName());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
                        	finish();
                        }
					});
		}
		else if (resultCode == 100)
		{
			setResult(100, getIntent());
			finish();
		}
		else if (resultCode == 1000)
		{
			setResult(1000, getIntent());
			finish();
		}
		else if (resultCode == 4)
		{
			setResult(4, getIntent());
			finish();
		}
		else if (resultCode == 1)
		{
			setResult(1, getIntent());
			finish();
		}
		else if (resultCode == 3)
		{
			setResult(3, getIntent());
			finish();
		}
		else if (resultCode == 101)
		{
			setResult(101, getIntent());
			finish();
		}
		else if (resultCode == 10100)
		{
			// Bundle key case matters: the screen reads "roomtable" here but passes "roomTable" on
			// to PlaceOrderActivity.
			Bundle bundle = intent.getExtras();
			boolean is_open_order = bundle.getBoolean("openTableAndPlaceOrder");
			Order roomTable = (Order) bundle.getSerializable("roomtable");
			BookOrder orderSegment = (BookOrder) bundle.getSerializable("orderPosition");
			roomTable.setRemark(orderSegment.getDetail());
			if (is_open_order)
			{
				Intent openOrder = new Intent(this, PlaceOrderActivity.class);
				Bundle data = new Bundle();
				data.putInt("status", 0);
				data.putInt("shop_id", shopId);
				data.putSerializable("roomTable", roomTable);
				data.putString("roomtable_id", roomTable.getLabel());
				openOrder.putExtra("position", orderSegment);
				openOrder.putExtras(data);
				startActivityForResult(openOrder, 0);
			}
			// This screen finishes with result 2 whether or not a new order screen was started.
			setResult(2, getIntent());
			finish();
		}
		else if (resultCode == 14004)
		{
			Bundle bundle = intent.getExtras();
			List<Item> data = null;
			if (bundle != null)
			{
				data = (List<Item>) bundle.getSerializable("data");
			}
			if (data != null)
			{
				List<Item> itemList = new ArrayList<Item>();
				for (Item order_goods : orderItems)
				{
					itemList.add(order_goods);
					itemList.addAll(order_goods.getChildren());
				}
				// Every top-level item and child whose key appears in the returned data is no
				// longer held (serve_on_call 0). The scan is items times returned entries.
				for (Item order_goods : itemList)
				{
					for (Item response_goods : data)
					{
						if (order_goods.getKey().equals(response_goods.getKey()))
						{
							order_goods.setQuantity(0);
						}
					}
				}
				refreshItemList();
			}
		}
		else if (resultCode == 14005)
		{
			loadOrder();
		}
		else if (resultCode == 14006)
		{
			Bundle bundle = intent.getExtras();
			order = (BookDetail) bundle.getSerializable("orders");
		}
		else if (resultCode == 14007)
		{
			Bundle bundle = intent.getExtras();
			conId = (AppSettings) bundle.getSerializable("refuse_reason");
			// For Koubei orders, the picked code_index chooses a reason code. An index out of
			// range, including the default -1, falls back to "OTHER_REASON".
			if (isSpecialOrder())
			{
				int codeIndex = intent.getExtras().getInt("code_index", -1);
				String[] codes = getResources().getStringArray(R.array.koubei_cancel_order_reason_code);
				if (codes == null)
				{
					return;
				}
				if (conId == null)
				{
					conId = new AppSettings();
				}
				if (codeIndex < codes.length && codeIndex >= 0)
				{
					conId.setLanguage(codes[codeIndex]);
				}
				else
				{
					conId.setLanguage("OTHER_REASON");
				}
			}
			saveOrderItems("refuse order");
		}
		else if (resultCode == 14013)
		{
			Bundle bundle = intent.getExtras();
			conId = (AppSettings) bundle.getSerializable("reason");
			logger.appendLine("do batch remark");
			for (Item itemSupport : orderItems)
			{
				// The batch remark goes onto level 10 and 20 goods and onto the level 41 sections
				// of level 30 bundles. Every section is logged, even ones left unchanged.
				if (itemSupport.getLevel() == 20 || itemSupport.getLevel() == 10)
				{
					itemSupport.setDetail(conId.getLanguage());
					logger.appendLine("itemSupport.type = ORDER_ITEM_GOODS" + "itemSupport.id = " + itemSupport.getKey()
							+ ", itemSupport.remark = " + itemSupport.getDetail());
				}
				else if (itemSupport.getLevel() == 30)
				{
					for (Item subItem : itemSupport.getChildren())
					{
						if (subItem.getLevel() == 41)
						{
							subItem.setDetail(conId.getLanguage());
						}
						logger.appendLine("itemSupport.type = ORDER_ITEM_BUNDLE_SECTION" + "itemSupport.id = " + subItem.getKey() + ", itemSupport.remark = "
								+ subItem.getDetail());
					}
				}
			}
			logger.writeLog();
			refreshItemList();
		}
		else if (resultCode == 14011)
		{
			Bundle bundle = intent.getExtras();
			double otherReason = bundle.getDouble("return_num");
			String reasonName = bundle.getString("reason_name");
			Item itemsupport = (Item)bundle.getSerializable("orderItemSupport");
			// If hasError is set, the return is not applied. Message 11008 goes to the handler
			// instead.
			if (hasError)
			{
				Message msg = handler.obtainMessage();
				msg.what = 11008;
				msg.sendToTarget();
			}
			else
			{
				itemsupport.setDiscount(otherReason);
				itemsupport.setDescription(reasonName);
				quickReturnItem(itemsupport);
				refreshItemList();
			}
		}
		else if (resultCode == 14015)
		{
			ComboItem temporaryFood = (ComboItem) intent.getExtras().getSerializable("temporary_food");
			// When the combined-dishes setting is "1", a temporary food with name "0000000000000000" whose
			// caption, detail, quantity, height and non-null print name all match an existing item
			// is added to that item's scale. Otherwise it is appended as a new item.
			if (appConfig.getShopConfig().getValue().equals("1"))
			{
				boolean isSame = false;
				for (Item item : orderItems)
				{
					if (item.getName().equals(temporaryFood.getName()) && temporaryFood.getName().equals("0000000000000000")
							&& item.getCaption().equals(temporaryFood.getCaption()) && item.getDetail().equals(temporaryFood.getDetail()))
					{
						if (item.getQuantity() == temporaryFood.getQuantity() && item.getHeight() == temporaryFood.getHeight())
						{
							String data1 = item.getPrintName();
							String data2 = temporaryFood.getPrintName();
							Log.i("jsmith", "temp food 1 data1 = " + data1 + ", data2 = " + data2);
							if (data1 != null && data2 != null)
							{
								isSame = data1.equals(data2);
							}
							if (isSame)
							{
								item.setScale(item.getScale() + temporaryFood.getScale());
							}
						}
					}
				}
				if (!isSame)
				{	
					orderItems.add(temporaryFood);
				}
			}
			else
			{
				orderItems.add(temporaryFood);
			}
			refreshItemList();
			updateTotal();
		}
	}

	/**
	 * Reloads the room table and its first collected order on the executor, then rebuilds
	 * orderItems. The outcome always reaches the handler through the finally block: 100002 on
	 * success, or 11005 with a message on any exception.
	 */
	private void loadOrder()
	{
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = handler.obtainMessage();
				try
				{
					roomTable = PosDataQuery.loadRoomTable(orderId2, shopId);
					order = (BookDetail) OrderItemHelper.collectOrders(roomTable, null).get(0);
					// orderItems is cleared before loadOrderItems fills it again, so a reload
					// never leaves duplicates from the previous load.
					orderItems.clear();
					itemsByCategory = OrderItemHelper.loadOrderItems(order, orderItems);
					// Iterates over a copy because removing level 96 entries from orderItems while
					// looping over it directly would throw ConcurrentModificationException.
					List<Item> listTemp = new ArrayList<Item>();
					listTemp.addAll(orderItems);
					for (Item orderItem : listTemp)
					{
						if (orderItem.getLevel() == 96)
						{
							orderItems.remove(orderItem);
						}
					}
					// Items whose key equals the ip address of a config with port 34 or 35 are
					// unchecked and marked "XXX". The check runs for every item under every
					// config, so it costs categories times configs times items.
					for (Map.Entry<String, List<PrinterConfig>> entry : itemsByCategory.entrySet())
					{
						for (PrinterConfig printAcc : entry.getValue())
						{
							for (Item item : orderItems)
							{
								if (printAcc.getPort() == 34 || printAcc.getPort() == 35)
								{
									if (printAcc.getIpAddress().equals(item.getKey()))
									{
										item.setChecked(false);
										item.setDescription("XXX");
									}
								}
							}
						}
					}
					msg.what = 100002;
				}
				catch (Exception e)
				{
					String load_failed = getResources().getString(R.string.load_data_err);
					FileLogger logger = new FileLogger("LikePhone.OrderDetailActivity");
					logger.appendException(e);
					logger.writeLog();
					msg.obj = load_failed;
					msg.what = 11005;
				}
				finally
				{
					msg.sendToTarget();
				}
			}
		});

	}
	
	/**
	 * Removes pendingDish, the line the popup edits, from the order and from every cart option
	 * that holds it. Each matching element lowers its parent's discount count by one, so two
	 * matches lower it by two. The remark, call-up and number inputs are cleared at the end.
	 */
	private void removeSelectedItem()
	{
		List<Listable> goodsFoods = new ArrayList<Listable>();
		for (Filter filterFood : cartItems)
		{
			goodsFoods.addAll(filterFood.getOptions());
		}
		for (Listable foodProSet : goodsFoods)
		{
			if (foodProSet.getLimit() == 30)
			{
				Product foodCombo = (Product) foodProSet;
				List<GoodsItem> elementList = foodCombo.getExtras();
				List<GoodsItem> removeList = new ArrayList<GoodsItem>();
				// Matches are gathered first and removed after the loop, because removing inside a
				// for-each over the same list would throw ConcurrentModificationException.
				for (GoodsItem foodItem : elementList)
				{
					if (foodItem.getKey().equals(pendingDish.getKey()))
					{
						removeList.add(foodItem);
						foodCombo.setDiscount(foodCombo.getDiscount() - 1);
					}
				}
				elementList.removeAll(removeList);
			}
			else
			{
				// Every option whose level is not 30 is cast to Bundle2. An option of another type
				// here fails with ClassCastException.
				Bundle2 foodGroup = (Bundle2) foodProSet;
				List<ComboItem> optionFoodList = foodGroup.getReference();
				List<ComboItem> removeList = new ArrayList<ComboItem>();
				for (ComboItem optionalFoodIndex : optionFoodList)
				{
					if (optionalFoodIndex.getKey().equals(pendingDish.getKey()))
					{
						removeList.add(optionalFoodIndex);
						foodGroup.setDiscount(foodGroup.getDiscount() - 1);
					}
				}
				optionFoodList.removeAll(removeList);
			}
		}
		orderItems.remove(pendingDish);
		refreshItemList();
		updateTotal();
		remarkText.setText("");
		callUpCheck.setChecked(false);
		numText.setText("");
	}

	/**
	 * Totals quantity per goods name over every list whose count is not 31. Level 10 and 20 items
	 * add their scale. Any other item adds, for each child, the parent scale times the child
	 * priority. For example, a parent with scale 2 and a child with priority 3 adds 6 under the
	 * child's name. Sums go through NumberHelper rather than plain double addition. Returns an
	 * empty map for empty input.
	 */
	public static Map<String, Double> sumQuantities(final List<GoodsBase> foodLists)
	{
		Map<String, Double> goodsMap = new HashMap<String, Double>();
		List<Item> items = new ArrayList<Item>();
		for (GoodsBase foodList : foodLists)
		{
			if (foodList.getCount() != 31)
			{
				items.addAll(foodList.getItems());
			}
		}
		for (Item item : items)
		{
			if (item.getLevel() == 20 || item.getLevel() == 10)
			{
				double cookQty = item.getScale();
				if (goodsMap.containsKey(item.getName()))
				{
					goodsMap.put(item.getName(), NumberHelper.add2(goodsMap.get(item.getName()), cookQty));
				}
				else
				{
					goodsMap.put(item.getName(), cookQty);
				}
			}
			else
			{
				for (Item subItem : item.getChildren())
				{
					double subFoodQty = NumberHelper.multiply2(item.getScale(), subItem.getPriority());
					if (goodsMap.containsKey(subItem.getName()))
					{
						goodsMap.put(subItem.getName(), NumberHelper.add2(goodsMap.get(subItem.getName()), subFoodQty));
					}
					else
					{
						goodsMap.put(subItem.getName(), subFoodQty);
					}
				}
			}
		}
		return goodsMap;
	}

	/**
	 * Prints only chapters that are not enabled and have count 20. It stores them in orderList and
	 * printItems first, so a reprint after a print error (request 14001) prints the same
	 * selection.
	 */
	private void printOrder()
	{
		final List<GoodsBase> printList = new ArrayList<GoodsBase>();
		final List<Item> itemList = new ArrayList<Item>();
		for (GoodsBase foodlist : order.getChapters())
		{
			if (!foodlist.isEnabled() && foodlist.getCount() == 20)
			{
				printList.add(foodlist);
				itemList.addAll(foodlist.getItems());
			}
		}
		orderList = printList;
		printItems = itemList;
		executor.execute(new Runnable()
		{
			
			@Override
			public void run()
			{
				// If the board info response has no data, the print is skipped and only logged. No
				// error screen is shown in that case.
				Response2 response = AppState.getInstance().getBoardInfo();
				if (response.getData() == null)
				{
					logger.appendLine("do print MemberOper.boardInfo getData is null");
					logger.writeLog();
					return;
				}
				
				orderInfo = MessagePackHelper.unpack(
						new MessagePack(), response.getData(),
						new SessionTemplate() );
				try
				{
					// Non-editable orders print with the "takeout_ack" type and all others with
					// "ack".
					String type = "";
					if (!allowEdit)
					{
						type = "takeout_ack";
					}
					else
					{
						type = "ack"; 
					}
					PrintManager.getInstance().printOrder(order, printList, type, itemList, false, shopId, roomTable, orderInfo.getBoardName());
				}
				catch (Exception e)
				{
					FileLogger logger = new FileLogger("LikePhone.OrderDetailActivity.PrintError");
					logger.appendException(e);
					logger.writeLog();
					Intent intent = new Intent(OrderDetailActivity.this, ErrorPrintActivity.class);
					intent.putExtra("hint", getResources().getString(R.string.print_err));
					intent.putExtra("buttonHint", getResources().getString(R.string.print_again));
					startActivityForResult(intent, 14001);
				}
			}
		});
	}

	private List<String> goodsNames = null;
	
	private List<String> goodsOwners = null;
	
	private Map<String, Double> cookQtyMap = null;
	
	private Map<String, Listing> roomMap = null;
	
	private Map<String, Integer> goodsMap = null;
	
	private List<Item> orderGoods = null;
	
	/**
	 * Fills goodsNames, goodsOwners, cookQtyMap and orderGoods from the items whose memo equals
	 * the name of the last chapter with count 20. If no chapter has count 20, category stays ""
	 * and only items with memo "" are taken. checkStock reads these fields, so collectStock must
	 * run first.
	 */
	private void collectStock(List<Item> list)
	{
		List<GoodsBase> lists = order.getChapters();
		String category = "";
		for (GoodsBase itemList : lists)
		{
			category = itemList.getCount() == 20 ? itemList.getName() : category;
		}
		goodsNames = new ArrayList<String>();
		goodsOwners = new ArrayList<String>();
		cookQtyMap = new HashMap<String, Double>();
		orderGoods = new ArrayList<Item>();
		// orderGoods replaces each level 30 item by its children, so checkStock can find bundle
		// sections by name.
		for (Item item : list)
		{
			if (category.equals(item.getMemo()))
			{
				if (item.getLevel() == 30)
				{
					orderGoods.addAll(item.getChildren());
				}
				else
				{
					orderGoods.add(item);
				}
			}
		}
		for (Item item : list)
		{
			if (category.equals(item.getMemo()))
			{
				if (item.getLevel() == 10 || item.getLevel() == 20)
				{
					String key = item.getName();
					double num = item.getScale();
					if (cookQtyMap.containsKey(key))
					{
						cookQtyMap.put(key, num + cookQtyMap.get(key));
					}
					else
					{
						cookQtyMap.put(key, num);
					}
					if (!goodsNames.contains(key))
					{
						goodsNames.add(key);
					}
					if (!goodsOwners.contains(item.getOwner()))
					{
						goodsOwners.add(item.getOwner());
					}
				}
				else if (item.getLevel() == 30)
				{
					double num = item.getScale();
					for (Item subItem : item.getChildren())
					{
						if (subItem.getLevel() == 41)
						{
							String key = subItem.getName();
							double cookQty = subItem.getPriority();
							if (cookQtyMap.containsKey(key))
							{
								cookQtyMap.put(key, cookQty * num + cookQtyMap.get(key));
							}
							else
							{
								cookQtyMap.put(key, cookQty * num);
							}
							if (!goodsNames.contains(key))
							{
								goodsNames.add(key);
							}
							if (!goodsOwners.contains(subItem.getOwner()))
							{
								goodsOwners.add(subItem.getOwner());
							}
						}
					}
				}
			}
		}
		// Stock and goods types are only queried for non-empty lists. On failure, roomMap and
		// goodsMap keep whatever they held before, which may be null, and checkStock treats null
		// as no data.
		try
		{
			if (!goodsNames.isEmpty())
			{
				roomMap = PosDataQuery.loadSkuStocksAndSoldOut(goodsNames, businessDayStart);
			}
			if (!goodsOwners.isEmpty())
			{
				goodsMap = PosDataQuery.loadGoodsTypes(goodsOwners);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true and shows a toast for the first goods name whose requested quantity is over the
	 * available stock. It returns false when everything fits, and also early when a name has no
	 * matching entry in orderGoods. Names with no stock row are not checked.
	 */
	private boolean checkStock()
	{
		for (String goodsName : goodsNames)
		{
			if (cookQtyMap.containsKey(goodsName) && roomMap != null && roomMap.containsKey(goodsName))
			{
				Listing skuStock =  roomMap.get(goodsName);
				Item orderItem = null;
				for (Item item : orderGoods)
				{
					if (item.getName().equals(goodsName))
					{
						orderItem = item;
						break;
					}
				}
				if (orderItem == null)
				{
					return false;
				}
				int opType = orderItem.getLevel();
				// bundle sections take the type of their own goods
				if (opType == 41 && goodsMap != null)
				{
					String owner = orderItem.getOwner();
					if (goodsMap.containsKey(owner))
					{
						opType = goodsMap.get(owner);
					}
				}
				// Goods whose type is not 20 and that are featured are limited by stock minus
				// sold. For example, stock 10, sold 7 and a request of 4 fails because only 3
				// remain. A null sold value skips the check.
				if (opType != 20 && skuStock.getFeatured())
				{
					Double cookQty = skuStock.getStockQty();
					Double saledQty = skuStock.getMinPrice();
					if (saledQty != null && cookQty - saledQty < cookQtyMap.get(goodsName))
					{
						ToastHelper.showToast(getResources().getString(R.string.no_enough_skustock, orderItem.getCaption(), String.valueOf(cookQty - saledQty)), this, getClass().getCanonicalName());
						return true;
					}
				}
				// Type 20 goods are limited by size, and Integer.MIN_VALUE there means no limit.
				// The requested quantity is looked up under getName2(), not under goodsName.
				if (opType == 20 && skuStock.getSize() != Integer.MIN_VALUE)
				{
					if (skuStock.getSize() < cookQtyMap.get(skuStock.getName2()))
					{
						ToastHelper.showToast(getResources().getString(R.string.no_enough_skustock, orderItem.getCaption(), String.valueOf(skuStock.getSize())), this, getClass().getCanonicalName());
						return true;
					}
				}
			}
		}
		return false;
	}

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
                        if (mergeRoomList.size() <= 1) {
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
                    if (mergeRoomList.size() <= 1) {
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
                    if (mergeRoomList.size() <= 1) {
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

	private void dismissLoadingDialog()
	{
		if (progressDialog != null && progressDialog.isShowing() && isActivityAlive())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}


	private boolean isActivityAlive()
	{
		return (this == null || isFinishing()) ? false : true;
	}

	private boolean isSpecialOrder()
	{
		return order != null && "rJX8tbL8".equals(order.getSubtitle());
	}

	private void refreshItemList()
	{
		if (status == 30)
		{
			dishListView.setCanSwipe(true);
		}
		else
		{
			dishListView.setCanSwipe(false);
		}
		adapter.updateItems(orderItems);
		adapter.notifyDataSetChanged();
	}

	private void onItemsSaved()
	{
	}

	private void confirmItemStatus()
	{
		// 修正status: every goods line (10 or 20) and combo section is held
		for (Item item : orderItems)
		{
			if (item.getLevel() == 20 || item.getLevel() == 10)
			{
				if (item.getQuantity() == 0)
				{
					item.setQuantity(1);
				}
			}
			else if (item.getLevel() == 30)
			{
				for (Item item2 : item.getChildren())
				{
					if (item2.getLevel() == 41)
					{
						item2.setQuantity(1);
					}
				}
			}
		}
		if (!orderItems.isEmpty() && !checkStock())
		{
			if (status == 101)
			{
				placeOrder();
			}
			else
			{
				placeOrder2();
			}
		}
	}


	private void refuseOrder()
	{
		progressDialog = new LoadingDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.refusing));
		progressDialog.show();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean result = false;
				Message msg = handler.obtainMessage();
				try
				{
					if (!OrderChecker.isOrderSequenceValid(order))
					{
						msg.what = CHECK_ORDER_FAILED;
						return;
					}

					logger.appendLine("refuse order");
					double refundAmount = 0;
					List<DbOperation> opers = new ArrayList<>();
					List<GoodsBase> detailList = order.getChapters();
					//修改状态，再次更新总金额
					for (GoodsBase goodsBase : detailList)
					{
						if (goodsBase.getCount() == 20)
						{
							refundAmount += goodsBase.getPrice();
							logger.appendLine("one_order.id = " + goodsBase.getName());
							opers.add(new DbOperation.Builder(UPDATE).setTable("one_order")
							.addTarget(goodsBase.getName())
							.put("status", 31)
							.build());

							String genId = RandomStrings.randomString();
							opers.add(new DbOperation.Builder(INSERT).setTable("staff_performance")
							.put("id", genId)
							.put("shop_id", shopId)
							.put("type", "23")
							.put("object_id", goodsBase.getName())
							.put("staff_id", staff.getHostname())
							.put("staff_num", staff.getModel())
							.put("staff_name", staff.getSerial())
							.put("op_time", System.currentTimeMillis() / 1000L)
							.put("reason", conId.getLanguage())
							.build());
							logger.appendLine("staff_performance.id = " + genId + ", type = 23, reason = " + conId.getLanguage());
						}
					}

					opers.add(new DbOperation.Builder(UPDATE).setTable("orders")
					.addTarget(order.getSummary())
					.put("amount", order.getRating() - refundAmount)
					.put("total", order.getRating() - refundAmount)
					.build());

					logger.appendLine("orders.id = " + order.getSummary() + ", orders.total = " + (order.getRating() - refundAmount));
					result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), opers);

					if (result)
					{
						//发送通知
						OrderChecker.fillOrderSource(order);
						if (OrderChecker.hasTypeTwelveItem(order))
						{
							StringBuilder sb = new StringBuilder();
							for (GoodsBase goodsBase : order.getChapters())
							{
								if (goodsBase.getCount() == 20)
								{
									sb.append(goodsBase.getName()).append(",");
								}
							}
							if (sb.length() > 1)
							{
								sb.delete(sb.length() - 1, sb.length());
							}
							String[] strings = new String[] { "", "" };
							NotifyUtil.notifyRejectionOrders(order, order.getSubtitle(), sb.toString(),
							conId.getLanguage(), strings, shopId);
						}
					}
					logger.appendLine("result = " + result);
					if (result)
					{
						finish();
					}
					else
					{
						msg.what = INIT_DB_EXCEPTION;
						msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"拒绝订单失败");
					}
				}
				catch (Exception e)
				{
					hasError = true;
					msg.what = INIT_DB_EXCEPTION;
					msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"拒绝订单失败");
					logger.appendException(e);
				}
				finally
				{
					msg.sendToTarget();
					logger.writeLog();
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		finishWithResult();
		super.onBackPressed();
	}

	private void saveOrderItems(final String toast)
	{
		if (order == null)
		{
			ToastHelper.showToast(getResources().getString(R.string.error_order), this,
			getClass().getCanonicalName());
		}
		else
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = handler.obtainMessage();
					try
					{
						if (clickedViewId == R.id.iv_more || clickedViewId == R.id.tv_sure)
						{
							for (Item item : orderItems)
							{
								if (item.getLevel() == 30)
								{
									for (Item child : item.getChildren())
									{
										for (Listing listing : categoryItems)
										{
											if (child.getName().equals(listing.getName2()))
											{
												child.setTitle(listing.getCategory());
												child.setNote(listing.getSizeLabel());
											}
										}
									}
								}
								else
								{
									for (Listing listing : categoryItems)
									{
										if (item.getName().equals(listing.getName2()))
										{
											item.setTitle(listing.getCategory());
											item.setNote(listing.getSizeLabel());
										}
									}
								}
							}
						}
						collectStock(orderItems);
						msg.what = SAVE_SUCCESS;
						msg.obj = toast;
					}
					catch (Exception e)
					{
						msg.what = SAVE_FAILURE;
						msg.obj = toast;
					}
					finally
					{
						msg.sendToTarget();
					}
				}
			});
		}
	}

	private void callUpOrder()
	{
		progressDialog = new LoadingDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.call_confirming));
		progressDialog.show();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean result = false;
				Message msg = handler.obtainMessage();
				try
				{
					if (!OrderChecker.isOrderSequenceValid(order))
					{
						msg.what = CHECK_ORDER_FAILED;
						return;
					}
					logger.appendLine("do call up");
					String genId;
					OrderChecker.fillOrderSource(order);
					if (OrderChecker.hasTypeTwelveItem(order))
					{
						StringBuilder sb = new StringBuilder();
						for (GoodsBase goodsBase : order.getChapters())
						{
							if (goodsBase.getCount() == 20)
							{
								sb.append(goodsBase.getName()).append(",");
							}
						}
						if (sb.length() > 1)
						{
							sb.delete(sb.length() - 1, sb.length());
						}
						String[] strings = new String[] { "", "" };
						boolean confirmed = NotifyUtil.notifyConfirmOrders(order, order.getSubtitle(),
						sb.toString(), strings, shopId);
						if (isSpecialOrder() && !confirmed)
						{
							msg.what = INIT_DB_EXCEPTION;
							msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"叫起确认订单失败");
							return;
						}
						if ("part_one_order_confirm_fail".equals(strings[1]))
						{
							handler.sendEmptyMessage(CALL_ORDER_WARNING);
						}
					}
					List<DbOperation> opers = new ArrayList<>();
					List<GoodsBase> detailList = order.getChapters();
					List<Item> detailsList = new ArrayList<>();
					List<GoodsBase> updateList = new ArrayList<>();
					for (GoodsBase goodsBase : detailList)
					{
						if (!goodsBase.isEnabled()
						&& goodsBase.getCount() == 20)
						{
							logger.appendLine("one_order.id = " + goodsBase.getName());
							detailsList.addAll(goodsBase.getItems());
							opers.add(new DbOperation.Builder(UPDATE).setTable("one_order")
							.addTarget(goodsBase.getName())
							.put("status", 30)
							.build());
							genId = RandomStrings.randomString();
							// 存入操作记录
							opers.add(new DbOperation.Builder(INSERT).setTable("staff_performance")
							.put("id", genId)
							.put("shop_id", shopId)
							.put("type", "22")
							.put("object_id", goodsBase.getName())
							.put("staff_id", staff.getHostname())
							.put("staff_num", staff.getModel())
							.put("staff_name", staff.getSerial())
							.put("op_time", System.currentTimeMillis() / 1000L)
							.build());
							logger.appendLine("staff_performance.id = " + genId +
							", staff_performance.type = 22, staff_id = " + staff.getHostname());
							updateList.add(goodsBase);
						}
					}
					//组织库存
					buildStockUpdates(updateList, opers);

					for (Item item : detailsList)
					{
						if (item.getQuantity() == 0)
						{
							logger.appendLine("order_item.id = " + item.getKey());
							if (item.getLevel() == 20)
							{
								opers.add(new DbOperation.Builder(UPDATE).setTable("order_item")
								.addTarget(item.getKey())
								.put("serve_on_call", 1)
								.build());
								item.setQuantity(1);
							}
							else if (item.getLevel() == 30)
							{
								for (Item item2 : item.getChildren())
								{
									opers.add(new DbOperation.Builder(UPDATE).setTable("order_item")
									.addTarget(item2.getKey())
									.put("serve_on_call", 1)
									.build());
									item2.setQuantity(1);
								}
							}
						}
					}
					onItemsSaved();

					if (!opers.isEmpty())
					{
						result = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), opers);
					}

					// 调用公共打印单接口
					PrintManager.getInstance();
					if (PrintManager.getPrintMode() == 1 && result)
					{
						printOrder();
					}
					for (GoodsBase goodsBase : detailList)
					{
						if (result && !goodsBase.isEnabled() && goodsBase.getCount() == 20)
						{
							goodsBase.setCount(30);
						}
					}
					logger.appendLine("result = " + result);
					msg.what = result ? HANDLE_ORDER_SUCCESS : HANDLE_ORDER_FAILURE;
				}
				catch (Exception e)
				{
					hasError = true;
					logger.appendException(e);
					msg.what = INIT_DB_EXCEPTION;
					msg.obj = getResources().getString(R.string.order_detail_exec_db_fail,"叫起确认订单失败");
					return;
				}
				finally
				{
					logger.writeLog();
					msg.sendToTarget();
				}
			}
		});
	}

	private void buildStockUpdates(List<GoodsBase> detailList, List<DbOperation> opers)
	{
		//叠加
		accumulateSpecStock(detailList);

		List<String> codes = new ArrayList<>();

		Map<String, Double> counts = sumQuantities(detailList);
		Set<Map.Entry<String, Double>> entries = counts.entrySet();
		if (entries != null)
		{
			for (Map.Entry<String, Double> entry : entries)
			{
				codes.add(entry.getKey());
			}
		}

		if (!codes.isEmpty())
		{
			Map<String, String> setable = null;
			Map<String, String> unsetable = null;
			try
			{
				setable = PosDataQuery.queryStockIds(codes);
				unsetable = PosDataQuery.querySoldoutIds(codes, businessDayStart);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			for (String code : codes)
			{
				if (counts.containsKey(code))
				{
					double amount = -counts.get(code);
					if (setable != null && setable.containsKey(code) && !TextUtils.isEmpty(setable.get(code)))
					{
						DbOperation.Builder operation = new DbOperation.Builder(DbOperation.OpType.UPDATE);
						operation.setTable("sku_stock");
						operation.addTarget(setable.get(code));
						operation.putExtraDouble("stock", amount);
						if (operation.hasValues())
						{
							opers.add(operation.build());
						}
					}

					if (unsetable != null && unsetable.containsKey(code) && !TextUtils.isEmpty(unsetable.get(code)))
					{
						DbOperation.Builder operation = new DbOperation.Builder(DbOperation.OpType.UPDATE);
						operation.setTable("sku_soldout");
						operation.addTarget(unsetable.get(code));
						operation.putExtraDouble("soldout_countdown", amount);
						if (operation.hasValues())
						{
							opers.add(operation.build());
						}
					}
				}
			}

			//规格
			for (Map.Entry<String, Entry> entry : itemCache.entrySet())
			{
				Entry infoSpecEntry = entry.getValue();
				if (infoSpecEntry == null || infoSpecEntry.code == null)
				{
					continue;
				}

				if (TextUtils.isEmpty(infoSpecEntry.note))
				{
					opers.add(new DbOperation.Builder(INSERT).setTable("spec_option_stock")
					.put("id", RandomStrings.randomString())
					.put("shop_id", shopId)
					.put("spec_option_id", infoSpecEntry.code)
					.put("stock", -infoSpecEntry.amount)
					.put("deleted", 0)
					.build());
				}
				else
				{
					opers.add(new DbOperation.Builder(UPDATE).setTable("spec_option_stock")
					.addTarget(infoSpecEntry.note)
					.putExtraDouble("stock", -infoSpecEntry.amount)
					.build());
				}
			}
		}
	}

	private void updateBusinessDayStart(int daysAdd)
	{
		Calendar calendar =
		TimeUtil.parseTimeOfDay(AppState.getInstance().getBusinessConfig().getValue().split(":"));

		Calendar now = Calendar.getInstance();
		boolean before = now.compareTo(calendar) < 0;
		if (before)
		{
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			businessDayStart = (int) (calendar.getTimeInMillis() / 1000.f);
		}
		else
		{
			businessDayStart = (int) (calendar.getTimeInMillis() / 1000.f);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	private void accumulateSpecStock(List<GoodsBase> detailList)
	{
		itemCache.clear();
		List<Item> orderItems = new ArrayList<>();
		for (GoodsBase goodsBase : detailList)
		{
			if (goodsBase.getCount() == 20)
			{
				orderItems.addAll(goodsBase.getItems());
			}
		}
		for (Item item : orderItems)
		{
			double content = item.getScale();
			if (item.getLevel() == 30)
			{
				for (Item item2 : item.getChildren())
				{
					Listing current = null;
					for (Listing listing : categoryItems)
					{
						if (item2.getName().equals(listing.getName2()))
						{
							current = listing;
						}
					}
					if (current != null && current.getFeatured())
					{
						for (Item spec2 : item2.getChildren())
						{
							String key = spec2.getName() + current.getSpecId();
							if (itemCache.containsKey(key))
							{
								itemCache.get(key).amount += spec2.getScale() * spec2.getPriority() * content;
							}
							else
							{
								Entry entry = new Entry(spec2.getName(), current.getSpecId());
								entry.amount = spec2.getScale() * spec2.getPriority() * content;
								itemCache.put(key, entry);
							}
						}
					}
				}
			}
			else
			{
				for (Item spec2 : item.getChildren())
				{
					Listing current = null;
					for (Listing listing : categoryItems)
					{
						if (item.getName().equals(listing.getName2()))
						{
							current = listing;
						}
					}
					if (current != null && current.getFeatured())
					{
						String key = spec2.getName() + current.getSpecId();
						if (itemCache.containsKey(key))
						{
							itemCache.get(key).amount += spec2.getPriority() * content;
						}
						else
						{
							Entry entry = new Entry(spec2.getName(), current.getSpecId());
							entry.amount = spec2.getPriority() * content;
							itemCache.put(key, entry);
						}
					}
				}
			}
		}
		querySpecOptionIds();
	}

	private void querySpecOptionIds()
	{
		DbHelper helper = DatabaseManager.getInstance().getDatabase();
		if (itemCache.size() >= 1)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("select so.id, option_id, spec_id, sos.id from spec_option as so");
			sb.append(" left join spec_option_stock as sos on so.id=sos.spec_option_id");
			sb.append(" where so.deleted=0 and ( ");

			List<String> args = new ArrayList<>();
			int i = 0;
			for (Map.Entry<String, Entry> entry : itemCache.entrySet())
			{
				if (i > 0)
				{
					sb.append("or ");
				}
				sb.append("(spec_id=?");
				sb.append(" and option_id=?) ");
				args.add(entry.getValue().label);
				args.add(entry.getValue().id);
				++i;
			}
			sb.append(");");

			DbTool.rawQuery(helper, sb.toString(), args.toArray(new String[0]), new RowHandler()
			{
				@Override
				public boolean matches(Cursor cursor)
				{
					String key = cursor.getString(1) + cursor.getString(2);
					Entry infoSpecEntry = itemCache.get(key);
					if (infoSpecEntry != null)
					{
						infoSpecEntry.code = cursor.getString(0);
						infoSpecEntry.note = cursor.getString(3);
					}
					return false;
				}
			});
		}
	}
}
