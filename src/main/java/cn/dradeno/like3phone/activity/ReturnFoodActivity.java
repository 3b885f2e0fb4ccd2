/*
 * Lets staff mark items of an order for return and then commits the return. The caller passes the
 * order, staff, shop id, item list and table as intent extras. Tapping a row either clears that
 * item's mark or opens ReturnItemActivity, whose result puts the chosen quantity in the item's
 * discount and the reason in its description; a non-empty description is what marks an item.
 * Confirm runs the database work on the executor and posts one Message to the handler. The handler
 * turns a failure code into a toast, or for code 0 returns the order to the caller with result
 * code 14005.
 */
package cn.dradeno.like3phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.ReturnItemAdapter;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.helper.CategoryGoodsLoader;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.OrderSync;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

public class ReturnFoodActivity extends BaseActivity implements ReturnItemAdapter.OnReturnClickListener {

    private ImageView backButton;
    private ImageView confirmButton;
    private TextView orderNumberView;
    private TextView orderTotalView;
    private ListView returnListView;

    private ReturnItemAdapter returnAdapter;

    /**
     * Order being returned against; it is sent back to the caller in the result intent after a
     * successful submit.
     */
    private BookDetail order;
    private DeviceInfo staff;
    private int shopId;
    private Order roomTable;
    private FileLogger logger;
    private ProgressDialog progressDialog;
    /**
     * Start of the current business day in epoch seconds, filled on the executor by
     * computeBusinessDayStart and passed into the order requests.
     */
    private int businessDayStart;
    /**
     * Row whose reason screen is open; onActivityResult writes that screen's result into this
     * item.
     */
    private Item selectedSupport;

    /**
     * Filled in the background by CategoryGoodsLoader and passed to OrderSync when the requests
     * are built.
     */
    private List<Listing> supportItems = new ArrayList<>();
    private List<Item> orderItemSupports = new ArrayList<>();

