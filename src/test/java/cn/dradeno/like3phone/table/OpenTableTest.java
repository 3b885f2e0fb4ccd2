/*
 * Robolectric tests of opening a table from the map through OpenTableActivity. They cover entering
 * heads, filling tag groups and a remark, taking over a booking, and the cases where opening is
 * refused. Each test taps a tile to reach the open screen, fills it through helpers that click
 * list rows and dialogs, and confirms. It then reads orders, order_position, tagging, tag and
 * staff_performance rows through MasterStandIn. The main field holds the screen each test starts,
 * and open() needs it set first. Tiles checked after Tables.result show the heads, the minutes
 * since opening and 已开台.
 */
package cn.dradeno.like3phone.table;

import static cn.dradeno.like3phone.table.Tables.awaitTile;
import static cn.dradeno.like3phone.table.Tables.click;
import static cn.dradeno.like3phone.table.Tables.dialog;
import static cn.dradeno.like3phone.table.Tables.idle;
import static cn.dradeno.like3phone.table.Tables.lastToast;
import static cn.dradeno.like3phone.table.Tables.now;
import static cn.dradeno.like3phone.widget.keyboard.Keys.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OpenTableActivity;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;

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

/**
 * Opening a table from the map (OpenTableActivity): heads, tags, remark, a booking.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTableTest {

    /**
     * Set by each test through AppSession.startMain before open() taps a tile on it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Runs before each test so every test starts from the same clock, connection and table
        // state.
        AppSession.noon();
        AppSession.connect(1);
        Tables.clear();
    }

    @After
    public void tearDown() {
        AppSession.restoreZone();
    }

    private OpenTableActivity open(String table) {
        // Tapping a free tile leads to the open screen, which Tables.openScreen returns.
        Tables.tap(main, table);
        return Tables.openScreen(main);
    }

    private static void tagGroup(OpenTableActivity open, int position) {
        ListView tags = open.findViewById(R.id.lv_tag);
        // Clicking a tag-group row opens that group's editor dialog; idle lets the dialog show
        // before the caller reads it.
        tags.performItemClick(tags.getAdapter().getView(position, null, tags), position, position);
        idle();
    }

    /**
     * Taps the named choices in the dialog of a pick group and confirms; returns what is checked.
     */
    private static List<String> pick(OpenTableActivity open, int position, String... names) {
        tagGroup(open, position);
        Dialog dialog = dialog();
        ListView list = dialog.findViewById(R.id.select_list);
        // Clicks every row whose name matches, in the order given, so a single-choice group keeps
        // the last pick: 散客 then 会员 leaves only 会员 checked.
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row.findViewById(R.id.select_name)).getText().toString())) {
                    list.performItemClick(row, i, i);
                }
            }
        }
        // The checked boxes are read while the dialog is still open, before confirm closes it.
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((CheckBox) row.findViewById(R.id.select_check)).isChecked()) {
                checked.add(((TextView) row.findViewById(R.id.select_name)).getText().toString());
            }
        }
        dialog.findViewById(R.id.select_confirm).performClick();
        idle();
        return checked;
    }

    private static void type(Dialog editor, String text) {
        EditText edit = editor.findViewById(R.id.input_edit);
        // Sets the text and sends IME_ACTION_DONE, which the editor takes as its confirm; idle
        // lets the dialog close.
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private static List<String> tagValues(OpenTableActivity open) {
        ListView tags = open.findViewById(R.id.lv_tag);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            View row = tags.getAdapter().getView(i, null, tags);
            // One "group=value" entry per tag row. Choice groups show the number of picks, 0 when
            // none, and input groups show the entered text, empty when unset.
            values.add(((TextView) row.findViewById(R.id.tag_group_name)).getText() + "=" + ((TextView) row.findViewById(R.id.tag_value)).getText());
        }
        return values;
    }

    /**
     * The order standing at the table now.
     */
    private static Map<String, String> orderAt(String tableId) {
        // Joins a live position to a live order and leaves out status 99, which a taken-over
        // booking gets below, and order_type 10. The assertion fails unless exactly one row
        // matches, and puts the rows in its message.
        List<Map<String, String>> rows = MasterStandIn.query("SELECT o.*, p.position_name, p.sequences FROM orders o"
                + " JOIN order_position p ON p.orders_id = o.id WHERE p.position_id = ? AND p.deleted = 0 AND o.deleted = 0"
                + " AND o.status <> 99 AND o.order_type <> 10", tableId);
        assertEquals(String.valueOf(rows), 1, rows.size());
        return rows.get(0);
    }

    private static List<String> tagsOf(String orderId) {
        List<String> tags = new ArrayList<>();
        for (Map<String, String> row : MasterStandIn.query("SELECT t.tag_group_id, t.value_text, t.value_number, t.value_date"
                + " FROM tagging x JOIN tag t ON t.id = x.tag_id WHERE x.target_id = ? AND x.target_type = 2 AND x.deleted = 0"
                + " ORDER BY t.tag_group_id, t.id", orderId)) {
            // Tags on the order with target_type 2 and deleted = 0, in group and tag order. Each
            // value is the first non-null of value_number, value_date and value_text.
            String value = row.get("value_number") != null ? row.get("value_number")
                    : row.get("value_date") != null ? row.get("value_date") : row.get("value_text");
            tags.add(row.get("tag_group_id") + " " + value);
        }
        return tags;
    }

    @Test
    public void openingAFreeTableWritesTheOrderItsTagsAndTheWaiter() {
        main = AppSession.startMain("1002");
        OpenTableActivity open = open("A1");
        // On a fresh screen both choice groups have no picks and the three input groups are empty.
        assertEquals(Arrays.asList("客人类型=0", "口味偏好=0", "接待人=", "预算=", "生日="), tagValues(open));

        // 客人类型 takes one choice, 口味偏好 any number
        assertEquals(Arrays.asList("会员"), pick(open, 0, "散客", "会员"));
        // Both choices stay checked in 口味偏好, so its count becomes 2.
        assertEquals(Arrays.asList("清淡", "不吃香菜"), pick(open, 1, "清淡", "不吃香菜"));
        // Group 2 takes text. Groups 3 and 4 take digits on the InputDialog keyboard: 5, 0, 0
        // gives 500, and the eight digits of group 4 are shown formatted as a date.
        tagGroup(open, 2);
        type(dialog(), "王总");
        tagGroup(open, 3);
        press(((InputDialog) dialog()).getKeyboard(), KeyDefinitions.KEY_5, KeyDefinitions.KEY_0, KeyDefinitions.KEY_0,
                KeyDefinitions.CONFIRM_KEY);
        tagGroup(open, 4);
        press(((InputDialog) dialog()).getKeyboard(), KeyDefinitions.KEY_2, KeyDefinitions.KEY_0, KeyDefinitions.KEY_2,
                KeyDefinitions.KEY_6, KeyDefinitions.KEY_0, KeyDefinitions.KEY_1, KeyDefinitions.KEY_0, KeyDefinitions.KEY_1,
                KeyDefinitions.CONFIRM_KEY);
        assertEquals(Arrays.asList("客人类型=1", "口味偏好=2", "接待人=王总", "预算=500", "生日=2026-01-01"), tagValues(open));
        // The remark is set through the same text editor that type() fills.
        click(open.findViewById(R.id.order_remark_linear));
        type(dialog(), "靠窗");
        // Three heads are entered before confirm. Result code 10100 is what a successful open
        // returns, and Tables.result passes it to the main screen.
        Tables.heads(open, KeyDefinitions.KEY_3);
        Tables.confirm(open);
        assertTrue(open.isFinishing());
        assertEquals(10100, shadowOf(open).getResultCode());
        Tables.result(main, 0, open);

        Map<String, String> order = orderAt("T01");
        // The order's number is checked against the current order_num counter value.
        String counter = MasterStandIn.query("SELECT value FROM master_counter WHERE name = 'order_num'").get(0).get("value");
        assertEquals(counter, order.get("order_num"));
        // The fields are joined into one string so a mismatch shows all of them: type, source,
        // sub-source, client id, heads, remark, status and time slot.
        assertEquals("11 11 POS-0001 pos+:POS-0001 3 靠窗 10 30",
                order.get("order_type") + " " + order.get("order_src") + " " + order.get("order_sub_src") + " "
                        + order.get("client_id") + " " + order.get("heads") + " " + order.get("remark") + " "
                        + order.get("status") + " " + order.get("service_time_slot"));
        assertEquals("A1 1", order.get("position_name") + " " + order.get("sequences"));
        // create_time is compared with Tables.now() in the same units; within 60 of it counts as
        // just created.
        assertTrue(Math.abs(now() - Long.parseLong(order.get("create_time"))) < 60);
        assertEquals(Arrays.asList("TG1 会员", "TG2 清淡", "TG2 不吃香菜", "TG3 王总", "TG4 500", "TG5 2026-01-01"),
                tagsOf(order.get("id")));
        // The opening waiter, staff 1002, is recorded in staff_performance against the new order's
        // id.
        Map<String, String> waiter = MasterStandIn.query("SELECT * FROM staff_performance WHERE object_id = ?", order.get("id")).get(0);
        assertEquals("11 S1002 1002 李小二", waiter.get("type") + " " + waiter.get("staff_id") + " " + waiter.get("staff_num")
                + " " + waiter.get("staff_name"));

        // The tile shows 0 minutes, since the table has just been opened.
        awaitTile(main, "A1 3人 0分钟 已开台");
    }

    @Test
    public void aBookedTableIsOpenedForItsBooking() {
        // A booking on T03 for 6 heads at the current time. Its order number is read so the opened
        // order can be checked for the same number.
        String booking = Tables.booking("T03", "王先生", "13800000009", 6, now(), "生日宴");
        String number = MasterStandIn.query("SELECT order_num FROM orders WHERE id = ?", booking).get(0).get("order_num");
        main = AppSession.startMain("1002");
        OpenTableActivity open = open("A3");
        ListView bookings = open.findViewById(R.id.booking_list);
        // The open screen lists this single booking for A3, and clicking it selects it for the
        // opening.
        assertEquals(1, bookings.getAdapter().getCount());
        bookings.performItemClick(bookings.getAdapter().getView(0, null, bookings), 0, 0);
        idle();
        Tables.heads(open, KeyDefinitions.KEY_6);
        Tables.confirm(open);
        Tables.result(main, 0, open);

        Map<String, String> order = orderAt("T03");
        // The opened order carries the booking's number, name, mobile and remark. The booking
        // itself goes to status 99 and so drops out of orderAt.
        assertEquals(number + " 11 6 王先生 13800000009 生日宴", order.get("order_num") + " " + order.get("order_type") + " "
                + order.get("heads") + " " + order.get("cust_name") + " " + order.get("mobile") + " " + order.get("remark"));
        assertEquals("99", MasterStandIn.query("SELECT status FROM orders WHERE id = ?", booking).get(0).get("status"));
        awaitTile(main, "A3 6人 0分钟 已开台");
    }

    @Test
    public void aBookingStillToBeVerifiedIsRefusedAndTheTableOpensWithoutIt() {
        String booking = Tables.booking("T04", "钱女士", "13600000000", 2, now(), "");
        // The booking's order_sub_src is overwritten through Tables.write. The open screen then
        // treats the booking as needing verification.
        Tables.write(Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(booking).put("order_sub_src", "rJX8tbL8").build()));
        main = AppSession.startMain("1002");
        OpenTableActivity open = open("A4");
        ListView bookings = open.findViewById(R.id.booking_list);
        bookings.performItemClick(bookings.getAdapter().getView(0, null, bookings), 0, 0);
        idle();
        Tables.heads(open, KeyDefinitions.KEY_2);
        Tables.confirm(open);
        // Confirm is refused with the need-verify toast, and the screen stays open.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.koubei_order_need_verify), lastToast());
        assertFalse(open.isFinishing());

        // the booking left out, the table opens for a walk-in
        bookings.performItemClick(bookings.getAdapter().getView(0, null, bookings), 0, 0);
        idle();
        // Clicking the row a second time deselected the booking, so confirm opens T04 for a
        // walk-in with no customer name. The booking keeps status 10.
        Tables.confirm(open);
        assertTrue(open.isFinishing());
        Map<String, String> order = orderAt("T04");
        assertEquals("2 ", order.get("heads") + " " + order.get("cust_name"));
        assertEquals("10", MasterStandIn.query("SELECT status FROM orders WHERE id = ?", booking).get(0).get("status"));
    }

    @Test
    public void theNextTableOpensWithNoneOfTheTagsOfTheLast() {
        main = AppSession.startMain("1002");
        OpenTableActivity first = open("A1");
        pick(first, 0, "会员");
        Tables.heads(first, KeyDefinitions.KEY_2);
        Tables.confirm(first);
        Tables.result(main, 0, first);
        awaitTile(main, "A1 2人 0分钟 已开台");

        OpenTableActivity next = open("A2");
        // The second screen starts with empty tag values even though 会员 was picked on the first.
        // The stored tags confirm that T01 keeps its tag and T02 has none.
        assertEquals(Arrays.asList("客人类型=0", "口味偏好=0", "接待人=", "预算=", "生日="), tagValues(next));
        Tables.heads(next, KeyDefinitions.KEY_4);
        Tables.confirm(next);
        assertEquals(Arrays.asList("TG1 会员"), tagsOf(orderAt("T01").get("id")));
        assertEquals(Collections.emptyList(), tagsOf(orderAt("T02").get("id")));
    }

    @Test
    public void emptyHeadsAreRefused() {
        main = AppSession.startMain("1002");
        OpenTableActivity open = open("A1");
        // Confirm with no heads toasts input_integer, leaves the keyboard shown for entering
        // heads, and writes no live position for T01.
        click(open.findViewById(R.id.iv_confirm));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.input_integer), lastToast());
        assertEquals(View.VISIBLE, open.findViewById(R.id.my_keyboard).getVisibility());
        assertFalse(open.isFinishing());
        assertTrue(MasterStandIn.query("SELECT id FROM order_position WHERE position_id = 'T01' AND deleted = 0").isEmpty());
    }

    @Test
    public void aTableOpenedMeanwhileElsewhereIsNotOpenedAgain() {
        main = AppSession.startMain("1002");
        OpenTableActivity open = open("A1");
        // another handheld opens A1 while this one is on the open screen
        Tables.order(4, 30, "T01");
        Tables.heads(open, KeyDefinitions.KEY_2);
        Tables.confirm(open);
        // The open is refused with open_table_fail_exist_order. The screen stays open, and T01
        // keeps the other order with its 4 heads.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_table_fail_exist_order), lastToast());
        assertFalse(open.isFinishing());
        assertEquals("4", orderAt("T01").get("heads"));
    }
}
