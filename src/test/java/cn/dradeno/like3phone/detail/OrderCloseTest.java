/*
 * Tests closing a settled order at table A1 from the order screen. setUp and tearDown save and
 * restore CF21, the stocks and the clock, and clear table T01 on both sides. The test places a
 * round and marks it settled in the database with a cashier staff row. It then restarts the main
 * screen, opens the order, taps close, and checks the stored status and close time.
 */
package cn.dradeno.like3phone.detail;

import static cn.dradeno.like3phone.detail.OrderJourney.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An order the shop's cashier has settled is closed from the order screen (关台) and its table,
 * A1, is free again.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCloseTest {

    /**
     * Stock snapshot taken in setUp and put back by restore in tearDown.
     */
    private List<Map<String, String>> stocks;

    /**
     * CF21's value from before setUp sets it to '1', restored in tearDown.
     */
    private String ackAtOnce;

    @Before
    public void setUp() {
        AppSession.noon();
        clearTable("T01");
        stocks = stocks();
        ackAtOnce = one("SELECT cfg_value FROM shop_config WHERE id = 'CF21'");
        MasterStandIn.execute("UPDATE shop_config SET cfg_value = '1' WHERE id = 'CF21'");
    }

    @After
    public void tearDown() {
        MasterStandIn.execute("UPDATE shop_config SET cfg_value = ? WHERE id = 'CF21'", ackAtOnce);
        clearTable("T01");
        restore(stocks);
        AppSession.restoreZone();
    }

    @Test
    public void aSettledOrderIsClosedAndItsTableFreed() {
        MainActivity main = login(2);
        String orderId = placeRound(main, "A1", "T01", "酒水/酸梅汤");
        String round = rounds(orderId).get(0).get("id");
        // the cashier takes the money at the shop's till
        MasterStandIn.execute("UPDATE one_order SET status = 90 WHERE id = ?", round);
        // A type 24 staff row for the round, which the order screen shows as "收银:王收银".
        MasterStandIn.execute("INSERT INTO staff_performance (id, shop_id, type, object_id, staff_id, staff_num, staff_name, op_time)"
                + " VALUES (?, ?, 24, ?, 'S1003', '1003', '王收银', UNIX_TIMESTAMP())", "SP" + round, MasterStandIn.SHOP_ID, round);

        // A new main screen is started after the direct database writes.
        main = AppSession.startMain("1002");
        Step<OrderDetailActivity> view = openOrder(main, "A1");
        assertEquals(90, view.intent.getIntExtra("status", -1));
        // Seat fee 4.00 plus one drink at 8.00, followed by the placing waiter and the cashier.
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "酸梅汤/杯 x1 8.00", "下单:李小二", "收银:王收银"), rows(view.screen));

        // Taken in seconds before the tap, so a close_time stamped during closing is at least this
        // value.
        long closedAt = System.currentTimeMillis() / 1000L;
        tap(view.screen.findViewById(R.id.tv_close_table));
        AppSession.await(view.screen::isFinishing);
        // Closing finishes the screen with result code 1001 and sets the order's status to 99.
        assertEquals(1001, shadowOf(view.screen).getResultCode());
        assertEquals("99", one("SELECT status FROM orders WHERE id = ?", orderId));
        assertTrue(Long.parseLong(one("SELECT close_time FROM orders WHERE id = ?", orderId)) >= closedAt);

        view.returnTo(main);
        awaitCap(main, "A1", 0);
    }
}
