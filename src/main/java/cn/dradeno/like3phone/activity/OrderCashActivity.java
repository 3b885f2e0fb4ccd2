/*
 * Loads the order on a background thread, works out what it still owes, and lets the cashier pick
 * one of the shop's payment methods. A card payment first goes through the card search screen,
 * which hands back the card and method and pays at once; other methods ask for confirmation first.
 * pay() sends the payment, staff record, optional member update and optional close as one batch to
 * the master, and on success prints the bill and sends the payment notice before posting the
 * result back. Database and network work runs on one executor thread; the main handler updates
 * views and shows printer trouble.
 */
package cn.dradeno.like3phone.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.adapter.PaymentAdapter;
import cn.dradeno.like3phone.application.SoftApplication;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrinterStatus;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.printBean.DiscountData;
import cn.dradeno.like3phone.bean.printBean.OrderData;
import cn.dradeno.like3phone.bean.printBean.OrderItemData;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.OrderChanges;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.OrderChecker;
import cn.dradeno.like3phone.helper.OrderItemHelper;
import cn.dradeno.like3phone.helper.PrintDataHolder;
import cn.dradeno.like3phone.helper.RandomStrings;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.notify.NotifyUtil;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.alert.ConfirmDialog;
import cn.dradeno.like3phone.widget.loading.LoadingDialog;

import com.lkl.cloudpos.aidl.printer.AidlPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cash screen: takes what the order still owes with one of the shop's payment methods (the
 * member card is read from the card reader) and writes the payment to the master; with the
 * shop's close-after-account setting the order is closed too, and the bill prints on the
 * handheld's own printer. Result 1000 means paid.
 */
public class OrderCashActivity extends BaseActivity {

