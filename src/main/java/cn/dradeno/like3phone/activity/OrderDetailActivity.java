package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.SwipeListView;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;
import cn.dradeno.like3phone.widget.popup.ListPopupMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,OrderGoodsAdapter.OrderGoodsListener, ListPopupMenu.OnPopupItemClickListener {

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
            // Every view except the back button first goes through checkOrderStatus with the
            // "onClick" tag; the real action runs later from message 10002.
            if (clickedViewId != R.id.iv_back) {
                checkOrderStatus("onClick");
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
                            // getLimit() 30 marks a Bundle2 and 20 marks a Product; other values
                            // only have their discount reset. The casts fail if the limit does not
                            // match the real type.
                            case 30: //Bundle
                                ((Bundle2) d).getReference().clear();
                                break;
                            case 20: //Product
                                ((Product) d).getExtras().clear();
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
                List<Class> list = new ArrayList<>();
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
                for (UserSession session : sessions) {
                    if (i <= 1) {
                        // A comma is added only when the buffer already has text, so the first
                        // token has no leading comma.
                        if (!buffer.toString().isEmpty())
                            buffer.append(",");
                        buffer.append(session.getToken());
                    }
                    i++;
                }
                if (sessions.size() > 2) {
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
    private SpecAdapter.OnSpecClickListener specClickListener = new SpecAdapter.OnSpecClickListener() {
        @Override
        public void onSpecClick(View view, int index) {
            Listing selected = categoryItems.get(index);
            if (!selected.isSelected()) {
                double extra = 0.0;
                for (Listing spec : categoryItems) {
                    spec.setSelected(false);
                    if (selected == spec) {
                        // preselect the default options of the chosen spec
                        for (Quote option : spec.getQuotes()) {
                            if (option.getDefaultFlag() == 1) {
                                option.setSelected(true);
                                // The prices of the preselected default options are added together
                                // so that the title can show the spec price plus these extras.
                                extra += option.getPrice();
                            }
                        }
                        continue;
                    }
                    for (Quote option : spec.getQuotes()) {
                        option.setSelected(false);
                    }
                }
                selected.setSelected(true);
                currentDishes.clear();
                currentDishes.addAll(selected.getQuotes());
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
                    specRecyclerView.scrollToPosition(categoryAdapter.getItemCount() - 1);
                }
                dishListAdapter.notifyDataSetChanged();
                // For example, a spec at 10.0 with default options at 2.0 and 3.0 shows
                // "name(15.0)". When the total is zero or less, only the name is shown.
                double total = selected.getPrice() + extra;
                if (total > 0.0) {
                    nameText.setText(currentProduct.getName() + "(" + total + ")");
                } else {
                    nameText.setText(currentProduct.getName());
                }
            }
        }
    };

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

    private AppSettings customer;

    private List<AppSettings> menuItems;

    private List<Filter> cartItems = new ArrayList<>();

    /** 菜品ID与菜品 */
    private Map<String, Entry> itemCache = new HashMap<>();

    private AppState appConfig;

    private boolean allowEdit = true;
    private LoadingDialog progressDialog;

    private String operation;

    private int shopId;
    private BoardInfo orderInfo;

    private Order roomTable = new Order();

    /**
     * Once set to true, this stays true for this screen; no code shown here resets it to false.
     */
    private boolean hasError = false;
    private Product currentProduct;
    private Item pendingDish;

    private int clickedViewId;
    private long lastClickTime;
    private boolean editing;
    private int dishIndex;
    private Item pendingItem;

    private int status;
    private LinearLayout dishListLayout;
    private SpecAdapter categoryAdapter;
    private TextView nameText;
    private OptionAdapter dishListAdapter;
    private TextView moreMenu;
    private List<Listing> categoryItems = new ArrayList<>();
    private List<Quote> currentDishes = new ArrayList<>();
    private PopupWindow popupWindow;

    private TextView orderTitleView;
    private TextView remarkText;
    private TextView amountText;

    private Order memberInfo;
    private String orderId;
    private BookOrder position = new BookOrder();


    private SwipeListView dishListView;
    private LinearLayout bottomBar2;
    private TextView amountText2;
    private TextView totalText;
    private boolean autoRefresh = true;
    private RelativeLayout bottomBar;
    private CheckBox callUpCheck;
    private TextView addButton;
    private TextView cancelButton;
    private TextView refuseButton;
    private TextView callUpButton;
    private TextView numText;
    private TextView addressText;
    private TextView changeTableButton;
    private BookDetail order;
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

    private double discount = 0;

    private ListPopupMenu moreMenuPopup;
    private List<Listing> categories = new ArrayList<Listing>();
    private int selectedIndex;

    /**
     * The title is built from the tokens of these sessions; an empty list gives a title of just
     * "订单".
     */
    private List<UserSession> sessions = new ArrayList<UserSession>();
    private String orderId2;
    private TextView tvStatus;
    private DeviceInfo staff;
    private FileLogger logger;
    private OrderGoodsAdapter adapter;
    private List<Item> orderItems = new ArrayList<>();

    private int orderType;
    private double optionPrice;
    private RecyclerView specRecyclerView;

}
