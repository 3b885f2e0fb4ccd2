package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OpenTableActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.activity.PlaceOrderActivity;
import cn.dradeno.like3phone.activity.TemporaryDishActivity;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.widget.StaffInfoView;
import cn.dradeno.like3phone.widget.editable.CommonEditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The way a waiter gets to an order on the handheld, step by step as the screens join: the table
 * map, opening a table, the menu, the order screen; the screens a step starts are built from the
 * intent their parent started, and their result is handed back to that parent as Android would.
 */
final class OrderJourney {

    /**
     * Only static helpers; never built.
     */
    private OrderJourney() {
    }

    /**
     * A screen the app started for a result, with the intent that started it.
     */
    static final class Step<T extends Activity> {
        final Intent intent;
        final T screen;
        /**
         * Kept so returnTo can take the screen through the rest of its lifecycle.
         */
        private final ActivityController<T> controller;

        Step(Intent intent, ActivityController<T> controller) {
            this.intent = intent;
            this.controller = controller;
            this.screen = controller.get();
        }

        /**
         * Hands the screen's result (it has finished) to the screen that started it; the finished
         * screen goes away.
         */
        void returnTo(Activity parent) {
            // Only a finished screen has a result to hand back; handing back an open one would
            // fail this test instead.
            assertTrue("still open", screen.isFinishing());
            ShadowActivity shadow = shadowOf(screen);
            controller.pause().stop().destroy();
            // The same intent that started the screen, so the parent's request code is found.
            shadowOf(parent).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            // Lets the parent handle the result before the caller goes on.
            idle();
        }
    }

    static String one(String sql, Object... args) {
        List<Map<String, String>> rows = MasterStandIn.query(sql, args);
        // Exactly one row or the test fails, with the SQL as the message; meant for one-column
        // queries.
        assertEquals(sql, 1, rows.size());
        return rows.get(0).values().iterator().next();
    }

    /**
     * What is left of each traced stock and sold-out countdown, to be put back after the test
     * (other tests read the seed's).
     */
    static List<Map<String, String>> stocks() {
        // Each row carries its own table and column names, so restore can write it back without
        // knowing which table it came from.
        return MasterStandIn.query("SELECT 'sku_stock' AS t, 'stock' AS c, id, stock AS v FROM sku_stock"
                + " UNION ALL SELECT 'sku_soldout', 'soldout_countdown', id, soldout_countdown FROM sku_soldout"
                + " UNION ALL SELECT 'spec_option_stock', 'stock', id, stock FROM spec_option_stock");
    }

    static void restore(List<Map<String, String>> stocks) {
        for (Map<String, String> row : stocks) {
            // Table and column names come only from the literals in stocks(); the values are
            // bound.
            MasterStandIn.execute("UPDATE " + row.get("t") + " SET " + row.get("c") + " = ? WHERE id = ?", row.get("v"), row.get("id"));
        }
    }

    /**
     * Whatever earlier tests left standing on the table is taken off it.
     */
    static void clearTable(String tableId) {
        // Rows are marked deleted, not removed; orderAt only counts rows with deleted = 0.
        MasterStandIn.execute("UPDATE order_position SET deleted = 1 WHERE position_id = ?", tableId);
    }

    /**
     * Logged in as the waiter 1002, the table map shown; the screens of earlier tests are gone.
     */
    static MainActivity login(int mode) {
        return login(mode, "1002");
    }