    /**
     * REQUEST_CARD returns a card and a payment id and pays at once; REQUEST_MEMBER only picks the
     * member.
     */
    private static final int REQUEST_CARD = 1;
    private static final int REQUEST_MEMBER = 2;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Besides posted runnables, it receives the printer's status message that printBill hands over
     * through obtainMessage.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 13014: the device printer's trouble (out of paper, overheated)
            if (msg.what == 13014) {
                // The message's obj is read as the text to show.
                ToastHelper.showToast((String) msg.obj, OrderCashActivity.this, getClass().getCanonicalName());
            }
        }
    };

    private String orderId;
    private String roomNum;
    private int shopId;
    private String staffId;
    private String staffName;
    /**
     * Null until loadOrder's result is posted, and also when no order was found; choosePayment
     * refuses to pay while it is null.
     */
    private BookDetail order;
    /**
     * What is owed after wipe-to-zero; pay() writes exactly this value as the payment's total and
     * receivable.
     */
    private double due;
    /**
     * Empty means no member; a non-empty number is written onto the order when paying.
     */
    private String memberNo = "";
    private PaymentAdapter adapter;
    private TextView dueView;
    private TextView memberView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_cash_activity);
        Intent intent = getIntent();
        // order_id is used to load the order and ties every written row to it.
        orderId = intent.getStringExtra("order_id");
        roomNum = intent.getStringExtra("room_num");
        shopId = intent.getIntExtra("shop_id", 0);
        staffId = intent.getStringExtra("staff_id");
        staffName = intent.getStringExtra("staff_name");
        ((TextView) findViewById(R.id.tv_title)).setText(roomNum + " " + intent.getStringExtra("order_num"));
        dueView = (TextView) findViewById(R.id.tv_due);
        memberView = (TextView) findViewById(R.id.tv_member_no);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.tv_member).setOnClickListener(clickListener);

        // Rows show the shop's payment methods from AppState; each one's getModel() is the method
        // id written with the payment.
        adapter = new PaymentAdapter(this, AppState.getInstance().getReceipts());
        ListView payments = (ListView) findViewById(R.id.lv_payment);
        payments.setAdapter(adapter);
        payments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choosePayment(adapter.getPayment(position));
            }
        });
        // Starts the background load; until it posts, order is null and taps on a payment are
        // refused.
        loadOrder();
    }

    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == R.id.iv_back) {
                finish();
            } else if (view.getId() == R.id.tv_member) {
                startActivityForResult(new Intent(OrderCashActivity.this, MemberSearchActivity.class), REQUEST_MEMBER);
            }
        }
    };

    /**
     * What the order owes: its sub-orders less what was paid (sub-orders of status 90), refused
     * ones (31) left out, with the shop's wipe-to-zero setting (1 drops the fen, 2 the jiao too)
     * applied.
     */
    private void loadOrder() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the executor thread; the fields are assigned in the posted runnable on
                // the main thread.
                final BookDetail loaded = PosDataQuery.loadOrder(orderId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        order = loaded;
                        double owed = 0;
                        if (order != null) {
                            for (GoodsBase chapter : order.getChapters()) {
                                // Example: a round of 58.37 (status 30) and a payment of 20.00
                                // (status 90) leave 38.37 owed; a refused round adds nothing.
                                owed += chapter.getCount() == 90 ? -chapter.getCost() : chapter.getCount() == 31 ? 0 : chapter.getCost();
                            }
                        }
                        int wipe = AppState.getInstance().getWipeToZero();
                        double unit = wipe == 2 ? 1.0 : wipe == 1 ? 0.1 : 0.01;
                        // Rounding to whole fen first keeps float error from losing one; then the
                        // floor goes to the wipe unit. 3837 fen with setting 1 gives floor(383.7)
                        // = 383 tenths, about 38.3; setting 2 gives 38; any other value keeps
                        // 38.37. An overpaid order shows 0.
                        due = Math.max(0, Math.floor(Math.round(owed * 100) / (unit * 100)) * unit);
                        dueView.setText(getString(R.string.cash_due, NumberHelper.formatTwoDecimals(due)));
                    }
                });
            }
        });
    }

    private void choosePayment(final PrinterStatus payment) {
        // A due of 0 covers an order that is fully paid or overpaid.
        if (order == null || due <= 0) {
            ToastHelper.showToast(R.string.cash_nothing_due, this, getClass().getCanonicalName());
            return;
        }
        // The card method is recognised by its display name matching the card string, not by id;
        // it skips the confirm dialog because the card screen returns straight into pay().
        if (getString(R.string.card).equals(payment.getSerialNumber())) {
            startActivityForResult(new Intent(this, VipcardSearchActivity.class).putExtra("payment", payment.getModel()),
                    REQUEST_CARD);
            return;
        }
        new ConfirmDialog.Builder(this)
                .setMessage(getString(R.string.cash_confirm, payment.getSerialNumber(), NumberHelper.formatTwoDecimals(due)))
                .setListener(new ConfirmDialog.ClickListener() {
                    @Override
                    public void onChoose(ConfirmDialog dialog, int which) {
                        pay(payment.getModel());
                    }
                }).build().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Picking a member only records the number; it reaches the master with the next payment.
        if (requestCode == REQUEST_MEMBER) {
            memberNo = data.getStringExtra("member");
            memberView.setText(getString(R.string.member_no, memberNo));
        } else if (requestCode == REQUEST_CARD) {
            memberNo = data.getStringExtra("card");
            memberView.setText(getString(R.string.member_no, memberNo));
            // The card flow pays right away with the method id the card screen hands back.
            pay(data.getStringExtra("payment"));
        }
    }

    /**
     * Writes the payment: a paid sub-order (status 90) for the amount, the cashier's record, the
     * member on the order, and with close-after-account the order's close.
     */
    private void pay(final String paymentId) {
        // Created once and reused for later payments on this screen.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Seconds since the epoch, shared by the payment row, the staff record and the
                // notice.
                int now = (int) (System.currentTimeMillis() / 1000L);
                // One random id links the payment row, the staff record's object_id and the
                // notice.
                String paymentChapter = RandomStrings.randomString();
                List<DbOperation> ops = new ArrayList<>();
                // The new sub-order carries the whole due amount with status 90, which loadOrder
                // counts as paid on the next load.
                ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                        .put("id", paymentChapter).put("shop_id", shopId).put("order_id", orderId)
                        .put("order_src", 11).put("order_sub_src", Build.SERIAL).put("client_id", "pos+:" + Build.SERIAL)
                        .put("create_time", now).put("total", due).put("receivable", due).put("status", 90)
                        .put("payment_method_id", paymentId).build());
                ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("staff_performance")
                        .put("id", RandomStrings.randomString()).put("shop_id", shopId).put("type", 24)
                        .put("object_id", paymentChapter).put("staff_id", staffId).put("staff_name", staffName)
                        .put("op_time", now).build());
                if (!memberNo.isEmpty()) {
                    ops.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                            .addTarget(orderId).put("member_id", memberNo).build());
                }
                // With setting 1 the close operations join the same batch, so payment and close go
                // to the master together.
                if (AppState.getInstance().getCloseAfterAccount() == 1) {
                    ops.addAll(OrderChanges.buildCloseOrder(order));
                }
                // The whole batch goes out in one call and comes back as one success flag.
                final boolean paid = MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), ops);
                if (paid) {
                    // Printing and the notice run only after the master accepted the batch and
                    // before the screen hears of it, so the loading dialog stays up meanwhile.
                    printBill();
                    notifyPay(paymentChapter, now, paymentId);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal is skipped once the activity has begun finishing.
                        if (loadingDialog.isShowing() && !isFinishing()) {
                            loadingDialog.dismiss();
                        }
                        if (paid) {
                            // Returns the launch intent with result 1000, so the caller gets its
                            // own extras back.
                            setResult(1000, getIntent());
                            finish();
                        } else {
                            ToastHelper.showToast(R.string.cash_fail, OrderCashActivity.this, getClass().getCanonicalName());
                        }
                    }
                });
            }
        });
    }

    /**
     * An order the cloud sent (as the order screen tells its notices apart) hears of the payment:
     * its id, time, amount and method name, for the order's rounds.
     */
    private void notifyPay(String paymentChapter, int time, String paymentId) {
        // Fills the order's source before the check below reads it.
        OrderChecker.fillOrderSource(order);
        // Only orders with a type-12 item get a notice; others return without sending one.
        if (!OrderChecker.hasTypeTwelveItem(order)) {
            return;
        }
        String payName = "";
        // The method's display name is looked up by id; with no match it stays empty, and with
        // several the last match wins.
        for (PrinterStatus method : AppState.getInstance().getReceipts()) {
            if (method.getModel().equals(paymentId)) {
                payName = method.getSerialNumber();
            }
        }
        List<String> rounds = new ArrayList<>();
        // The names of the rounds loaded earlier, joined with commas as in "a,b"; the payment row
        // just written is not among them.
        for (GoodsBase chapter : order.getChapters()) {
            rounds.add(chapter.getName());
        }
        Map<String, Object> payment = new HashMap<>();
        payment.put("id", paymentChapter);
        payment.put("createTime", time);
        payment.put("paid", due);
        payment.put("paymentName", payName);
        payment.put("oneOrderIds", TextUtils.join(",", rounds));
        NotifyUtil.notifyOrderPay(order, order.getSubtitle(), payment);
    }

    /**
     * The bill on the device's printer, with the shop's template of type 12 (which the shop's
     * printers leave out): the confirmed rounds' lines, the total and the cash time.
     */
    private void printBill() {
        AidlPrinter printer = ((SoftApplication) getApplication()).getPrinter();
        // A handheld without its own printer pays without a printed bill.
        if (printer == null) {
            return;
        }
        // The table object carries only the room name into the header.
        Order table = new Order();
        table.setRemark(roomNum);
        OrderData header = new OrderData();
        header.generateData(order, table);
        // Runs before the rounds' items are read below.
        OrderItemHelper.loadOrderItems(order, new ArrayList<Item>());
        List<OrderItemData> lines = new ArrayList<>();
        for (GoodsBase chapter : order.getChapters()) {
            // Only rounds of status 30 are printed; paid, refused and other rounds are left off.
            if (chapter.getCount() != 30) {
                continue;
            }
            for (Item item : chapter.getItems()) {
                OrderItemData line = new OrderItemData();
                line.setName(item.getCaption());
                line.setCounts(NumberHelper.formatTrimmed(item.getScale()));
                // The line price is scale times height, for example 2 × 18.5 prints 37.00.
                line.setPrice(NumberHelper.formatTwoDecimals(item.getScale() * item.getHeight()));
                lines.add(line);
            }
        }
        // init() runs before the shared holder is fetched, and then each part of the bill is set
        // on it.
        PrintDataHolder.init();
        PrintDataHolder bill = PrintDataHolder.getInstance();
        bill.setShop(AppState.getInstance().getShopData());
        bill.setOrder(header);
        bill.setOrderItems(lines);
        bill.setDiscounts(new ArrayList<DiscountData>());
        // Template type 12 is picked from all of the shop's templates; the message from
        // mainHandler lets printer trouble come back as a toast.
        PrintDataHolder.printReceipt(printer, 12, bill.buildPrintData(), PosDataQuery.loadAllPrintTemplates(shopId),
                mainHandler.obtainMessage());
    }

    @Override
    protected void onDestroy() {
        // Stops new work; a payment already queued still runs to the end.
        executor.shutdown();
        super.onDestroy();
    }
}
