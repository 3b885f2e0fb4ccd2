/*
 * Robolectric tests that seed one acked order at table A3 through DetailSession, open its detail
 * screen as staff 1001, and drive PushorHangFoodActivity from the detail screen's more menu, once
 * to urge and once to call up. setUp connects in db mode 1, writes three goods and keeps the item
 * ids of the fish and the drink, which the tests then use as keys in SQL lookups. The urge test
 * checks the urging row, the printed tickets and the voice queue entry. The call-up test checks
 * the cleared serve_on_call flag, the detail row, the order total and the absence of any urging
 * row.
 */
package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PushorHangFoodActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Urging and calling up the dishes of the acked order at table A3: 水煮鱼 (made by 厨房打印机 and
 * 出品屏, which the voice box PO02 announces) and 米饭 go to the kitchen now, 酸梅汤 is held.
 */
@RunWith(RobolectricTestRunner.class)
public class UrgeHoldTest {

    /**
     * Built fresh in setUp and cleared in tearDown, so each test starts from the same three-line
     * order.
     */
    private DetailSession order;
    /**
     * Item ids returned by goods(), matched against order_item_urging.order_item_id,
     * voice_play_queue.obj_id and order_item.id.
     */
    private String fish;
    private String drink;

    @Before
    public void setUp() {
        AppSession.connect(1);
        order = DetailSession.at("T03", "A3");
        // The arguments are code, name, category, price, quantity and a last flag; the flag is 1
        // only for the drink, the dish the class comment calls held.
        fish = order.goods("K002", "水煮鱼/大份", "热菜", 88, 1, 0);
        order.goods("K007", "米饭/碗", "主食", 2, 2, 0);
        drink = order.goods("K008", "酸梅汤/杯", "酒水", 8, 2, 1);
        // write() comes after every goods() call, so each test opens a detail screen holding all
        // three lines.
        order.write();
    }

    @After
    public void tearDown() {
        order.clear();
    }

    @Test
    public void anUrgedDishIsRecordedPrintedAndAnnounced() throws Exception {
        // Staff number 1001 is the login that the urging row later records as S1001.
        OrderDetailActivity detail = order.open(AppSession.startMain("1001"));

        DetailSession.more(detail, "催菜");
        PushorHangFoodActivity urge = DetailSession.started(PushorHangFoodActivity.class);
        assertEquals("催菜", DetailSession.text(urge.getWindow().getDecorView(), R.id.tv_title));
        ListView dishes = urge.findViewById(R.id.push_list);
        // the held 酸梅汤 is not offered
        assertEquals(Arrays.asList("水煮鱼/大份", "米饭/碗"), DetailSession.column(dishes, R.id.item_name));
        // Only the fish is picked, so the tickets and voice entry below name it alone.
        DetailSession.pick(dishes, R.id.item_name, "水煮鱼/大份");
        DetailSession.tap(urge.findViewById(R.id.iv_confirm));
        // Waits for the urge screen to finish before any database row is read.
        AppSession.await(urge::isFinishing);

        Map<String, String> urging = DetailSession.rows("SELECT type, staff_id FROM order_item_urging WHERE order_item_id = ?", fish).get(0);
        assertEquals("2", urging.get("type"));
        assertEquals("S1001", urging.get("staff_id"));
        // Two tickets of the 催菜单 kind are expected, one per device, each holding only the urged
        // fish; rice was offered but not picked.
        assertEquals(Arrays.asList("出品屏: [水煮鱼/大份 x1]", "厨房打印机: [水煮鱼/大份 x1]"), order.tickets("催菜单", 2));
        // The voice row is polled for until it appears, and only then read.
        AppSession.await(() -> !DetailSession.rows("SELECT id FROM voice_play_queue WHERE obj_id = ?", fish).isEmpty());
        Map<String, String> voice = DetailSession.rows("SELECT pos_owner_id, voice_msg FROM voice_play_queue WHERE obj_id = ?", fish).get(0);
        assertEquals("PO02", voice.get("pos_owner_id"));
        // The message joins the table, the dish name and the action, then a fixed phrase.
        assertEquals("A3，水煮鱼/大份，催菜，正在优先派工", voice.get("voice_msg"));
    }

    @Test
    public void aHeldDishCalledUpGoesToTheKitchen() {
        OrderDetailActivity detail = order.open(AppSession.startMain("1001"));
        // Row 2 is the drink, the third line; 8.00 × 2 gives 16.00, and the trailing 叫起 marks it
        // as held.
        assertEquals("酸梅汤/杯 x2 16.00 叫起", DetailSession.rows(detail).get(2));

        DetailSession.more(detail, "叫起");
        PushorHangFoodActivity callUp = DetailSession.started(PushorHangFoodActivity.class);
        ListView dishes = callUp.findViewById(R.id.push_list);
        // Only the held drink is offered here, the reverse of the urge list.
        assertEquals(Arrays.asList("酸梅汤/杯"), DetailSession.column(dishes, R.id.item_name));
        DetailSession.pick(dishes, R.id.item_name, "酸梅汤/杯");
        DetailSession.tap(callUp.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, callUp);

        // Calling up sets serve_on_call to 0 on the drink's own row.
        assertEquals("0", OrderJourney.one("SELECT serve_on_call FROM order_item WHERE id = ?", drink));
        assertEquals("酸梅汤/杯 x2 16.00", DetailSession.rows(detail).get(2));
        // The total counts every line: 88 × 1 + 2 × 2 + 8 × 2 = 108.00 for 3 items.
        assertEquals("共3项  总计108.00", DetailSession.total(detail));
        // Calling up writes no urging row, unlike the urge screen.
        assertTrue(DetailSession.rows("SELECT id FROM order_item_urging WHERE order_item_id = ?", drink).isEmpty());
    }
}
