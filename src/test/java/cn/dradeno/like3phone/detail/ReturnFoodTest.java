/*
 * Tests returning dishes (退菜) from an order that DetailSession seeds directly in the store at
 * T03/A3. The goods are declared in setUp, and each test adds extras (a gift, an earlier return, a
 * combo) before calling write(). Returns go through ReturnFoodActivity from the more menu, or
 * straight from a row. Each dish then gets a ReturnItemActivity for count and reason, and its
 * result is handed back with DetailSession.returnTo. The tests then check the screen rows, the
 * order totals, the refund round's lines, the staff_performance records, stock SS1 and the kitchen
 * tickets. Teardown removes the order and writes the SS1 stock back.
 */
package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.CustomRefuseEditActivity;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.ReturnFoodActivity;
import cn.dradeno.like3phone.activity.ReturnItemActivity;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.Keys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Returning dishes of an acked order at table A3: 宫保鸡丁 x2 (不辣), 米饭 x3 and 酸梅汤 x2, whose
 * stock is traced (sku_stock SS1).
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnFoodTest {

    /**
     * Builds the seeded order and reads it back (ids, rows, tickets); clear() in tearDown removes
     * it.
     */
    private DetailSession order;
    /**
     * Ids returned by goods(); a refund line carries its dish's id as core_item_id.
     */
    private String chicken;
    private String rice;
    private String drink;
    /**
     * SS1 before the test; tests compare against it, and tearDown writes it back.
     */
    private double stock;

    @Before
    public void setUp() {
        AppSession.connect(1);
        order = DetailSession.at("T03", "A3");
        // 38 x 2 + 2 x 3 + 8 x 2 = 98, the total the screen shows before any return.
        chicken = order.goods("K001", "宫保鸡丁/份", "热菜", 38, 2, 0);
        order.option(chicken, "O01", "不辣");
        rice = order.goods("K007", "米饭/碗", "主食", 2, 3, 0);
        drink = order.goods("K008", "酸梅汤/杯", "酒水", 8, 2, 0);
        stock = Double.parseDouble(OrderJourney.one("SELECT stock FROM sku_stock WHERE id = 'SS1'"));
    }

    @After
    public void tearDown() {
        // Clear the order first, then write the stock back as a single UPDATE on the master,
        // asserting that it succeeded.
        order.clear();
        // the returns put stock back: the next tests find the seed's
        assertTrue(MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), Collections.singletonList(
                new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("sku_stock").addTarget("SS1").put("stock", stock).build())));
    }

    private OrderDetailActivity open() {
        // Staff number "0", which the placing record of the refund round carries (staff_num 0).
        MainActivity main = AppSession.startMain("0");
        return order.open(main);
    }

    /**
     * Finds the row by its goods_name text among rows built fresh from the adapter; fails if no
     * row matches.
     */
    private static View returnRow(ReturnFoodActivity returns, String name) {
        ListView list = returns.findViewById(R.id.return_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (DetailSession.text(row, R.id.goods_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void reason(ReturnItemActivity item, String reason) {
        ListView reasons = item.findViewById(R.id.return_reason_list);
        for (int i = 0; i < reasons.getAdapter().getCount(); i++) {
            if (DetailSession.text(reasons.getAdapter().getView(i, null, reasons), R.id.reason_name).equals(reason)) {
                // Only the position matters to the reason list's listener here, so no row view is
                // passed.
                reasons.performItemClick(null, i, i);
                DetailSession.idle();
                return;
            }
        }
        throw new AssertionError("no reason " + reason);
    }

    /**
     * Tapping return_num opens the number dialog. The keys are pressed in order, and CONFIRM
     * submits them.
     */
    private static void count(ReturnItemActivity item, Key... keys) {
        DetailSession.tap(item.findViewById(R.id.return_num));
        InputDialog number = (InputDialog) ShadowDialog.getLatestDialog();
        for (Key key : keys) {
            Keys.press(number.getKeyboard(), key);
        }
        Keys.press(number.getKeyboard(), KeyDefinitions.CONFIRM_KEY);
    }

    /**
     * The custom reason, typed in CustomRefuseEditActivity.
     */
    private static void customReason(ReturnItemActivity item, String text) {
        // The 自定义 entry starts CustomRefuseEditActivity; its result goes back to the item screen
        // like any started screen's.
        reason(item, "自定义");
        CustomRefuseEditActivity custom = DetailSession.started(CustomRefuseEditActivity.class);
        ((EditText) custom.findViewById(R.id.refuse_reason)).setText(text);
        DetailSession.tap(custom.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(item, custom);
    }

    /**
     * Every line of the order's rounds other than the seeded one, as "name counts core_item_id",
     * with "part" when parent_id is set. Parts carry an empty core_item_id, hence the double
     * space. Sorted, because the rows come back in no set order.
     */
    private List<String> refundLines() {
        List<String> lines = new ArrayList<>();
        for (Map<String, String> row : DetailSession.rows("SELECT i.item_name, i.counts, i.core_item_id, i.parent_id <> '' AS part"
                + " FROM order_item i JOIN one_order c ON c.id = i.one_order_id"
                + " WHERE c.order_id = ? AND c.id <> ?", order.orderId, order.chapterId)) {
            lines.add(row.get("item_name") + " " + row.get("counts") + " " + row.get("core_item_id") + ("1".equals(row.get("part")) ? " part" : ""));
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void returnedDishesGoBackAsNegativeLinesAndRestoreTheirStock() throws Exception {
        order.write();
        // the amount due was rounded down below the total
        assertTrue(MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), Collections.singletonList(
                new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders").addTarget(order.orderId).put("amount", 97.5).build())));
        OrderDetailActivity detail = open();
        assertEquals("共3项  总计98.00", DetailSession.total(detail));

        DetailSession.more(detail, "退菜");
        ReturnFoodActivity returns = DetailSession.started(ReturnFoodActivity.class);
        DetailSession.tap(returnRow(returns, "宫保鸡丁/份").findViewById(R.id.return_food));
        ReturnItemActivity item = DetailSession.started(ReturnItemActivity.class);
        // The count starts at the line's whole count, 2.00.
        assertEquals("2.00", DetailSession.text(item.getWindow().getDecorView(), R.id.return_num));
        reason(item, "客人不要了");
        count(item, KeyDefinitions.KEY_1);
        DetailSession.tap(item.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(returns, item);
        assertEquals("数量:1.0  理由:客人不要了", DetailSession.text(returnRow(returns, "宫保鸡丁/份"), R.id.return_detail));

        DetailSession.tap(returnRow(returns, "酸梅汤/杯").findViewById(R.id.return_food));
        item = DetailSession.started(ReturnItemActivity.class);
        count(item, KeyDefinitions.KEY_1);
        // The count is set before the custom reason, since choosing the reason sends this screen
        // through another activity.
        customReason(item, "太甜了");
        DetailSession.returnTo(returns, item);

        DetailSession.tap(returns.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, returns);
        // Three original rows plus two returned ones; the return is written in the background,
        // hence the wait.
        AppSession.await(() -> DetailSession.rows(detail).size() == 5);

        List<String> rows = DetailSession.rows(detail);
        assertEquals(Arrays.asList("宫保鸡丁/份 x2 76.00", "米饭/碗 x3 6.00", "酸梅汤/杯 x2 16.00"), rows.subList(0, 3));
        // the returned lines follow in their own round, in no set order
        List<String> returned = new ArrayList<>(rows.subList(3, 5));
        Collections.sort(returned);
        assertEquals(Arrays.asList("宫保鸡丁/份 x-1 退", "酸梅汤/杯 x-1 退"), returned);
        // 98 − 38 − 8 = 52.00.
        assertEquals("共5项  总计52.00", DetailSession.total(detail));
        // The amount drops by the same 46, from 97.50 to 51.50, keeping the 0.50 rounded off.
        assertEquals("52.00 51.50", OrderJourney.one("SELECT CONCAT(total, ' ', amount) FROM orders WHERE id = ?", order.orderId));
        Map<String, String> refund = DetailSession.rows("SELECT id, total, status FROM one_order WHERE order_id = ? AND id <> ?",
                order.orderId, order.chapterId).get(0);
        // The refund is its own round: −(38 + 8) = −46.00.
        assertEquals("-46.00", refund.get("total"));
        assertEquals("30", refund.get("status"));
        // The option 不辣 goes back with 宫保鸡丁 as a part of its line.
        assertEquals(Arrays.asList("不辣 -1  part", "宫保鸡丁/份 -1 " + chicken, "酸梅汤/杯 -1 " + drink), refundLines());
        // one return record per returned dish, with its reason; one placing record for the round
        List<String> reasons = new ArrayList<>();
        for (Map<String, String> row : DetailSession.rows("SELECT p.reason FROM staff_performance p JOIN order_item i ON i.id = p.object_id"
                + " WHERE i.one_order_id = ? AND p.type = 35 ORDER BY p.reason", refund.get("id"))) {
            reasons.add(row.get("reason"));
        }
        // Sorted by reason, one type-35 record per returned line.
        assertEquals(Arrays.asList("太甜了", "客人不要了"), reasons);
        // The refund round's type-21 record names the logged-in staff "0".
        assertEquals("0", OrderJourney.one("SELECT staff_num FROM staff_performance WHERE type = 21 AND object_id = ?", refund.get("id")));
        // Only 酸梅汤 is traced on SS1, and one cup was returned.
        assertEquals(stock + 1, Double.parseDouble(OrderJourney.one("SELECT stock FROM sku_stock WHERE id = 'SS1'")), 0.001);
        // the kitchen that makes 宫保鸡丁 gets the returned count
        assertEquals(Arrays.asList("厨房打印机: [宫保鸡丁/份 x1]"), order.tickets("厨房单", 1));
    }

    @Test
    public void aGiftedDishReturnedFromItsRowTakesItsGiftMarkAlong() {
        // The rice line is marked as gifted, which takes its 6.00 off: the screen shows 92.00.
        order.gift(rice, 2, 3);
        order.write();
        OrderDetailActivity detail = open();
        assertEquals("米饭/碗 x3 赠", DetailSession.rows(detail).get(1));
        assertEquals("共3项  总计92.00", DetailSession.total(detail));
        ListView list = detail.findViewById(R.id.lv_order_detail);
        // The row's own return button opens ReturnItemActivity directly, so its result goes back
        // to the order screen, not to a return list.
        View row = list.getAdapter().getView(1, null, list);
        DetailSession.tap(row.findViewById(R.id.return_food));
        ReturnItemActivity item = DetailSession.started(ReturnItemActivity.class);
        count(item, KeyDefinitions.KEY_1);
        DetailSession.tap(item.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, item);
        AppSession.await(() -> DetailSession.rows(detail).size() == 4);

        assertEquals("米饭/碗 x-1 退", DetailSession.rows(detail).get(3));
        // The screen total and the order total both drop from 92.00 to 90.00.
        assertEquals("共4项  总计90.00", DetailSession.total(detail));
        assertEquals("90.00", OrderJourney.one("SELECT total FROM orders WHERE id = ?", order.orderId));
        // Besides the negative rice line, the refund carries a part named after the dish, which is
        // the gift mark.
        assertEquals(Arrays.asList("米饭/碗 -1  part", "米饭/碗 -1 " + rice), refundLines());
        String line = OrderJourney.one("SELECT id FROM order_item WHERE core_item_id = ?", rice);
        // The mark is the refund line's child: types 96, price −2.00, for the one returned bowl.
        Map<String, String> mark = DetailSession.rows("SELECT types, price FROM order_item WHERE parent_id = ?", line).get(0);
        assertEquals("96", mark.get("types"));
        assertEquals("-2.00", mark.get("price"));
        // No reason was chosen in this test, yet the record carries 上错菜.
        assertEquals("上错菜", OrderJourney.one("SELECT reason FROM staff_performance WHERE type = 35 AND object_id = ?", line));
    }

    @Test
    public void noMoreThanWhatIsLeftOfADishCanBeReturned() {
        // An earlier return of one 宫保鸡丁 is seeded, leaving 1 of the 2.
        order.returned(chicken, "K001", "宫保鸡丁/份", "热菜", 38, 1);
        order.write();
        OrderDetailActivity detail = open();
        DetailSession.more(detail, "退菜");
        ReturnFoodActivity returns = DetailSession.started(ReturnFoodActivity.class);
        assertEquals("1.00", DetailSession.text(returnRow(returns, "宫保鸡丁/份"), R.id.order_item_count));
        DetailSession.tap(returnRow(returns, "宫保鸡丁/份").findViewById(R.id.return_food));
        ReturnItemActivity item = DetailSession.started(ReturnItemActivity.class);

        count(item, KeyDefinitions.KEY_2);
        // Asking for 2 gives the maximum toast with 1.0 left. The dialog stays open and the count
        // stays at 1.00.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.return_goods_max) + "1.0", DetailSession.lastToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("1.00", DetailSession.text(item.getWindow().getDecorView(), R.id.return_num));

        // backing out leaves the dish unmarked, and the return screen has nothing to submit
        DetailSession.tap(item.findViewById(R.id.iv_back));
        DetailSession.returnTo(returns, item);
        assertEquals("", DetailSession.text(returnRow(returns, "宫保鸡丁/份"), R.id.return_detail));
        DetailSession.tap(returns.findViewById(R.id.iv_confirm));
        // With no dish marked, confirm does not finish the return screen.
        assertFalse(returns.isFinishing());
        // Still only the seeded round and the seeded return's round; no new one was written.
        assertEquals(2, DetailSession.rows("SELECT id FROM one_order WHERE order_id = ?", order.orderId).size());
    }

    @Test
    public void anEmptyCustomReasonIsRefused() {
        order.write();
        OrderDetailActivity detail = open();
        DetailSession.more(detail, "退菜");
        ReturnFoodActivity returns = DetailSession.started(ReturnFoodActivity.class);
        DetailSession.tap(returnRow(returns, "米饭/碗").findViewById(R.id.return_food));
        ReturnItemActivity item = DetailSession.started(ReturnItemActivity.class);

        // An empty custom reason is submitted.
        customReason(item, "");

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.choose_return_reason), DetailSession.lastToast());
        // The item screen stays open after the refusal toast.
        assertFalse(item.isFinishing());
    }

    @Test
    public void aComboIsReturnedWithItsSectionsAndTheirStock() {
        // A combo at 68 with sections 宫保鸡丁 x1, 米饭 x2 and 酸梅汤 x1. The option is hung on the section
        // id, the combo id plus "-K001".
        String combo = order.combo("K010", "商务套餐/套", 68, 1, "K001", "宫保鸡丁/份", "1", "K007", "米饭/碗", "2", "K008", "酸梅汤/杯", "1");
        order.option(combo + "-K001", "O01", "不辣");
        order.write();
        OrderDetailActivity detail = open();
        DetailSession.more(detail, "退菜");
        ReturnFoodActivity returns = DetailSession.started(ReturnFoodActivity.class);
        DetailSession.tap(returnRow(returns, "商务套餐/套").findViewById(R.id.return_food));
        ReturnItemActivity item = DetailSession.started(ReturnItemActivity.class);
        // Confirmed as it opens: the whole count of 1 and no reason chosen.
        DetailSession.tap(item.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(returns, item);

        DetailSession.tap(returns.findViewById(R.id.iv_confirm));
        DetailSession.returnTo(detail, returns);
        AppSession.await(() -> DetailSession.rows(detail).size() == 5);

        assertEquals("商务套餐/套 x-1 退", DetailSession.rows(detail).get(4));
        // 98 + 68 − 68 = 98.00.
        assertEquals("98.00", OrderJourney.one("SELECT total FROM orders WHERE id = ?", order.orderId));
        // The sections and the section's option come back as parts of the negative combo line.
        assertEquals(Arrays.asList("不辣 -1  part", "商务套餐/套 -1 " + combo, "宫保鸡丁/份 -1  part", "米饭/碗 -1  part", "酸梅汤/杯 -1  part"),
                refundLines());
        // The combo's 酸梅汤 section puts one cup back on SS1.
        assertEquals(stock + 1, Double.parseDouble(OrderJourney.one("SELECT stock FROM sku_stock WHERE id = 'SS1'")), 0.001);
    }
}