    private ExecutorService executor = Executors.newCachedThreadPool();
    private List<AppSettings> reasons = new ArrayList<>();
    /**
     * Set once a submit fails; after that, confirm only shows a toast and never submits again from
     * this screen.
     */
    private boolean returnFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.return_detail_view);
        logger = new FileLogger("LikePhone.ReturnFoodActivity");
        Bundle bundle = getIntent().getExtras();
        order = (BookDetail) bundle.getSerializable("orders");
        staff = (DeviceInfo) bundle.getSerializable("staff");
        shopId = (Integer) bundle.getSerializable("shopId");
        orderItemSupports = (List<Item>) bundle.getSerializable("orderItemSupports");
        roomTable = (Order) bundle.getSerializable("roomTable");
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(clickListener);
        confirmButton = (ImageView) findViewById(R.id.iv_confirm);
        confirmButton.setOnClickListener(clickListener);
        orderNumberView = (TextView) findViewById(R.id.order_num);
        orderNumberView.setText(order.getNote());
        orderTotalView = (TextView) findViewById(R.id.order_total);
        orderTotalView.setText(getResources().getString(R.string.total) + NumberHelper.formatTwoDecimals(order.getRating()));
        returnListView = (ListView) findViewById(R.id.return_list);
        returnAdapter = new ReturnItemAdapter(this, orderItemSupports);
        returnAdapter.setCallback(this);
        returnListView.setAdapter(returnAdapter);
        // Loads the business day start, the spec beans and the return reasons off the UI thread.
        // Exceptions are only printed, so a failed load leaves reasons as the empty list and
        // businessDayStart at 0.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    computeBusinessDayStart(shopId);
                    CategoryGoodsLoader.fillSpecBeans(supportItems);
                    reasons = AppState.getInstance().getReturnReasons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        PackageUtil.runInBackground(executor, "LikePhone.ReturnFoodActivity.ActionListener - show");
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    PackageUtil.runInBackground(executor, "LikePhone.ReturnFoodActivity.ActionListener - dismiss");
                    // Clears every item's return quantity and reason before closing, so no marks
                    // are left on these items.
                    for (Item item : orderItemSupports) {
                        item.setDiscount(0.0);
                        item.setDescription("");
                    }
                    finish();
                    break;
                case R.id.iv_confirm:
                    // A submit has already failed, so the handler shows the 11008 toast and
                    // nothing is sent.
                    if (returnFailed) {
                        Message errMsg = handler.obtainMessage();
                        errMsg.what = 11008;
                        errMsg.sendToTarget();
                        break;
                    }
                    boolean flag = false;
                    // flag ends true if at least one item has a reason; with no marked item,
                    // confirm does nothing.
                    for (Item item : orderItemSupports) {
                        flag = !item.getDescription().isEmpty() ? true : flag;
                    }
                    if (flag) {
                        submitReturn();
                    }
                    break;
            }
        }
    };

    private void submitReturn() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.returning));
        progressDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // obtainMessage starts with what = 0. Only the failure paths set a code, so a
                // successful return reaches the handler's default branch.
                Message returnMsg = handler.obtainMessage();
                try {
                    // If the order sequence check fails, nothing is written and the handler shows
                    // the session-change toast (2021).
                    if (OrderChecker.isOrderSequenceValid(order)) {
                        List<Item> returnItems = new ArrayList<>();
                        for (Item item : orderItemSupports) {
                            if (!item.getDescription().isEmpty()) {
                                returnItems.add(item);
                            }
                        }
                        // Requests are built from the items' original quantities, before the sign
                        // flip below.
                        List<DbOperation> operations = OrderSync.buildOrderRequests(order, shopId, returnItems, staff, businessDayStart, supportItems, logger);
                        // Negates each returned item's scale after the requests exist, e.g. 3
                        // becomes -3.
                        for (Item item : returnItems) {
                            item.setScale(-item.getScale());
                        }
                        boolean result = false;
                        // An empty request list leaves result false, so it is reported as a
                        // failure (11010) and blocks later confirms.
                        if (!operations.isEmpty()) {
                            result = MemberOper.execDBOpersOnMaster2(DatabaseManager
                                    .getInstance().getDatabase(), operations);
                            if (result) {
                                OrderChecker.fillOrderSource(order);
                                // The session change notification is sent only after a successful
                                // write and only when the order has a type-twelve item.
                                if (OrderChecker.hasTypeTwelveItem(order)) {
                                    NotifyUtil.notifyOrderSessionChange(order.getSubtitle(),
                                            order.getChapters(), null, order.getSummary(),
                                            order.getTitle(), shopId);
                                }
                            }
                        }
                        logger.appendLine("result = " + result);
                        if (result) {
                            // Printing needs the board info. When its data is null this is only
                            // logged, and the return still counts as done.
                            Response2 rsp = AppState.getInstance().getBoardInfo();
                            if (rsp.getData() == null) {
                                logger.appendLine("return foods print MemberOper.boardInfo getData is null");
                            } else {
                                BoardInfo boardInfo = MessagePackHelper.unpack(new MessagePack(),
                                        rsp.getData(), new SessionTemplate());
                                // Print errors go to their own log file and do not change the
                                // outcome sent to the handler.
                                try {
                                    OrderSync.printAcks(roomTable, shopId,
                                            order, boardInfo.getBoards(), orderItemSupports);
                                } catch (Exception e) {
                                    FileLogger printLog = new FileLogger("LikePhone.ReturnFoodActivity.PrintError");
                                    printLog.appendException(e);
                                    printLog.writeLog();
                                }
                            }
                        } else {
                            returnFailed = true;
                            returnMsg.what = 11010;
                        }
                    } else {
                        returnMsg.what = 2021;
                    }
                } catch (Exception e) {
                    logger.appendException(e);
                    returnFailed = true;
                    returnMsg.obj = getResources().getString(R.string.order_detail_exec_db_fail, "退菜失败");
                    returnMsg.what = 11010;
                } finally {
                    logger.writeLog();
                    returnMsg.sendToTarget();
                }
            }
        });
    }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Every message first closes the progress dialog if one is showing; the 11008 message
            // comes from confirm without one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (msg.what) {
                case 11008:
                    ToastHelper.showToast(getResources().getString(R.string.error_need_return_up),
                            ReturnFoodActivity.this, ReturnFoodActivity.this.getClass().getCanonicalName());
                    break;
                case 11010:
                    ToastHelper.showToast(getResources().getString(R.string.exec_db_fail),
                            ReturnFoodActivity.this, ReturnFoodActivity.this.getClass().getCanonicalName());
                    break;
                case 2021:
                    ToastHelper.showToast(getResources().getString(R.string.tip_order_session_change),
                            ReturnFoodActivity.this, ReturnFoodActivity.this.getClass().getCanonicalName());
                    break;
                // Reached with what = 0, the success case: the order goes back to the caller and
                // the screen closes.
                default:
                    Intent intent = ReturnFoodActivity.this.getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orders", order);
                    intent.putExtras(bundle);
                    ReturnFoodActivity.this.setResult(14005, intent);
                    ReturnFoodActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    public void onReturnClick(Item orderItemSupport) {
        selectedSupport = orderItemSupport;
        // Tapping a marked row unmarks it. Tapping an unmarked row opens the reason screen for it
        // with request code 0.
        if (!orderItemSupport.getDescription().isEmpty()) {
            orderItemSupport.setDiscount(0.0);
            orderItemSupport.setDescription("");
            returnAdapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(ReturnFoodActivity.this,
                    ReturnItemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderItemSupport", (Serializable) orderItemSupport);
            bundle.putSerializable("reasons", (Serializable) reasons);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 14011 is a confirmed reason. 14012 is a back from the reason screen, which carries 0 and
        // an empty reason and so leaves the item unmarked.
        if (resultCode == 14011 || resultCode == 14012) {
            double return_num = data.getExtras().getDouble("return_num");
            String reason_name = data.getExtras().getString("reason_name");
            if (selectedSupport != null) {
                selectedSupport.setDiscount(return_num);
                selectedSupport.setDescription(reason_name);
            }
            returnAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes the shop's start time of day and puts the business day's start in businessDayStart.
     * For a start of "06:00", at 02:30 it is yesterday 06:00 and at 09:00 it is today 06:00.
     */
    private void computeBusinessDayStart(int shopId) {
        String start = AppState.getInstance().getShopSetting().getValue();
        Calendar startTime = TimeUtil.parseTimeOfDay(start.split(":"));
        Calendar now = Calendar.getInstance();
        // Before today's start time, the business day began on the previous calendar day.
        if (now.compareTo(startTime) < 0) {
            startTime.add(Calendar.DAY_OF_YEAR, -1);
            businessDayStart = (int) (startTime.getTimeInMillis() / 1000.0F);
        } else {
            businessDayStart = (int) (startTime.getTimeInMillis() / 1000.0F);
            startTime.add(Calendar.DAY_OF_YEAR, +1);
        }
    }

    @Override
    public void onBackPressed() {
        PackageUtil.runInBackground(executor, "LikePhone.ReturnFoodActivity.ActionListener - dismiss");
        for (Item item : orderItemSupports) {
            item.setDiscount(0.0);
            item.setDescription("");
        }
        finish();
        super.onBackPressed();
    }
}
