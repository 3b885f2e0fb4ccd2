/*
 * Tests of adding dishes to an order at table A2 whose first round is already placed. setUp fixes
 * the clock, clears table T02, snapshots stocks, and saves shop_config CF21 before setting it to
 * '1'; tearDown puts each of these back. The tests use the statically imported OrderJourney
 * helpers to log in, place a round, open the order and step between screens, then read rounds,
 * lines and staff rows by SQL.
 */
package cn.dradeno.like3phone.detail;

import static cn.dradeno.like3phone.detail.OrderJourney.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;
import cn.dradeno.like3phone.activity.ReturnFoodActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * More dishes for an order whose round is confirmed (table A2): 追单 opens the menu, its next the
 * order screen, whose 下单 adds a round; a round added elsewhere shows when the screen reads the
 * order again.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAppendTest {

    /**
     * Snapshot taken before each test and written back by restore in tearDown.
     */
    private List<Map<String, String>> stocks;

    /**
     * Holds CF21's value from before setUp overwrites it; tearDown writes it back.
     */
    private String ackAtOnce;

    @Before
    public void setUp() {
        AppSession.noon();
        clearTable("T02");
        stocks = stocks();
        // Read before the update below, or the saved value would already be '1'.
        ackAtOnce = one("SELECT cfg_value FROM shop_config WHERE id = 'CF21'");
        MasterStandIn.execute("UPDATE shop_config SET cfg_value = '1' WHERE id = 'CF21'");
    }

    @After
    public void tearDown() {
        MasterStandIn.execute("UPDATE shop_config SET cfg_value = ? WHERE id = 'CF21'", ackAtOnce);
        clearTable("T02");
        restore(stocks);
        AppSession.restoreZone();
    }

    @Test
    public void chasingTheOrderAddsARound() {
        MainActivity main = login(1);
        String orderId = placeRound(main, "A2", "T02", "热菜/宫保鸡丁");
        Step<OrderDetailActivity> view = openOrder(main, "A2");
        // The order screen opens with status 30, the same status the added round is stored with.
        assertEquals(30, view.intent.getIntExtra("status", -1));
        tap(view.screen.findViewById(R.id.tv_chase_order));
        Step<PlaceOrderActivity> menu = menu(view.screen);
        assertEquals(101, menu.intent.getIntExtra("status", -1));
        add(menu.screen, "主食", "米饭");
        Step<OrderDetailActivity> chase = next(menu.screen);
        // only what is added now, with no second position fee
        assertEquals(Arrays.asList("米饭/碗 x1 2.00"), rows(chase.screen));
        place(chase);

        // The second round is the one this chase just added.
        List<Map<String, String>> rounds = rounds(orderId);
        assertEquals(2, rounds.size());
        String added = rounds.get(1).get("id");
        // One rice at price 2 gives the round total of 2.00.
        assertEquals("30 2.00", rounds.get(1).get("status") + " " + rounds.get(1).get("total"));
        // the new line goes on after the order's earlier lines
        assertEquals(Arrays.asList("3 10 K007 米饭/碗 x1 2 0"), lines(added));
        assertEquals(Arrays.asList("21 李小二", "22 李小二"), staff(added));
        // Total and amount both become 4.00 + 38.00 + 2.00 = 44.00 across the two rounds.
        assertEquals("44.00 44.00", one("SELECT CONCAT(total, ' ', amount) FROM orders WHERE id = ?", orderId));

        // back through the menu and the order screen to the map
        chase.returnTo(menu.screen);
        menu.returnTo(view.screen);
        view.returnTo(main);
        awaitCap(main, "A2", 3);
        // On reopening, each round's dishes are followed by a line naming the waiter who placed
        // it.
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "下单:李小二", "米饭/碗 x1 2.00", "下单:李小二"),
                rows(openOrder(main, "A2").screen));
    }

    @Test
    public void backFromTheReturnScreenTheOrderIsReadAgain() {
        // the owner, who may return dishes
        MainActivity main = login(2, "0");
        String orderId = placeRound(main, "A2", "T02", "热菜/宫保鸡丁");
        Step<OrderDetailActivity> view = openOrder(main, "A2");
        more(view.screen, view.screen.getString(R.string.return_food));
        // The return screen is started for a result, so the test waits for that start and keeps
        // its intent to answer later.
        AppSession.await(() -> shadowOf(view.screen).peekNextStartedActivityForResult() != null);
        Intent returnScreen = shadowOf(view.screen).getNextStartedActivityForResult().intent;
        assertEquals(ReturnFoodActivity.class.getName(), returnScreen.getComponent().getClassName());

        // meanwhile another handheld adds a round
        String round = "R" + System.nanoTime();
        // Writes a second round straight to the database, with total 2 and status 30, plus one
        // rice line at group_seq 3. No staff row is written for it.
        MasterStandIn.execute("INSERT INTO one_order (id, shop_id, order_id, order_src, create_time, total, receivable, status)"
                + " VALUES (?, 1, ?, 11, UNIX_TIMESTAMP() + 1, 2, 2, 30)", round, orderId);
        MasterStandIn.execute("INSERT INTO order_item (id, shop_id, one_order_id, types, item_id, item_name, category_name, counts, price,"
                + " display_price, final_price, group_seq) VALUES (?, 1, ?, 10, 'K007', '米饭/碗', '主食', 1, 2, 2, 2, 3)",
                round + "1", round);

        // Answering the return screen with result code 14005 is what makes the order screen read
        // the order again.
        shadowOf(view.screen).receiveResult(returnScreen, 14005, new Intent());
        // The reread finishes asynchronously, so the test waits for the fourth row.
        AppSession.await(() -> rows(view.screen).size() == 4);
        // The inserted round shows its rice with no "下单:" line, matching the absence of any staff
        // row for it.
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "下单:店长", "米饭/碗 x1 2.00"), rows(view.screen));
        // Three items, seat fee, dish and rice, total 4.00 + 38.00 + 2.00 = 44.00.
        assertEquals("共3项  总计44.00", total(view.screen));
    }
}