    static MainActivity login(int mode, String staffNumber) {
        // Screens left by earlier tests are closed so they cannot take events meant for this one.
        ActivityStack.getInstance().finishAllActivities();
        AppSession.connect(mode);
        return AppSession.startMain(staffNumber);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the debounce interval of the screens' click listeners pass.
     */
    static void pause(long millis) {
        // Both the wall clock and the main looper's clock move forward, so a listener timed by
        // either lets the next click through.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than going on after too short a pause.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(View view) {
        // Paused before every tap, so taps made back to back are each let through.
        pause(1600);
        // A hidden view fails the test here instead of taking a click no user could make.
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /**
     * The screen the parent started (its handler may start it after a background step).
     */
    static <T extends Activity> Step<T> started(Activity parent, Class<T> type) {
        // peek leaves the start in place; get takes it, so each started screen is built once.
        AppSession.await(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Built from the exact intent, so the screen sees the extras its parent put there; setup
        // runs it up to resumed.
        return new Step<>(started.intent, Robolectric.buildActivity(type, started.intent).setup());
    }

    static Step<OrderDetailActivity> orderScreen(Activity parent) {
        Step<OrderDetailActivity> step = started(parent, OrderDetailActivity.class);
        final ListView lines = step.screen.findViewById(R.id.lv_order_detail);
        // The adapter is set only once the order's lines are loaded.
        AppSession.await(() -> lines.getAdapter() != null);
        return step;
    }

    static Step<PlaceOrderActivity> menu(Activity parent) {
        Step<PlaceOrderActivity> step = started(parent, PlaceOrderActivity.class);
        final ListView list = step.screen.findViewById(R.id.lv_menu);
        AppSession.await(() -> list.getAdapter() != null);
        return step;
    }

    // ---- the table map ----

    static int tableIndex(MainActivity main, String name) {
        GridView tables = main.findViewById(R.id.gv_main);
        for (int i = 0; i < tables.getAdapter().getCount(); i++) {
            // Tables are matched by their remark, which holds names such as "A2".
            if (name.equals(((Order) tables.getAdapter().getItem(i)).getRemark())) {
                return i;
            }
        }
        throw new AssertionError("no table " + name);
    }

    static Order table(MainActivity main, String name) {
        GridView tables = main.findViewById(R.id.gv_main);
        return (Order) tables.getAdapter().getItem(tableIndex(main, name));
    }

    static void tapTable(MainActivity main, String name) {
        GridView tables = main.findViewById(R.id.gv_main);
        int i = tableIndex(main, name);
        tables.performItemClick(tables.getAdapter().getView(i, null, tables), i, i);
    }

    static void awaitCap(final MainActivity main, final String name, final int cap) {
        // The map's cap as the tests wait on it: 3 after a table is opened or ordered, 0 after it
        // is closed.
        AppSession.await(() -> table(main, name).getCap() == cap);
    }

    /**
     * Opens the free table for the guests (OpenTableActivity's confirm) and waits until the map
     * shows it taken.
     */
    static void openTable(MainActivity main, String name, int heads) {
        // tapTable has no pause of its own, so the debounce interval is let pass here.
        pause(1100);
        tapTable(main, name);
        idle();
        Step<OpenTableActivity> open = started(main, OpenTableActivity.class);
        final ListView tags = open.screen.findViewById(R.id.lv_tag);
        AppSession.await(() -> tags.getAdapter() != null);
        ((CommonEditText) open.screen.findViewById(R.id.et_heads)).setText(String.valueOf(heads));
        tap(open.screen.findViewById(R.id.iv_confirm));
        AppSession.await(open.screen::isFinishing);
        open.returnTo(main);
        awaitCap(main, name, 3);
    }

    /**
     * A taken table with nothing placed yet, tapped twice: the menu for its order.
     */
    static Step<PlaceOrderActivity> doubleTap(MainActivity main, String name) {
        pause(1100);
        tapTable(main, name);
        // No pause between the two clicks.
        tapTable(main, name);
        return menu(main);
    }

    /**
     * A taken table whose order has rounds, tapped: the order screen.
     */
    static Step<OrderDetailActivity> openOrder(MainActivity main, String name) {
        pause(1100);
        tapTable(main, name);
        idle();
        return orderScreen(main);
    }

    // ---- the menu ----

    static View goodsCell(PlaceOrderActivity menu, String category, String title) {
        ListView list = menu.findViewById(R.id.lv_menu);
        ListAdapter categories = list.getAdapter();
        for (int i = 0; i < categories.getCount(); i++) {
            if (category.equals(((Filter) categories.getItem(i)).getLabel())) {
                // The category's grid is taken from a freshly built row; its goods are matched by
                // title.
                GridView grid = categories.getView(i, null, list).findViewById(R.id.gv_menu);
                for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                    if (title.equals(((Listable) grid.getAdapter().getItem(j)).getTitle())) {
                        return grid.getAdapter().getView(j, null, grid);
                    }
                }
            }
        }
        throw new AssertionError("no " + title + " in " + category);
    }

    /**
     * A goods tapped on the menu; its spec popup is open.
     */
    static View pick(PlaceOrderActivity menu, String category, String title) {
        pause(1100);
        // The cell is not attached to a window, so it is clicked directly rather than through tap.
        goodsCell(menu, category, title).performClick();
        idle();
        return popup();
    }

    /**
     * A goods added with what its popup chooses by default.
     */
    static void add(PlaceOrderActivity menu, String category, String title) {
        tap(pick(menu, category, title).findViewById(R.id.verify));
    }

    static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that has already closed fails here instead of being read.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    static void tapSpec(View popup, String name) {
        RecyclerView specs = popup.findViewById(R.id.lv_spec);
        RecyclerView.Adapter adapter = specs.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for each position by hand, so matching does not depend
            // on the list being laid out.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(specs, 0);
            adapter.onBindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.spec)).getText().toString().equals(name)) {
                pause(700);
                holder.itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no spec " + name);
    }

