package cn.dradeno.like3phone.detail;

import static cn.dradeno.like3phone.detail.OrderJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.ErrorPrintActivity;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;
import cn.dradeno.like3phone.print.PrintManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A round placed on table A3 and confirmed, as the shop's place style has it (the seed's
 * ack_at_once 0: a placed round waits for confirming; 1: it is confirmed at once).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPlaceTest {

    private List<Map<String, String>> stocks;

    private String ackAtOnce;

    @Before
    public void setUp() {
        AppSession.noon();
        clearTable("T03");
        stocks = stocks();
        ackAtOnce = one("SELECT cfg_value FROM shop_config WHERE id = 'CF21'");
    }

    @After
    public void tearDown() {
        MasterStandIn.execute("UPDATE shop_config SET cfg_value = ? WHERE id = 'CF21'", ackAtOnce);
        clearTable("T03");
        restore(stocks);
        AppSession.restoreZone();
    }

    private static double stock(String sku) {
        return Double.parseDouble(one("SELECT stock FROM sku_stock WHERE sku_id = ? AND deleted = 0", sku));
    }

    private static double countdown(String sku) {
        return Double.parseDouble(one("SELECT soldout_countdown FROM sku_soldout WHERE sku_id = ? AND deleted = 0", sku));
    }

    @Test
    public void theMenuOpenedAgainChargesThePositionFeeOnce() {
        MainActivity main = login(1);
        openTable(main, "A3", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A3");
        menu.screen.onBackPressed();
        menu.returnTo(main);
        Step<PlaceOrderActivity> again = doubleTap(main, "A3");
        add(again.screen, "酒水", "酸梅汤");
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "酸梅汤/杯 x1 8.00"), rows(next(again.screen).screen));
    }

    @Test
    public void aPlacedRoundWaitsForConfirming() {
        double drinks = stock("K008");
        MainActivity main = login(1);
        openTable(main, "A3", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A3");
        add(menu.screen, "热菜", "宫保鸡丁");
        add(menu.screen, "酒水", "酸梅汤");
        Step<OrderDetailActivity> detail = next(menu.screen);
        // the position fee is charged for the two guests
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "酸梅汤/杯 x1 8.00"), rows(detail.screen));
        assertEquals("共3项  总计50.00", total(detail.screen));

        long placedAt = System.currentTimeMillis() / 1000L;
        place(detail);
        assertEquals(20, shadowOf(detail.screen).getResultCode());

        String orderId = orderAt("T03");
        List<Map<String, String>> rounds = rounds(orderId);
        assertEquals(1, rounds.size());
        String round = rounds.get(0).get("id");
        assertEquals("20 50.00 50.00", rounds.get(0).get("status") + " " + rounds.get(0).get("total") + " " + rounds.get(0).get("receivable"));
        assertEquals(Arrays.asList("1 10 K012 餐位费/位 x2 2 0", "2 20 K001 宫保鸡丁/份 x1 38 0", "3 10 K008 酸梅汤/杯 x1 8 0",
                "K001<0 42 O01 不辣 x1 0 0"), lines(round));
        assertEquals("50.00 50.00", one("SELECT CONCAT(total, ' ', amount) FROM orders WHERE id = ?", orderId));
        assertEquals(Arrays.asList("21 李小二"), staff(round));
        // the waiter placed it now, not when the table was opened
        assertTrue(Long.parseLong(one("SELECT op_time FROM staff_performance WHERE object_id = ?", round)) >= placedAt);
        // nothing is taken off the stock before the round is confirmed
        assertEquals(drinks, stock("K008"), 0.001);

        detail.returnTo(menu.screen);
        menu.returnTo(main);
        awaitCap(main, "A3", 3);
        Step<OrderDetailActivity> view = openOrder(main, "A3");
        assertEquals(20, view.intent.getIntExtra("status", -1));
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "酸梅汤/杯 x1 8.00", "下单:李小二"), rows(view.screen));
        assertEquals("共3项  总计50.00", total(view.screen));
        assertEquals(View.VISIBLE, view.screen.findViewById(R.id.tv_sure).getVisibility());
    }

    @Test
    public void confirmingTheWaitingRoundTakesItsStockAndPrintsIt() throws Exception {
        MainActivity main = login(1);
        openTable(main, "A3", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A3");
        add(menu.screen, "酒水", "酸梅汤");
        Step<OrderDetailActivity> detail = next(menu.screen);
        addTemporaryDish(detail.screen, "红烧肉", "大份", "48", "厨房打印机");
        place(detail);
        detail.returnTo(menu.screen);
        menu.returnTo(main);
        awaitCap(main, "A3", 3);
        String orderId = orderAt("T03");
        String round = rounds(orderId).get(0).get("id");
        double drinks = stock("K008");

        Step<OrderDetailActivity> view = openOrder(main, "A3");
        long confirmedAt = System.currentTimeMillis();
        tap(view.screen.findViewById(R.id.tv_sure));
        AppSession.await(() -> view.screen.findViewById(R.id.tv_chase_order).getVisibility() == View.VISIBLE);

        assertEquals("30", rounds(orderId).get(0).get("status"));
        assertEquals(Arrays.asList("21 李小二", "22 李小二"), staff(round));
        assertEquals(drinks - 1, stock("K008"), 0.001);
        assertEquals(View.GONE, view.screen.findViewById(R.id.tv_sure).getVisibility());
        // the dish off the menu goes to the printer it was given
        String orderNum = one("SELECT order_num FROM orders WHERE id = ?", orderId);
        // and the whole order goes on the pass's ticket and the handheld's receipt
        assertEquals(Arrays.asList("传菜口打印机(点菜单): 餐位费/位, 酸梅汤/杯, 红烧肉/大份", "内置打印机(下单确认单): 餐位费/位, 酸梅汤/杯, 红烧肉/大份",
                "厨房打印机(传菜单): 红烧肉/大份", "厨房打印机(厨房单): 红烧肉/大份"), tickets(MasterStandIn.printed(orderNum, confirmedAt, 4)));
    }

    @Test
    public void confirmingAComboSendsItsChosenDishToThePrinterItsGoodsRuleNames() throws Exception {
        MainActivity main = login(1);
        openTable(main, "A3", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A3");
        pause(1100);
        goodsCell(menu.screen, "套餐", "商务套餐").performClick();
        idle();
        // 麻婆豆腐 chosen in the combo's first section
        Dialog select = ShadowDialog.getLatestDialog();
        ListView sections = select.findViewById(R.id.bundle_list);
        GridView section = sections.getAdapter().getView(0, null, sections).findViewById(R.id.bundle_item);
        DetailSession.tap(section.getAdapter().getView(0, null, section).findViewById(R.id.bundle_add_item));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView candidates = chooser.findViewById(R.id.select_list);
        for (int i = 0; i < candidates.getAdapter().getCount(); i++) {
            TextView name = candidates.getAdapter().getView(i, null, candidates).findViewById(R.id.select_name);
            if (name.getText().toString().startsWith("麻婆豆腐")) {
                candidates.performItemClick(null, i, i);
            }
        }
        tap(chooser.findViewById(R.id.select_confirm));
        tap(select.findViewById(R.id.confirm));
        Step<OrderDetailActivity> detail = next(menu.screen);
        place(detail);
        detail.returnTo(menu.screen);
        menu.returnTo(main);
        awaitCap(main, "A3", 3);
        String orderNum = one("SELECT order_num FROM orders WHERE id = ?", orderAt("T03"));

        Step<OrderDetailActivity> view = openOrder(main, "A3");
        long confirmedAt = System.currentTimeMillis();
        tap(view.screen.findViewById(R.id.tv_sure));
        AppSession.await(() -> view.screen.findViewById(R.id.tv_chase_order).getVisibility() == View.VISIBLE);

        // the seed's goods_printer rule sends 麻婆豆腐 (G003) to the kitchen, inside a combo too
        List<String> tickets = tickets(MasterStandIn.printed(orderNum, confirmedAt, 4));
        assertTrue(tickets.toString(), tickets.containsAll(Arrays.asList(
                "厨房打印机(传菜单): (套)麻婆豆腐/份", "厨房打印机(厨房单): (套)麻婆豆腐/份")));
    }

    @Test
    public void aPrintThatFailedIsPrintedAgainFromTheErrorScreen() throws Exception {
        MainActivity main = login(1);
        String orderId = placeRound(main, "A3", "T03", "热菜/宫保鸡丁");
        String orderNum = one("SELECT order_num FROM orders WHERE id = ?", orderId);
        Step<OrderDetailActivity> view = openOrder(main, "A3");
        // the printing is not set up: confirming opens the error screen
        PrintManager printing = PrintManager.getInstance();
        ReflectionHelpers.setStaticField(PrintManager.class, "instance", null);
        tap(view.screen.findViewById(R.id.tv_sure));
        Step<ErrorPrintActivity> error = started(view.screen, ErrorPrintActivity.class);
        ReflectionHelpers.setStaticField(PrintManager.class, "instance", printing);
        assertEquals(view.screen.getString(R.string.print_err), ((TextView) error.screen.findViewById(R.id.alert_hint)).getText().toString());

        long retriedAt = System.currentTimeMillis();
        tap(error.screen.findViewById(R.id.alert_positive));
        error.returnTo(view.screen);

        assertEquals(Arrays.asList("传菜口打印机(点菜单): 餐位费/位, 宫保鸡丁/份", "内置打印机(下单确认单): 餐位费/位, 宫保鸡丁/份",
                "厨房打印机(传菜单): 宫保鸡丁/份", "厨房打印机(厨房单): 宫保鸡丁/份"), tickets(MasterStandIn.printed(orderNum, retriedAt, 4)));
    }

    @Test
    public void aRoundIsConfirmedAtOnceWhenTheShopsPlaceStyleSaysSo() {
        MasterStandIn.execute("UPDATE shop_config SET cfg_value = '1' WHERE id = 'CF21'");
        double drinks = stock("K008");
        double smallFish = countdown("K003");
        MainActivity main = login(2);
        String orderId = placeRound(main, "A3", "T03", "酒水/酸梅汤", "热菜/水煮鱼/小份", "酒水/酸梅汤");

        List<Map<String, String>> rounds = rounds(orderId);
        String round = rounds.get(0).get("id");
        assertEquals("30 78.00", rounds.get(0).get("status") + " " + rounds.get(0).get("total"));
        // the same drink twice is one line of two
        assertEquals(Arrays.asList("1 10 K012 餐位费/位 x2 2 0", "2 20 K003 水煮鱼/小份 x1 58 0", "3 10 K008 酸梅汤/杯 x2 8 0",
                "K003<0 42 O02 微辣 x1 0 0"), lines(round));
        assertEquals(Arrays.asList("21 李小二", "22 李小二"), staff(round));
        assertEquals(drinks - 2, stock("K008"), 0.001);
        assertEquals(smallFish - 1, countdown("K003"), 0.001);

        Step<OrderDetailActivity> view = openOrder(main, "A3");
        assertEquals(30, view.intent.getIntExtra("status", -1));
        assertEquals(View.VISIBLE, view.screen.findViewById(R.id.tv_chase_order).getVisibility());
    }

    @Test
    public void callUpConfirmHoldsEveryDishOfTheRound() {
        double drinks = stock("K008");
        MainActivity main = login(1);
        String orderId = placeRound(main, "A3", "T03", "热菜/宫保鸡丁", "酒水/酸梅汤");
        String round = rounds(orderId).get(0).get("id");

        Step<OrderDetailActivity> view = openOrder(main, "A3");
        more(view.screen, view.screen.getString(R.string.call_up_confirm));
        AppSession.await(() -> view.screen.findViewById(R.id.tv_chase_order).getVisibility() == View.VISIBLE);

        assertEquals("30", rounds(orderId).get(0).get("status"));
        // the dish is held until it is called; the position fee and the drink are not dishes
        assertEquals(Arrays.asList("1 10 K012 餐位费/位 x2 2 0", "2 20 K001 宫保鸡丁/份 x1 38 1", "3 10 K008 酸梅汤/杯 x1 8 0",
                "K001<0 42 O01 不辣 x1 0 0"), lines(round));
        assertEquals(Arrays.asList("21 李小二", "22 李小二"), staff(round));
        assertEquals(drinks - 1, stock("K008"), 0.001);
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 叫起 /不辣", "酸梅汤/杯 x1 8.00", "下单:李小二"),
                rows(view.screen));
    }
}
