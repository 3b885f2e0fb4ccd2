/*
 * Drives the cash screen for an order at table A3 that holds 2 x 38 plus 3 x 2, so 82.00 is due.
 * Each test first writes the order and can add lines before that, then opens it from MainActivity
 * and pays through OrderCashActivity. It then checks what the master's database holds, what the
 * handheld's printer wrote to a temporary file and which screen results came back. The device's
 * card reader and printer state are set through system properties, which tearDown clears.
 */
package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.MemberSearchActivity;
import cn.dradeno.like3phone.activity.OrderCashActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.VipcardSearchActivity;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.standin.DeviceStandInService;
import cn.dradeno.like3phone.start.Screens;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.Keys;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cashing the order at table A3 on the handheld (tv_cash), with close-after-account on (the
 * seed's cashier_config collect_money_at_once 1).
 */
@RunWith(RobolectricTestRunner.class)
public class CashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DetailSession order;
    private File paper;

    @Before
    public void setUp() throws Exception {
        // A fresh file for each test, so the bill checks see only this test's printing.
        paper = folder.newFile("device-printer.txt");
        System.setProperty(DeviceStandInService.PRINTER_OUT, paper.getPath());
        // Mode 1 syncs the replica before the order is written, so the write in each test reaches
        // both databases.
        AppSession.connect(1);
        order = DetailSession.at("T03", "A3");
        // These lines are only held by the session until a test calls write(), so a test can still
        // add lines or rounds first.
        order.goods("K001", "宫保鸡丁/份", "热菜", 38, 2, 0);
        order.goods("K007", "米饭/碗", "主食", 2, 3, 0);
    }

    @After
    public void tearDown() {
        System.clearProperty(DeviceStandInService.CARD);
        System.clearProperty(DeviceStandInService.PRINTER_OUT);
        System.clearProperty(DeviceStandInService.PRINTER_STATE);
        // CF25 goes back to 0 and the order leaves A3 (status 99), so the next test finds the
        // setting off and the table free.
        DetailSession.config("CF25", "0");
        order.clear();
    }

    private static OrderCashActivity cash(OrderDetailActivity detail) {
        // The visibility check fails the test early if the screen offers no cash button for this
        // order.
        View cash = detail.findViewById(R.id.tv_cash);
        assertEquals(View.VISIBLE, cash.getVisibility());
        DetailSession.tap(cash);
        OrderCashActivity screen = DetailSession.started(OrderCashActivity.class);
        // The due amount fills in after the screen starts, so an empty tv_due means it is not
        // loaded yet.
        AppSession.await(() -> !DetailSession.text(screen.getWindow().getDecorView(), R.id.tv_due).isEmpty());
        return screen;
    }

    private static String due(OrderCashActivity cash) {
        return DetailSession.text(cash.getWindow().getDecorView(), R.id.tv_due);
    }

    private static void payWith(OrderCashActivity cash, String method) {
        ListView payments = cash.findViewById(R.id.lv_payment);
        // The four methods must be listed in this order; pick then taps the row whose name
        // matches.
        assertEquals(Arrays.asList("银行卡", "微信", "支付宝", "会员卡"), DetailSession.column(payments, R.id.payment_name));
        DetailSession.pick(payments, R.id.payment_name, method);
    }

    private Map<String, String> payment() {
        // The status 90 round is the payment; get(0) throws if no payment was written.
        return DetailSession.rows("SELECT id, total, payment_method_id FROM one_order WHERE order_id = ? AND status = 90",
                order.orderId).get(0);
    }

    @Test
    public void aMemberTypedInAndAPaymentOfTheShopCloseTheOrder() throws Exception {
        order.write();
        MainActivity main = AppSession.startMain("1002");
        OrderDetailActivity detail = order.open(main);
        OrderCashActivity cash = cash(detail);
        assertEquals("待收 82.00", due(cash));

        DetailSession.tap(cash.findViewById(R.id.tv_member));
        MemberSearchActivity member = DetailSession.started(MemberSearchActivity.class);
        DetailSession.tap(member.findViewById(R.id.member_edit).findViewById(R.id.common_text));
        DetailSession.settle();
        MyKeyboard keyboard = member.findViewById(R.id.my_keyboard);
        // Each digit is mapped to its key; the mapping covers only the 8, 0 and 1 that "8801"
        // uses.
        for (char digit : "8801".toCharArray()) {
            Keys.press(keyboard, digit == '8' ? KeyDefinitions.KEY_8 : digit == '0' ? KeyDefinitions.KEY_0 : KeyDefinitions.KEY_1);
        }
        Keys.press(keyboard, KeyDefinitions.CONFIRM_KEY);
        DetailSession.returnTo(cash, member);
        assertEquals("会员: 8801", DetailSession.text(cash.getWindow().getDecorView(), R.id.tv_member_no));

        payWith(cash, "微信");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("用微信收款 82.00 元?", DetailSession.text(confirm.getWindow().getDecorView(), R.id.alert_hint));
        confirm.findViewById(R.id.alert_positive).performClick();
        DetailSession.returnTo(detail, cash);
        // The cash screen's result, 1000, reaches the order screen and is then carried on to
        // MainActivity.
        assertEquals(1000, shadowOf(detail).getResultCode());
        DetailSession.returnTo(main, detail);

        Map<String, String> paid = payment();
        assertEquals("82.00", paid.get("total"));
        // WeChat (微信) is stored as PM02. The performance record of type 24 points at the payment's
        // id and names staff 1002.
        assertEquals("PM02", paid.get("payment_method_id"));
        Map<String, String> record = DetailSession.rows("SELECT staff_id, staff_name FROM staff_performance WHERE type = 24 AND object_id = ?",
                paid.get("id")).get(0);
        assertEquals("S1002", record.get("staff_id"));
        assertEquals("李小二", record.get("staff_name"));
        Map<String, String> closed = DetailSession.rows("SELECT status, member_id, close_time FROM orders WHERE id = ?", order.orderId).get(0);
        assertEquals("99", closed.get("status"));
        assertEquals("8801", closed.get("member_id"));
        assertTrue(Integer.parseInt(closed.get("close_time")) > 0);
        // the bill came out of the handheld's own printer
        List<String> bill = Files.readAllLines(paper.toPath(), StandardCharsets.UTF_8);
        // The first line of the bill is the shop name from the binding, and 76.00 is 38 x 2.
        assertEquals(bill.toString(), "德拉小馆", bill.get(0).trim());
        assertTrue(bill.toString(), bill.stream().anyMatch(line -> line.startsWith("桌台:A3")));
        assertTrue(bill.toString(), bill.stream().anyMatch(line -> line.startsWith("宫保鸡丁/份") && line.contains("x2") && line.contains("76.00")));
        assertTrue(bill.toString(), bill.stream().anyMatch(line -> line.contains("合计:82.00")));
        assertTrue(bill.toString(), bill.contains("[bitmap left=0 width=350 height=350]"));
        // back on the map the table is free again
        GridView tables = main.findViewById(R.id.gv_main);
        // This wait assumes A3 sits at position 2 of the map. Closing the order frees the table,
        // so its cap drops to 0 once the map reloads.
        AppSession.await(() -> ((Order) tables.getAdapter().getItem(2)).getCap() == 0);
    }

    @Test
    public void payingAnExternalOrderTellsTheCloud() {
        // Source 12 makes the order external (an EXT- number and order_type 12). Its sub-source
        // comes back as the notice's open_id.
        order.write(30, 12, "rJX8tbL8");
        // Logging in first puts a token and host into ApiConfig before the screens start.
        DetailSession.logIn("1002");
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        OrderCashActivity cash = cash(detail);

        payWith(cash, "微信");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        DetailSession.returnTo(detail, cash);

        Map<String, String> notice = DetailSession.rows("SELECT open_id, data FROM cloud_notice WHERE kind = 'order_pay' AND order_id = ?",
                order.orderId).get(0);
        assertEquals("rJX8tbL8", notice.get("open_id"));
        JsonObject paid = JsonParser.parseString(notice.get("data")).getAsJsonObject().getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("微信", paid.get("pay_name").getAsString());
        assertEquals(82.0, paid.get("paid").getAsDouble(), 0.001);
        assertEquals(order.chapterId, paid.get("order_sessions").getAsString());
    }

    @Test
    public void theMemberCardOnTheReaderPays() {
        order.write();
        // The reader returns this card, so VipcardSearchActivity finishes by itself once it has
        // read it.
        System.setProperty(DeviceStandInService.CARD, "text:VIP0001");
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        OrderCashActivity cash = cash(detail);

        payWith(cash, "会员卡");
        VipcardSearchActivity card = DetailSession.started(VipcardSearchActivity.class);
        AppSession.await(card::isFinishing);
        // The results travel back one screen at a time, from the card screen to the cash screen
        // and then to the order screen.
        DetailSession.returnTo(cash, card);
        DetailSession.returnTo(detail, cash);

        assertEquals(1000, shadowOf(detail).getResultCode());
        assertEquals("PM04", payment().get("payment_method_id"));
        // the card's first block, as the reader gives it (Base64)
        assertEquals("VklQMDAwMQAAAAAAAAAAAA==", OrderJourney.one("SELECT member_id FROM orders WHERE id = ?", order.orderId));
    }

    @Test
    public void aRefusedRoundIsNotCharged() {
        // The refused round (status 31) adds 22.00 but leaves the session total alone. The due
        // amount stays 82.00 and does not become 104.00.
        order.refused("K004", "麻婆豆腐/份", "热菜", 22, 1);
        order.write();
        OrderCashActivity cash = cash(order.open(AppSession.startMain("1002")));

        assertEquals("待收 82.00", due(cash));
    }

    @Test
    public void aPrinterOutOfPaperIsToldOnTheCashScreen() throws Exception {
        // The printer reports that it is out of paper. The payment still goes through (1000), but
        // the bill file stays empty and a toast is shown.
        System.setProperty(DeviceStandInService.PRINTER_STATE, "1");
        order.write();
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        OrderCashActivity cash = cash(detail);

        payWith(cash, "支付宝");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        DetailSession.returnTo(detail, cash);

        assertEquals("打印机缺纸，请添加纸张", Screens.toast());
        assertEquals("", new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8));
        assertEquals(1000, shadowOf(detail).getResultCode());
    }

    @Test
    public void wipeToZeroOfTheFenTakesWhatIsLeft() {
        order.goods("K005", "拍黄瓜/份", "凉菜", 12.34, 1, 0);
        // 82 + 12.34 = 94.34. With CF25 on, the 0.04 below the tenth is dropped, so 94.30 is both
        // shown and charged.
        DetailSession.config("CF25", "1");
        order.write();
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        OrderCashActivity cash = cash(detail);

        assertEquals("待收 94.30", due(cash));
        payWith(cash, "银行卡");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        DetailSession.returnTo(detail, cash);
        assertEquals("94.30", payment().get("total"));
    }
}
