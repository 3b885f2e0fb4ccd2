/*
 * Checks a table holding two orders at once: one test splits a table from the map's menu, and the
 * other seeds two orders at one table and walks the screen that picks between them. The private
 * helpers open that screen from a tile tap, read its rows and select one. Each test then checks
 * the database through positionsAt and the map through tile text.
 */
package cn.dradeno.like3phone.table;

import static cn.dradeno.like3phone.table.Tables.awaitTile;
import static cn.dradeno.like3phone.table.Tables.click;
import static cn.dradeno.like3phone.table.Tables.idle;
import static cn.dradeno.like3phone.table.Tables.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.ChoosePartTableActivity;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OpenTableActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A table shared by several orders: splitting it (分台, the table menu of the map) and choosing one
 * of its orders (ChoosePartTableActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PartTableTest {

    /**
     * Tables.clear reads and soft-deletes the live positions through the connected database, so it
     * must follow AppSession.connect; each test starts with every table free.
     */
    @Before
    public void setUp() {
        AppSession.noon();
        AppSession.connect(1);
        Tables.clear();
    }

    @After
    public void tearDown() {
        AppSession.restoreZone();
    }

    /**
     * Lists a table's live positions as "name sequence heads", skipping deleted positions and
     * deleted orders, sorted by sequence; an order of 2 opened at T01 yields "A1 1 2".
     */
    private static List<String> positionsAt(String tableId) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> row : MasterStandIn.query("SELECT p.position_name, p.sequences, o.heads FROM order_position p"
                + " JOIN orders o ON o.id = p.orders_id WHERE p.position_id = ? AND p.deleted = 0 AND o.deleted = 0"
                + " ORDER BY p.sequences", tableId)) {
            rows.add(row.get("position_name") + " " + row.get("sequences") + " " + row.get("heads"));
        }
        return rows;
    }

    @Test
    public void splittingATableOpensASecondOrderAtIt() {
        Tables.order(2, 150, "T01");
        MainActivity main = AppSession.startMain("1001");

        // Taps the A1 tile, waits for the tip bar, opens its more menu and picks 分台 from the
        // popup.
        Tables.menu(main, "A1", "分台");
        OpenTableActivity open = Tables.openScreen(main);
        Tables.heads(open, KeyDefinitions.KEY_3);
        Tables.confirm(open);
        // Hands the finished open screen's result back to the map under request code 0, the code
        // openScreen checked.
        Tables.result(main, 0, open);

        assertEquals(Arrays.asList("A1 1 2", "A1-1 2 3"), positionsAt("T01"));
        // The tile shows the heads of both orders, 2 and 3, as 5人; awaitTile polls because the map
        // reloads on its own threads.
        awaitTile(main, "A1 5人 并2");
    }

    private static ChoosePartTableActivity choose(MainActivity main) {
        Tables.tap(main, "A1");
        ChoosePartTableActivity choose = Tables.open(main, ChoosePartTableActivity.class, 0);
        ListView rows = choose.findViewById(R.id.choose_table_item);
        // The adapter is set only once the rows have loaded, so the screen is returned only after
        // that.
        AppSession.await(() -> rows.getAdapter() != null);
        return choose;
    }

    private static List<String> rows(ChoosePartTableActivity choose) {
        ListView rows = choose.findViewById(R.id.choose_table_item);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter, with no recycled view, and its name and
            // price texts are joined.
            View row = rows.getAdapter().getView(i, null, rows);
            names.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText());
        }
        return names;
    }

    private static void pick(ChoosePartTableActivity choose, int position) {
        ListView rows = choose.findViewById(R.id.choose_table_item);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        idle();
    }

    @Test
    public void anOrderOfASharedTableIsChosenToSeeOrToClear() {
        String first = Tables.order(2, 150, "T01");
        Tables.round(first, 38);
        String second = Tables.share(3, "T01");
        MainActivity main = AppSession.startMain("1002");
        assertEquals("A1 5人 并2", tile(main, "A1"));

        // the first order has a round placed: its detail opens
        ChoosePartTableActivity choose = choose(main);
        // Row prices follow the orders' totals: 38 for the first order, and 0 for the shared one
        // with nothing placed.
        assertEquals(Arrays.asList("A1 38", "A1-1 0"), rows(choose));
        pick(choose, 0);
        click(choose.findViewById(R.id.choose_confirm));
        // Confirming an order that has a round starts its detail for a result, carrying status 20,
        // the table id, the chosen order and, as parent_roomtable, both orders of the table.
        ShadowActivity.IntentForResult detail = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(OrderDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(20, detail.intent.getIntExtra("status", -1));
        assertEquals("T01", detail.intent.getStringExtra("roomtable_id"));
        Order row = (Order) detail.intent.getSerializableExtra("roomtable");
        assertEquals("A1 " + first, row.getRemark() + " " + row.getItems().get(0).getCode());
        assertEquals(2, ((Order) detail.intent.getSerializableExtra("parent_roomtable")).getItems().size());
        // result asserts the child has finished, so this also checks that starting the detail
        // closed the list.
        Tables.result(main, 0, choose);

        // the second has nothing placed: it offers ordering, and clearing through the menu
        choose = choose(main);
        pick(choose, 1);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.choose_bottom_view).getVisibility());
        assertEquals("A1-1", ((TextView) choose.findViewById(R.id.table_title)).getText().toString());
        // For an order with nothing placed, confirm starts no screen and leaves the list open.
        click(choose.findViewById(R.id.choose_confirm));
        assertNull(shadowOf(choose).getNextStartedActivityForResult());
        assertFalse(choose.isFinishing());
        click(choose.findViewById(R.id.choose_more));
        Tables.choose("撤台");
        // The lambda below needs an effectively final variable, and choose was reassigned above,
        // hence the copy.
        ChoosePartTableActivity screen = choose;
        AppSession.await(screen::isFinishing);
        assertEquals(1001, shadowOf(choose).getResultCode());

        assertEquals("1", MasterStandIn.query("SELECT deleted FROM orders WHERE id = ?", second).get(0).get("deleted"));
        assertEquals(Arrays.asList("A1 1 2"), positionsAt("T01"));
        Tables.result(main, 0, choose);
        // A1 now shows only the first order: 2 heads, opened 150 seconds ago and so 2 whole
        // minutes, and its total of 38 written as 38.00.
        awaitTile(main, "A1 2人 2分钟 38.00");
    }
}
