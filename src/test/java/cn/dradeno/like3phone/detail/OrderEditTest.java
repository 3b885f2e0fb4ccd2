/*
 * Drives the order screen of table A4 under Robolectric with the OrderJourney helpers. Each test
 * logs in, gets a round onto the order screen, changes lines in their spec popup or deletes them,
 * then checks the rows the screen lists and what the master stores. Setup clears table T04 and
 * snapshots the traced stock counts. Teardown clears the table again and writes those counts back,
 * so placing orders here leaves no trace for later tests.
 */
package cn.dradeno.like3phone.detail;

import static cn.dradeno.like3phone.detail.OrderJourney.*;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lines of an order changed on the order screen of table A4: in their spec popup (spec,
 * options, quantity, remark), deleted from their row or from the popup; before the round is placed
 * and, for a round that waits for confirming, through 修改.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditTest {

    /**
     * Rows of table, column, id and value from OrderJourney.stocks(). They are taken before any
     * step and written back one by one by restore() in tearDown.
     */
    private List<Map<String, String>> stocks;

    @Before
    public void setUp() {
        AppSession.noon();
        // Soft-deletes whatever order_position rows earlier tests left on T04, so openTable finds
        // the table free.
        clearTable("T04");
        stocks = stocks();
    }

    @After
    public void tearDown() {
        // Cleared again here as well, so a test that fails midway still leaves T04 free for the
        // next one.
        clearTable("T04");
        restore(stocks);
        AppSession.restoreZone();
    }

    /**
     * Tapping the remark entry opens an input dialog, taken as the latest dialog. IME_ACTION_DONE
     * submits the text, and idle() runs the posted callbacks so the popup shows the remark.
     */
    private static void remark(View popup, String text) {
        tap(popup.findViewById(R.id.remark_layout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.input_edit);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * The row comes from getView with no convertView, so it is never attached to a window and
     * tap() would fail its isShown check. The pause covers the click debounce before the direct
     * performClick.
     */
    private static void deleteRow(OrderDetailActivity screen, int position) {
        ListView list = screen.findViewById(R.id.lv_order_detail);
        View row = list.getAdapter().getView(position, null, list);
        pause(1100);
        row.findViewById(R.id.iv_delete).performClick();
        idle();
    }

    @Test
    public void linesAreChangedInTheirPopupAndDeletedBeforeTheRoundIsPlaced() {
        MainActivity main = login(1);
        openTable(main, "A4", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A4");
        add(menu.screen, "热菜", "宫保鸡丁");
        add(menu.screen, "热菜", "水煮鱼");
        add(menu.screen, "主食", "米饭");
        Step<OrderDetailActivity> detail = next(menu.screen);
        // The seat fee is 2 guests x 2.00 = 4.00. 宫保鸡丁 and 水煮鱼 show their default option (不辣, 微辣)
        // as the remark.
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "水煮鱼/大份 x1 88.00 微辣", "米饭/碗 x1 2.00"),
                rows(detail.screen));

        // Position 0 is the seat fee, so row 2 is 水煮鱼.
        View popup = tapRow(detail.screen, 2);
        assertEquals("水煮鱼(88.0)", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
        tapSpec(popup, "小份");
        tapOption(popup, "特辣");
        // Picking spec 小份 drops the unit price shown in the title from 88.0 to 58.0.
        assertEquals("水煮鱼(58.0)", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
        tap(popup.findViewById(R.id.num_add));
        remark(popup, "少放盐");
        tap(popup.findViewById(R.id.verify));
        // num_add raises the count from 1 to 2, so the row shows 2 x 58 = 116.00, with the option
        // first and then the remark between asterisks.
        assertEquals("水煮鱼/小份 x2 116.00 特辣*少放盐*", rows(detail.screen).get(2));

        // Row 3 (米饭) goes through its delete icon. Row 1 (宫保鸡丁) goes through the remove button of
        // its popup.
        deleteRow(detail.screen, 3);
        tap(tapRow(detail.screen, 1).findViewById(R.id.btn_remove));
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "水煮鱼/小份 x2 116.00 特辣*少放盐*"), rows(detail.screen));
        // Two items remain: 4.00 + 116.00 = 120.00.
        assertEquals("共2项  总计120.00", total(detail.screen));

        place(detail);
        List<Map<String, String>> rounds = rounds(orderAt("T04"));
        assertEquals("20 120.00", rounds.get(0).get("status") + " " + rounds.get(0).get("total"));
        // Per OrderJourney.lines, display_price is the unit price (58, not 116) and the remark
        // stays on the line. The option 特辣 is stored as a part of K003 with its own count of 2.
        assertEquals(Arrays.asList("1 10 K012 餐位费/位 x2 2 0", "2 20 K003 水煮鱼/小份 x2 58 0 *少放盐*", "K003<0 42 O03 特辣 x2 0 0"),
                lines(rounds.get(0).get("id")));
    }

    @Test
    public void aWaitingRoundIsChangedThroughModify() {
        MainActivity main = login(1);
        // A round of 宫保鸡丁 and 酸梅汤 is placed first; its id is kept to check later that the same
        // round is rewritten.
        String orderId = placeRound(main, "A4", "T04", "热菜/宫保鸡丁", "酒水/酸梅汤");
        String round = rounds(orderId).get(0).get("id");
        Step<OrderDetailActivity> view = openOrder(main, "A4");
        // 修改 starts a second order screen from the viewing one; orderScreen waits until its list
        // has an adapter.
        tap(view.screen.findViewById(R.id.tv_edit_order));
        Step<OrderDetailActivity> edit = orderScreen(view.screen);
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "酸梅汤/杯 x1 8.00"), rows(edit.screen));

        View popup = tapRow(edit.screen, 2);
        tap(popup.findViewById(R.id.num_add));
        tap(popup.findViewById(R.id.verify));
        deleteRow(edit.screen, 1);
        // 酸梅汤 went from 1 to 2 (2 x 8 = 16.00), and 宫保鸡丁 was deleted from its row.
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "酸梅汤/杯 x2 16.00"), rows(edit.screen));
        // more from the menu
        tap(edit.screen.findViewById(R.id.tv_add));
        // tv_add starts the menu from the edit screen; next() on the menu starts yet another order
        // screen with the new line merged in.
        Step<PlaceOrderActivity> menu = menu(edit.screen);
        add(menu.screen, "主食", "米饭");
        Step<OrderDetailActivity> changed = next(menu.screen);
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "米饭/碗 x1 2.00", "酸梅汤/杯 x2 16.00"), rows(changed.screen));

        // tv_sure submits the change; the wait ends when that screen is finishing.
        tap(changed.screen.findViewById(R.id.tv_sure));
        AppSession.await(changed.screen::isFinishing);
        // the order screens and the menu close together
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(edit.screen.isFinishing(), menu.screen.isFinishing(),
                view.screen.isFinishing()));

        // the round's lines are stored anew, the old ones and their options deleted; it still waits
        assertEquals("20 22.00", rounds(orderId).get(0).get("status") + " " + rounds(orderId).get(0).get("total"));
        // The group_seq values 4 to 6 come after the old lines' numbers. Rows with deleted = 1 are
        // filtered out, so only the new lines show.
        assertEquals(Arrays.asList("4 10 K012 餐位费/位 x2 2 0", "5 10 K007 米饭/碗 x1 2 0", "6 10 K008 酸梅汤/杯 x2 8 0"), lines(round));
        // 4 + 2 + 16 = 22.00 on both the order's total and its amount.
        assertEquals("22.00 22.00", one("SELECT CONCAT(total, ' ', amount) FROM orders WHERE id = ?", orderId));
    }

    @Test
    public void theDeleteOfADishOffTheMenuRemovesThatDish() {
        MainActivity main = login(1);
        openTable(main, "A4", 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, "A4");
        add(menu.screen, "热菜", "宫保鸡丁");
        Step<OrderDetailActivity> detail = next(menu.screen);
        // a look at the dish's popup, closed again
        tap(tapRow(detail.screen, 1).findViewById(R.id.empty_view));
        // The temporary dish is entered through the more menu's 临时菜 entry and handed back to this
        // screen through its result.
        addTemporaryDish(detail.screen, "红烧肉", "大份", "48", "厨房打印机");
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣", "红烧肉/大份 x1 48.00"), rows(detail.screen));

        // Row 2 is the temporary dish; it is removed through its popup's remove button.
        tap(tapRow(detail.screen, 2).findViewById(R.id.btn_remove));
        assertEquals(Arrays.asList("餐位费/位 x2 4.00", "宫保鸡丁/份 x1 38.00 不辣"), rows(detail.screen));
    }
}