    static void tapOption(View popup, String text) {
        GridView grid = popup.findViewById(R.id.option_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Matched by prefix, so only the start of the cell's text needs to be given.
            if (((TextView) ((ViewGroup) cell).getChildAt(0)).getText().toString().startsWith(text)) {
                grid.performItemClick(cell, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    static Step<OrderDetailActivity> next(PlaceOrderActivity menu) {
        tap(menu.findViewById(R.id.next));
        return orderScreen(menu);
    }

    /**
     * Opens the table for two and places a first round of the goods ("category/title[/spec]") as the
     * waiter does: double tap, the menu, its next, the order screen's 下单; the map shows the table
     * again. The order's id.
     */
    static String placeRound(MainActivity main, String name, String tableId, String... goods) {
        openTable(main, name, 2);
        Step<PlaceOrderActivity> menu = doubleTap(main, name);
        for (String g : goods) {
            // "category/title[/spec]"; a part holding '/' would split wrongly.
            String[] parts = g.split("/");
            View popup = pick(menu.screen, parts[0], parts[1]);
            if (parts.length > 2) {
                tapSpec(popup, parts[2]);
            }
            tap(popup.findViewById(R.id.verify));
        }
        Step<OrderDetailActivity> detail = next(menu.screen);
        place(detail);
        // Results go back newest screen first: the order screen to the menu, then the menu to the
        // map.
        detail.returnTo(menu.screen);
        menu.returnTo(main);
        awaitCap(main, name, 3);
        // orderAt requires exactly one open order at the table, so the test must clear it first.
        return orderAt(tableId);
    }

    /**
     * The order screen's 下单 (or 追单), done.
     */
    static void place(Step<OrderDetailActivity> detail) {
        tap(detail.screen.findViewById(R.id.tv_ordered));
        // The caller still has to hand the screen's result back with returnTo.
        AppSession.await(detail.screen::isFinishing);
    }

    /**
     * A dish off the menu added through the order screen's 临时菜, to be made by the printer.
     */
    static void addTemporaryDish(OrderDetailActivity screen, String name, String spec, String price, String printer) {
        more(screen, screen.getString(R.string.temporary_dish));
        Step<TemporaryDishActivity> dish = started(screen, TemporaryDishActivity.class);
        ((TextView) dish.screen.findViewById(R.id.et_printers)).setText(printer);
        ((EditText) dish.screen.findViewById(R.id.et_goodsname)).setText(name);
        ((EditText) dish.screen.findViewById(R.id.et_specname)).setText(spec);
        ((EditText) dish.screen.findViewById(R.id.et_price)).setText(price);
        tap(dish.screen.findViewById(R.id.iv_confirm));
        // returnTo checks that the dish screen finished after its confirm.
        dish.returnTo(screen);
    }

    // ---- the order screen ----

    /**
     * The rows the order screen lists: "name xcount price remark" for a line (with "叫起" when it
     * is held), the text of a staff history row.
     */
    static List<String> rows(OrderDetailActivity screen) {
        ListView list = screen.findViewById(R.id.lv_order_detail);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof StaffInfoView) {
                String text = ((TextView) row.findViewById(R.id.staff_item_info)).getText().toString();
                // the time (MM-dd HH:mm) left out
                rows.add(text.substring(text.indexOf("  ") + 2));
                continue;
            }
            StringBuilder sb = new StringBuilder()
                    .append(((TextView) row.findViewById(R.id.goods_name)).getText())
                    .append(" x").append(((TextView) row.findViewById(R.id.order_item_count)).getText())
                    .append(" ").append(((TextView) row.findViewById(R.id.order_item_price)).getText());
            // "叫起" goes before the remark: "name xN price 叫起 remark".
            if (row.findViewById(R.id.item_serve_on_call).getVisibility() == View.VISIBLE) {
                sb.append(" 叫起");
            }
            TextView remark = row.findViewById(R.id.option_remark);
            if (remark.getVisibility() == View.VISIBLE) {
                sb.append(" ").append(remark.getText());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    static String total(OrderDetailActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_total)).getText().toString();
    }

    /**
     * A row of the order screen tapped: its line's spec popup.
     */
    static View tapRow(OrderDetailActivity screen, int position) {
        pause(1100);
        ListView list = screen.findViewById(R.id.lv_order_detail);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return popup();
    }

    /**
     * An entry of the screen's "more" menu.
     */
    static void more(OrderDetailActivity screen, String entry) {
        tap(screen.findViewById(R.id.iv_more));
        AppSession.await(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.popup_list) != null;
        });
        ListView list = popup().findViewById(R.id.popup_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + entry + " in the menu");
    }

    static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_message)).getText().toString();
    }

    // ---- what the order holds on the master ----

    /**
     * The order standing at the table.
     */
    static String orderAt(String tableId) {
        return one("SELECT p.orders_id FROM order_position p JOIN orders o ON o.id = p.orders_id"
                + " WHERE p.position_id = ? AND p.deleted = 0 AND o.deleted = 0 AND o.status <> 99", tableId);
    }

    /**
     * The order's rounds, oldest first: "status total receivable".
     */
    static List<Map<String, String>> rounds(String orderId) {
        // Rounds created in the same second are ordered by id.
        return MasterStandIn.query("SELECT id, status, total, receivable FROM one_order WHERE order_id = ? AND deleted = 0"
                + " ORDER BY create_time, id", orderId);
    }

    /**
     * The lines of a round, then their parts: "group_seq types item_id item_name xcounts
     * display_price serve_on_call *remark*", a part led by its line's item and "<".
     */
    static List<String> lines(String roundId) {
        List<String> lines = new ArrayList<>();
        for (Map<String, String> row : MasterStandIn.query("SELECT i.group_seq, i.types, i.item_id, i.item_name, i.counts,"
                + " i.display_price, i.serve_on_call, i.remark, p.item_id AS parent FROM order_item i"
                + " LEFT JOIN order_item p ON p.id = i.parent_id"
                + " WHERE i.one_order_id = ? AND i.deleted = 0"
                + " ORDER BY p.id IS NOT NULL, i.group_seq, i.types, i.item_id", roundId)) {
            // A part starts with its line's item and "<", for example "K003<0 42 O03 特辣 x2 0 0".
            lines.add((row.get("parent") == null ? "" : row.get("parent") + "<") + row.get("group_seq") + " " + row.get("types")
                    + " " + row.get("item_id") + " " + row.get("item_name")
                    + " x" + trim(row.get("counts")) + " " + trim(row.get("display_price")) + " " + row.get("serve_on_call")
                    + (row.get("remark") == null || row.get("remark").isEmpty() ? "" : " *" + row.get("remark") + "*"));
        }
        return lines;
    }

    static String trim(String number) {
        if (number == null) {
            return null;
        }
        // Trailing zeros and then a bare dot are dropped: "2.00" → "2", "58.50" → "58.5"; "10" has
        // no dot and stays; null stays null.
        return number.contains(".") ? number.replaceAll("0+$", "").replaceAll("\\.$", "") : number;
    }

    /**
     * Who did what to the round: "type staff_name".
     */
    static List<String> staff(String roundId) {
        List<String> records = new ArrayList<>();
        for (Map<String, String> row : MasterStandIn.query("SELECT type, staff_name FROM staff_performance"
                + " WHERE object_id = ? AND deleted = 0 ORDER BY type", roundId)) {
            records.add(row.get("type") + " " + row.get("staff_name"));
        }
        return records;
    }

    // ---- the printers ----

    /**
     * "printer(ticket): item, item" for each job.
     */
    @SuppressWarnings("unchecked")
    static List<String> tickets(List<Map<String, Object>> jobs) {
        List<String> tickets = new ArrayList<>();
        for (Map<String, Object> job : jobs) {
            Map<String, Object> data = MasterStandIn.printData(job);
            List<String> names = new ArrayList<>();
            for (Map<String, Object> item : (List<Map<String, Object>>) data.get("order_item")) {
                names.add((String) item.get("name"));
            }
            String title = (String) job.get("title");
            // The title must hold '('; the ticket text starts from it.
            tickets.add(job.get("printer") + title.substring(title.indexOf('(')) + ": " + String.join(", ", names));
        }
        // Sorted, so the order of the jobs does not matter.
        java.util.Collections.sort(tickets);
        return tickets;
    }
}
