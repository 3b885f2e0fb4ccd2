/*
 * Tests of the order screen's "more" menu, run under Robolectric against the shop database. setUp
 * connects the session and builds an order at A4 with two goods, and tearDown clears whatever
 * order the field then holds. Each test writes that order, opens it from the main screen, picks a
 * menu entry by its label, confirms or returns, and then checks the stored rows through SQL. The
 * field's chapterId and orderId tie those queries to the order under test.
 */
package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;
import cn.dradeno.like3phone.activity.SectionCheTaiActivity;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entries of the order screen's "more" menu on the order at table A4: 宫保鸡丁 x1 and 米饭 x2.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    /**
     * Built fresh for each test in setUp; the last test replaces it, so tearDown clears the
     * replacement instead.
     */
    private DetailSession order;

    @Before
    public void setUp() {
        AppSession.connect(1);
        order = DetailSession.at("T04", "A4");
        order.goods("K001", "宫保鸡丁/份", "热菜", 38, 1, 0);
        // Price 2 and count 2 give the row "米饭/碗 x2 4.00" that the first test expects on screen.
        order.goods("K007", "米饭/碗", "主食", 2, 2, 0);
    }

    @After
    public void tearDown() {
        order.clear();
    }

    /**
     * Lists the round's undeleted lines in group_seq order as "types item_name". A line with no
     * name prints as "null", which is how the separator shows up in the check.
     */
    private List<String> savedLines() {
        List<String> lines = new ArrayList<>();
        for (Map<String, String> line : DetailSession.rows("SELECT types, item_name FROM order_item WHERE one_order_id = ? AND deleted = 0"
                + " ORDER BY group_seq", order.chapterId)) {
            lines.add(line.get("types") + " " + line.get("item_name"));
        }
        return lines;
    }

    @Test
    public void aSeparatorLineGoesAfterTheDishesOnce() {
        order.write(20, 11, "POS-0001");
        OrderDetailActivity edit = DetailSession.edit(order.open(AppSession.startMain("1002")));

        DetailSession.more(edit, "分隔线");
        // The second pick must not add a second separator, since the saved lines hold only one "1
        // null".
        DetailSession.more(edit, "分隔线");
        // The separator does not appear among the screen's rows; only the two dishes do.
        assertEquals(Arrays.asList("宫保鸡丁/份 x1 38.00", "米饭/碗 x2 4.00"), DetailSession.rows(edit));
        DetailSession.tap(edit.findViewById(R.id.tv_sure));
        // Waits for the screen to finish before querying, so the query sees what confirming saved.
        AppSession.await(edit::isFinishing);

        // Dishes are stored with type 10 and the separator with type 1, placed after them by
        // group_seq.
        assertEquals(Arrays.asList("10 宫保鸡丁/份", "10 米饭/碗", "1 null"), savedLines());
    }

    @Test
    public void clearingThePlacedRoundTakesItOffTheOrder() {
        order.write(20, 11, "POS-0001");
        OrderDetailActivity edit = DetailSession.edit(order.open(AppSession.startMain("1002")));

        DetailSession.more(edit, "清空");
        assertEquals(Arrays.asList(), DetailSession.rows(edit));
        assertEquals("共0项  总计0.00", DetailSession.total(edit));
        DetailSession.tap(edit.findViewById(R.id.tv_sure));
        AppSession.await(edit::isFinishing);

        assertEquals(Arrays.asList(), savedLines());
        // Clearing marks the round itself deleted, and the order total drops to 0.00.
        assertEquals("1", OrderJourney.one("SELECT deleted FROM one_order WHERE id = ?", order.chapterId));
        assertEquals("0.00", OrderJourney.one("SELECT total FROM orders WHERE id = ?", order.orderId));
    }

    @Test
    public void partOfTheTablesOfAnOrderAreCleared() {
        order.alsoAt("T05", "A5").write();
        OrderDetailActivity detail = order.open(AppSession.startMain("1002"));
        // With a second table written, the title names both tables.
        assertEquals("A4,A5订单", DetailSession.text(detail.getWindow().getDecorView(), R.id.tv_title));

        DetailSession.more(detail, "部分撤台");
        SectionCheTaiActivity section = DetailSession.started(SectionCheTaiActivity.class);
        ListView tables = section.findViewById(R.id.roomtable_list);
        assertEquals(Arrays.asList("A4", "A5"), DetailSession.column(tables, R.id.name));
        // all of them is refused: one table stays with the order
        DetailSession.pick(tables, R.id.name, "A4");
        DetailSession.pick(tables, R.id.name, "A5");
        DetailSession.tap(section.findViewById(R.id.iv_confirm));
        assertEquals(section.getString(R.string.not_allow_close_all), DetailSession.lastToast());
        assertFalse(section.isFinishing());

        // Picking A5 again deselects it and leaves only A4 chosen. This is why A5 is the table
        // that stays with the order.
        DetailSession.pick(tables, R.id.name, "A5");
        DetailSession.tap(section.findViewById(R.id.iv_confirm));
        // Hands the table screen's result back to the order screen, which then sets its own result
        // code of 3.
        DetailSession.returnTo(detail, section);

        assertEquals(3, shadowOf(detail).getResultCode());
        List<String> left = new ArrayList<>();
        for (Map<String, String> position : DetailSession.rows("SELECT position_name FROM order_position WHERE orders_id = ? AND deleted = 0",
                order.orderId)) {
            left.add(position.get("position_name"));
        }
        assertEquals(Arrays.asList("A5"), left);
    }

    /**
     * A tap on a goods of the menu screen, and the spec popup it opens confirmed.
     */
    private static void add(PlaceOrderActivity menu, String category, String title) throws InterruptedException {
        // the menu screen takes one goods a second
        Thread.sleep(1100);
        // Finds the category whose Filter label matches, builds that row's view, and searches its
        // grid for the goods title. getView with no convert view inflates a fresh row each time.
        ListView categories = menu.findViewById(R.id.lv_menu);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (category.equals(((Filter) categories.getAdapter().getItem(i)).getLabel())) {
                GridView goods = categories.getAdapter().getView(i, null, categories).findViewById(R.id.gv_menu);
                for (int j = 0; j < goods.getAdapter().getCount(); j++) {
                    if (title.equals(((Listable) goods.getAdapter().getItem(j)).getTitle())) {
                        DetailSession.tap(goods.getAdapter().getView(j, null, goods));
                        // The tap on a goods opens a spec popup, and the latest popup is taken to
                        // be that one.
                        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                        DetailSession.tap(popup.getContentView().findViewById(R.id.verify));
                        return;
                    }
                }
            }
        }
        // Reached when no category matches, or when the category matches but none of its goods
        // carry the title.
        throw new AssertionError("no " + title);
    }

    @Test
    public void hangAndPlacePlacesTheNewDishesHeld() throws Exception {
        // Replaces setUp's order, so tearDown clears this one.
        order = DetailSession.at("T04", "A4").write(0, 11, "POS-0001");
        MainActivity main = AppSession.startMain("1002");
        // a table whose order has no round yet: a second tap goes straight to ordering
        GridView tables = main.findViewById(R.id.gv_main);
        // Slot 3 of the main grid is checked to be table A4 before it is tapped.
        int position = 3;
        assertEquals("A4", ((Order) tables.getAdapter().getItem(position)).getRemark());
        tables.performItemClick(null, position, position);
        tables.performItemClick(null, position, position);
        PlaceOrderActivity menu = DetailSession.started(PlaceOrderActivity.class);
        // add reads the category adapter, so it waits until the menu has loaded one.
        AppSession.await(() -> ((ListView) menu.findViewById(R.id.lv_menu)).getAdapter() != null);
        add(menu, "热菜", "宫保鸡丁");
        add(menu, "主食", "米饭");
        DetailSession.tap(menu.findViewById(R.id.next));
        OrderDetailActivity detail = DetailSession.started(OrderDetailActivity.class);
        AppSession.await(() -> ((ListView) detail.findViewById(R.id.lv_order_detail)).getAdapter() != null);
        // Rows are taken before hanging. They include a seat fee of 2 × 2 = 4.00 that was never
        // added by hand.
        List<String> before = DetailSession.rows(detail);

        DetailSession.more(detail, "叫起下单");
        AppSession.await(detail::isFinishing);

        assertEquals(20, shadowOf(detail).getResultCode());
        // The order has a single round, the one just placed.
        Map<String, String> round = DetailSession.rows("SELECT id, status, total FROM one_order WHERE order_id = ?", order.orderId).get(0);
        assertEquals("20", round.get("status"));
        List<String> held = new ArrayList<>();
        // parent_id = '' keeps only top-level lines.
        for (Map<String, String> line : DetailSession.rows("SELECT item_name, serve_on_call FROM order_item WHERE one_order_id = ?"
                + " AND parent_id = '' ORDER BY group_seq", round.get("id"))) {
            held.add(line.get("item_name") + " " + line.get("serve_on_call"));
        }
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00", "米饭/碗 x1 2.00"), before);
        // Every top-level line, the seat fee included, is held with serve_on_call 1.
        assertEquals(Arrays.asList("餐位费/位 1", "宫保鸡丁/份 1", "米饭/碗 1"), held);
        // 4.00 + 38.00 + 2.00 = 44.00, the sum of the rows captured before hanging.
        assertEquals("44.00", round.get("total"));
    }
}
