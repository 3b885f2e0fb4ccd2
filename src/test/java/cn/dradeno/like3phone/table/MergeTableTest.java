/*
 * Robolectric tests of merging and changing tables through MergeRoomActivity, which is opened from
 * a tile's menu on the map. Helpers drive the UI: keys and authorize type a staff number and
 * password on the in-app keyboard, askAuthorisation answers the no-right hint with yes, and
 * mergeScreen opens the activity and waits for its grid. choose and targets work on the grid by
 * table name, and confirm waits for the activity to finish. After confirm, the tests check
 * order_position, orders and one_order rows and the printed tickets through MasterStandIn. They
 * then check the tiles once Tables.result has handed the activity's result back to the main
 * screen. Staff 1002 needs a supervisor's authorisation to merge, while 1001 reaches the screen
 * directly.
 */
package cn.dradeno.like3phone.table;

import static cn.dradeno.like3phone.table.Tables.awaitTile;
import static cn.dradeno.like3phone.table.Tables.click;
import static cn.dradeno.like3phone.table.Tables.dialog;
import static cn.dradeno.like3phone.table.Tables.idle;
import static cn.dradeno.like3phone.table.Tables.lastToast;
import static cn.dradeno.like3phone.widget.keyboard.Keys.press;
import static cn.dradeno.like3phone.table.Tables.tickets;
import static cn.dradeno.like3phone.table.Tables.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.MergeRoomActivity;
import cn.dradeno.like3phone.dialog.AuthorizeDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Merging (并台) and changing (转台) tables from the table menu of the map (MergeRoomActivity), with
 * the staff right each needs.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeTableTest {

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

    /**
     * Indexed by digit value, so DIGITS[d] is the key for digit d. keys() relies on KEY_0 to KEY_9
     * being in this order.
     */
    private static final Key[] DIGITS = {KeyDefinitions.KEY_0, KeyDefinitions.KEY_1, KeyDefinitions.KEY_2, KeyDefinitions.KEY_3,
            KeyDefinitions.KEY_4, KeyDefinitions.KEY_5, KeyDefinitions.KEY_6, KeyDefinitions.KEY_7, KeyDefinitions.KEY_8,
            KeyDefinitions.KEY_9};

    /**
     * Presses one key per character, and digit - '0' maps '7' to index 7. A non-digit character
     * gives an index outside 0..9 and throws ArrayIndexOutOfBoundsException.
     */
    private static void keys(MyKeyboard keyboard, String digits) {
        for (char digit : digits.toCharArray()) {
            press(keyboard, DIGITS[digit - '0']);
        }
    }

    /**
     * The hint that the staff lacks the right, answered yes: the authorisation dialog it opens.
     */
    private static AuthorizeDialog askAuthorisation() {
        // The dialog Tables.dialog returns must carry the authorize_hint text, or the assertion
        // fails before anything is clicked.
        Dialog hint = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authorize_hint),
                ((TextView) hint.findViewById(R.id.alert_hint)).getText().toString());
        // idle lets the positive click open the AuthorizeDialog before dialog() is read a second
        // time, cast and returned.
        hint.findViewById(R.id.alert_positive).performClick();
        idle();
        return (AuthorizeDialog) dialog();
    }

    private static void authorize(AuthorizeDialog dialog, String number, String password) {
        MyKeyboard keyboard = dialog.findViewById(R.id.key_board);
        // The number digits are typed first. Clicking linear_pwd between the two key runs sends
        // the second run to the password field.
        keys(keyboard, number);
        click(dialog.findViewById(R.id.linear_pwd));
        keys(keyboard, password);
        // The toast count is taken before confirm so the wait ends on either outcome: the dialog
        // closing on success, or a new toast such as a refusal while the dialog stays open.
        int toasts = ShadowToast.shownToastCount();
        press(keyboard, KeyDefinitions.CONFIRM_KEY);
        AppSession.await(() -> !dialog.isShowing() || ShadowToast.shownToastCount() > toasts);
    }

    private static MergeRoomActivity mergeScreen(MainActivity main, int requestCode) {
        // Tables.open starts the activity with the given request code. The grid's adapter is set
        // later, so the wait keeps targets and choose from calling a null adapter.
        MergeRoomActivity merge = Tables.open(main, MergeRoomActivity.class, requestCode);
        GridView grid = merge.findViewById(R.id.merge_grid);
        AppSession.await(() -> grid.getAdapter() != null);
        return merge;
    }

    private static List<String> targets(MergeRoomActivity merge) {
        GridView grid = merge.findViewById(R.id.merge_grid);
        List<String> names = new ArrayList<>();
        // Cell names in adapter order. getView with a null convertView builds a fresh view for
        // each cell.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.merge_room_name)).getText().toString());
        }
        return names;
    }

    private static void choose(MergeRoomActivity merge, String table) {
        GridView grid = merge.findViewById(R.id.merge_grid);
        // indexOf gives -1 for a name the grid does not show, and getView then fails. The tests
        // pass only names that targets lists.
        int index = targets(merge).indexOf(table);
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        idle();
    }

    private static void confirm(MergeRoomActivity merge) {
        click(merge.findViewById(R.id.merge_confirm));
        // Finishing is the sign that the merge or change has been carried out and the result code
        // set.
        AppSession.await(merge::isFinishing);
    }

    private static List<String> tablesOf(String orderId) {
        List<String> tables = new ArrayList<>();
        // Live positions of the order as "id name", sorted by id, e.g. "T02 A2".
        for (Map<String, String> row : MasterStandIn.query("SELECT position_id, position_name FROM order_position"
                + " WHERE orders_id = ? AND deleted = 0 ORDER BY position_id", orderId)) {
            tables.add(row.get("position_id") + " " + row.get("position_name"));
        }
        return tables;
    }

    private static Map<String, String> order(String id) {
        // There is no filter on deleted, so a deleted order can still be read to check its deleted
        // flag; get(0) throws if no row has the id.
        return MasterStandIn.query("SELECT * FROM orders WHERE id = ?", id).get(0);
    }

    @Test
    public void aWaiterMergesTablesWithASupervisorsAuthorisation() {
        String a1 = Tables.order(2, 150, "T01");
        String a2 = Tables.order(3, 600, "T02");
        // A round worth 38 on A2's order; after the merge its one_order row must point at A1's
        // order.
        String round = Tables.round(a2, 38);
        MainActivity main = AppSession.startMain("1002");

        Tables.menu(main, "A1", "并台");
        // Waiter 1002 lacks the merge right, so the hint and supervisor 1001's number come before
        // the screen opens.
        authorize(askAuthorisation(), "1001", "123456");
        MergeRoomActivity merge = mergeScreen(main, 30);
        // Request code 30 opens the merge, and the grid offers A2 to A5. A1, the source table, is
        // not among them.
        assertEquals(Arrays.asList("A2", "A3", "A4", "A5"), targets(merge));
        // into A2, where an order stands, and the free A3
        choose(merge, "A2");
        choose(merge, "A3");
        confirm(merge);
        // A merge finishes with result code 1.
        assertEquals(1, shadowOf(merge).getResultCode());

        // A1's order now holds all three positions and A2's order is deleted. Heads add up to 2 +
        // 3 = 5, the first arguments of the two Tables.order calls. Total and amount are 38.00,
        // the one round moved over from A2.
        assertEquals(Arrays.asList("T01 A1", "T02 A2", "T03 A3"), tablesOf(a1));
        assertEquals("1", order(a2).get("deleted"));
        Map<String, String> merged = order(a1);
        assertEquals("5 38.00 38.00", merged.get("heads") + " " + merged.get("total") + " " + merged.get("amount"));
        assertEquals(a1, MasterStandIn.query("SELECT order_id FROM one_order WHERE id = ?", round).get(0).get("order_id"));
        // One 并台 ticket for the merged order's number, from A1 to A1, A2 and A3.
        assertEquals(Arrays.asList("内置打印机 并台单 A1 > A1,A2,A3"), tickets(merged.get("order_num"), 1));

        // Handing the result to the main screen refreshes the map, and all three tiles then show
        // the same merged order with 拼3.
        Tables.result(main, 30, merge);
        awaitTile(main, "A1 5人 拼3 2分钟 38.00");
        assertEquals("A2 5人 拼3 2分钟 38.00", tile(main, "A2"));
        assertEquals("A3 5人 拼3 2分钟 38.00", tile(main, "A3"));
    }

    /**
     * Clicks each area tab whose label starts with the name, so a label with extra text after the
     * name still matches.
     */
    private static void area(MergeRoomActivity merge, String name) {
        RecyclerView tabs = merge.findViewById(R.id.merge_hor_list);
        for (int i = 0; i < tabs.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = Tables.tab(tabs, i);
            if (((TextView) holder.itemView.findViewById(R.id.merge_area_name)).getText().toString().startsWith(name)) {
                click(holder.itemView);
            }
        }
    }

    @Test
    public void anOccupiedTablePickedBeforeSwitchingAreasIsMergedToo() {
        String a1 = Tables.order(2, 150, "T01");
        String a2 = Tables.order(3, 600, "T02");
        MainActivity main = AppSession.startMain("1001");

        // Supervisor 1001 has the right, so the merge screen opens with no hint.
        Tables.menu(main, "A1", "并台");
        MergeRoomActivity merge = mergeScreen(main, 30);
        // A2 is picked before the switch to the 包间 area. The merge must keep it along with A3 and
        // 玫瑰厅, which gives four positions.
        choose(merge, "A2");
        choose(merge, "A3");
        area(merge, "包间");
        choose(merge, "玫瑰厅");
        confirm(merge);

        assertEquals(Arrays.asList("T01 A1", "T02 A2", "T03 A3", "T12 玫瑰厅"), tablesOf(a1));
        assertEquals("1", order(a2).get("deleted"));
    }

    @Test
    public void aSupervisorChangesATable() {
        String a1 = Tables.order(2, 150, "T01");
        Tables.order(4, 150, "T02");
        MainActivity main = AppSession.startMain("1001");

        // Request code 10 opens the change. Unlike in a merge, the occupied A2 is not offered, and
        // A1 itself is not listed either.
        Tables.menu(main, "A1", "转台");
        MergeRoomActivity merge = mergeScreen(main, 10);
        assertEquals(Arrays.asList("A3", "A4", "A5"), targets(merge));
        choose(merge, "A4");
        confirm(merge);
        // A change finishes with result code 4. A1's order moves wholly to T04, and one 转台 ticket
        // shows A1 > A4.
        assertEquals(4, shadowOf(merge).getResultCode());

        assertEquals(Arrays.asList("T04 A4"), tablesOf(a1));
        assertEquals(Arrays.asList("内置打印机 转台单 A1 > A4"), tickets(order(a1).get("order_num"), 1));
        Tables.result(main, 10, merge);
        // After the result, A1 is free and A4 shows the moved order with its 2 heads.
        awaitTile(main, "A1");
        assertEquals("A4 2人 2分钟 已开台", tile(main, "A4"));
    }

    @Test
    public void aMergeWithoutTheRightIsRefusedUnlessASupervisorAuthorisesIt() {
        String a1 = Tables.order(2, 150, "T01");
        MainActivity main = AppSession.startMain("1002");
        // Waiter 1002 still sees 并台 in the menu; the right is checked only once it is chosen.
        assertEquals(Arrays.asList("转台", "并台", "分台", "撤台"), Tables.moreMenu(main, "A1"));
        Tables.choose("并台");

        // no to the hint
        Dialog hint = dialog();
        // Answering no closes the hint, and no activity is started for a result.
        hint.findViewById(R.id.alert_negative).performClick();
        idle();
        assertFalse(hint.isShowing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // the waiter's own number does not authorise it
        Tables.menu(main, "A1", "并台");
        AuthorizeDialog authorisation = askAuthorisation();
        // Authorising with 1002, the waiter's own number, brings the no-right toast. The dialog
        // stays open, no merge screen starts, and the order keeps T01 alone.
        authorize(authorisation, "1002", "123456");
        assertEquals("员工无此权限！", lastToast());
        assertTrue(authorisation.isShowing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("T01 A1"), tablesOf(a1));
    }
}
