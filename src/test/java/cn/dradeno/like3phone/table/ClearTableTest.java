/*
 * Robolectric tests of clearing tables: a whole table from a tile's menu on the map, and some of
 * the tables of an order through SectionCheTaiActivity. Each test seeds orders with Tables.order,
 * starts the main screen for a staff number and drives the UI. It then checks the rows in the
 * master store through MasterStandIn.query and the tiles of the map. setUp and tearDown wrap every
 * test so each starts from the same session and leaves the zone as it found it.
 */
package cn.dradeno.like3phone.table;

import static cn.dradeno.like3phone.table.Tables.awaitTile;
import static cn.dradeno.like3phone.table.Tables.click;
import static cn.dradeno.like3phone.table.Tables.idle;
import static cn.dradeno.like3phone.table.Tables.lastToast;
import static cn.dradeno.like3phone.table.Tables.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.SectionCheTaiActivity;
import cn.dradeno.like3phone.database.PosDataQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Clearing a table (撤台, from the table menu of the map) and clearing some of the tables of an
 * order (部分撤台, SectionCheTaiActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ClearTableTest {

    @Before
    public void setUp() {
        // Runs before each test so that the tile minute counts and the seeded orders start from
        // the same clock, connection and table state.
        AppSession.noon();
        AppSession.connect(1);
        Tables.clear();
    }

    @After
    public void tearDown() {
        // Puts the zone back after each test, so one test's session setup does not carry into the
        // next.
        AppSession.restoreZone();
    }

    /**
     * Returns the position ids still attached to the order (deleted = 0), sorted so an assertion
     * can compare them with a fixed list. An order with no live positions gives an empty list,
     * which is how a cleared order shows.
     */
    private static List<String> standing(String orderId) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> row : MasterStandIn.query("SELECT position_id FROM order_position"
                + " WHERE orders_id = ? AND deleted = 0 ORDER BY position_id", orderId)) {
            rows.add(row.get("position_id"));
        }
        return rows;
    }

    @Test
    public void clearingATableDeletesItsOrder() {
        // A one-table order on T01, shown on the map as tile A1; its id keys the database checks
        // below.
        String a1 = Tables.order(2, 150, "T01");
        MainActivity main = AppSession.startMain("1002");

        Tables.menu(main, "A1", "撤台");
        // The test waits for the success toast instead of asserting at once, because the row
        // checks depend on the clear having completed.
        AppSession.await(() -> RuntimeEnvironment.getApplication().getString(R.string.close_table_ok).equals(lastToast()));

        // Clearing marks the orders row deleted = 1 rather than removing it, and leaves the order
        // with no live order_position rows.
        assertEquals("1", MasterStandIn.query("SELECT deleted FROM orders WHERE id = ?", a1).get(0).get("deleted"));
        assertEquals(new ArrayList<String>(), standing(a1));
        // The A1 tile falls back to its bare name, the text a free table shows.
        awaitTile(main, "A1");
    }

    @Test
    public void someTablesOfAnOrderAreCleared() {
        // A three-table order on T01 to T03. The A2 tile shows the shared order's 3 heads and the
        // 拼3 mark for its three tables.
        String order = Tables.order(3, 330, "T01", "T02", "T03");
        MainActivity main = AppSession.startMain("1002");
        assertEquals("A2 3人 拼3 5分钟 已开台", Tables.tile(main, "A2"));

        // as the order screen's menu 部分撤台 starts it: the order's tables
        Intent intent = new Intent(main, SectionCheTaiActivity.class);
        // The position names travel as a Serializable extra under mergeroominfos, so the list
        // loadPositionNames returns must implement Serializable or the cast fails.
        Bundle bundle = new Bundle();
        bundle.putSerializable("mergeroominfos", (Serializable) PosDataQuery.loadPositionNames(order));
        intent.putExtras(bundle);
        SectionCheTaiActivity section = Robolectric.buildActivity(SectionCheTaiActivity.class, intent).setup().get();
        ListView rows = section.findViewById(R.id.roomtable_list);
        List<String> names = new ArrayList<>();
        // Each row is clicked once while its name is read, so after the loop all three tables are
        // selected.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.name)).getText().toString());
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        }
        assertEquals(Arrays.asList("A1", "A2", "A3"), names);

        // all of them is refused
        click(section.findViewById(R.id.iv_confirm));
        // With every table selected, confirm is refused with not_allow_close_all. The activity
        // stays open and all three positions remain live.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_allow_close_all), lastToast());
        assertFalse(section.isFinishing());
        assertEquals(Arrays.asList("T01", "T02", "T03"), standing(order));

        // Clicking row 0 again deselects A1 and leaves A2 and A3 chosen. idle lets the click's
        // work run before confirm is pressed.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        click(section.findViewById(R.id.iv_confirm));
        AppSession.await(section::isFinishing);
        // A partial clear finishes with result code 3, and only T01 is left on the order.
        assertEquals(3, shadowOf(section).getResultCode());
        assertEquals(Arrays.asList("T01"), standing(order));

        // A fresh main screen reloads the map. A1 alone carries the order and has no 拼 mark, since
        // one table is left, and A2 and A3 show as free tiles again.
        main = AppSession.startMain("1002");
        assertEquals(Arrays.asList("A1 3人 5分钟 已开台", "A2", "A3", "A4", "A5", "A6 锁台"), map(main));
    }
}
