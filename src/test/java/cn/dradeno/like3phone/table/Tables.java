package cn.dradeno.like3phone.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OpenTableActivity;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.Keys;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the table tests share: the shop's tables cleared and set with orders and bookings through
 * db.exec (as another handheld or the cashier would set them), and the taps, popups, dialogs and
 * results of the table screens.
 */
final class Tables {

    /** The seed's tables: id to name. */
    static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        // Table ids map to names in seed order, and LinkedHashMap keeps that order.
        String[][] tables = {{"T01", "A1"}, {"T02", "A2"}, {"T03", "A3"}, {"T04", "A4"}, {"T05", "A5"},
                {"T06", "A6"}, {"T11", "牡丹厅"}, {"T12", "玫瑰厅"}, {"T21", "外卖"}};
        for (String[] table : tables) {
            NAMES.put(table[0], table[1]);
        }
    }

    /**
     * Wall-clock milliseconds of the last tile tap. The field is static, so it carries over
     * between tests in one JVM.
     */
    private static long lastTap;
    private static int serial;

    private Tables() {
    }

    static long now() {
        // Seconds, the unit that create_time and book_time hold.
        return System.currentTimeMillis() / 1000L;
    }

    static void write(List<DbOperation> ops) {
        // The batch must succeed, so a failed seed fails right here.
        assertTrue(MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), ops));
    }

    /**
     * Every table of the shop free: what stands on them is taken off (after AppSession.connect).
     */
    static void clear() {
        List<DbOperation> ops = new ArrayList<>();
        // Only positions are marked deleted and their orders stay. The queries in these tests
        // filter p.deleted.
        for (Map<String, String> row : MasterStandIn.query("SELECT id FROM order_position WHERE deleted = 0")) {
            ops.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("order_position")
                    .addTarget(row.get("id")).put("deleted", 1).build());
        }
        // Nothing is written when no table has anything standing on it.
        if (!ops.isEmpty()) {
            write(ops);
        }
    }

    private static String id(String prefix) {
        // The prefix, then nanoTime mod 10^9, then a serial, e.g. "TO" + "123456789" + "0". The
        // serial separates two calls made in the same nanosecond.
        return prefix + (System.nanoTime() % 1000000000L) + (serial++);
    }

    private static DbOperation order(String id, int type, int heads, long created, long booked, String name,
                                     String mobile, String remark) {
        // order_num is "8" followed by up to seven nanoTime digits. Both times are cast to int
        // seconds.
        return new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("orders")
                .put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("order_num", "8" + (System.nanoTime() % 10000000L))
                .put("order_type", type).put("order_src", 11).put("order_sub_src", "POS-0009").put("heads", heads)
                .put("create_time", (int) created).put("book_time", (int) booked).put("cust_name", name)
                .put("mobile", mobile).put("remark", remark).put("status", 10).build();
    }

    private static DbOperation position(String orderId, String tableId, String name, int sequences) {
        // The position id is the order id followed by the table id, so an order holds each table
        // once.
        return new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_position")
                .put("id", orderId + tableId).put("shop_id", MasterStandIn.SHOP_ID).put("orders_id", orderId)
                .put("position_id", tableId).put("position_name", name).put("sequences", sequences).build();
    }

    /**
     * An order (dine-in, nothing placed) opened at the tables, created the given seconds ago.
     */
    static String order(int heads, long age, String... tableIds) {
        String id = id("TO");
        List<DbOperation> ops = new ArrayList<>();
        // Type 11 with book_time 0: a dine-in order, not booked.
        ops.add(order(id, 11, heads, now() - age, 0, "", "", ""));
        for (String tableId : tableIds) {
            ops.add(position(id, tableId, NAMES.get(tableId), 1));
        }
        write(ops);
        return id;
    }

    /**
     * A second order at a table that has one already (分台), opened a minute ago: its position is
     * named after the table with the suffix -1.
     */
    static String share(int heads, String tableId) {
        String id = id("TO");
        List<DbOperation> ops = new ArrayList<>();
        ops.add(order(id, 11, heads, now() - 60, 0, "", "", ""));
        // Sequence 2 and the "-1" suffix, as a split writes them.
        ops.add(position(id, tableId, NAMES.get(tableId) + "-1", 2));
        write(ops);
        return id;
    }

    static String booking(String tableId, String name, String mobile, int heads, long time, String remark) {
        String id = id("TB");
        List<DbOperation> ops = new ArrayList<>();
        // Type 10, created a day earlier and booked for the given time.
        ops.add(order(id, 10, heads, now() - 86400, time, name, mobile, remark));
        ops.add(position(id, tableId, NAMES.get(tableId), 1));
        write(ops);
        return id;
    }

    /**
     * A round of dishes placed on the order (one_order, status 20), its only one.
     */
    static String round(String orderId, double total) {
        String id = id("TR");
        List<DbOperation> ops = new ArrayList<>();
        ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("order_id", orderId).put("order_src", 11)
                .put("create_time", (int) now()).put("total", total).put("receivable", total).put("status", 20).build());
        // The order's total and amount take the round's total, which the map and the chooser show.
        ops.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders").addTarget(orderId)
                .put("total", total).put("amount", total).build());
        write(ops);
        return id;
    }

    // ---- what the map shows ----

    static String tile(View tile) {
        // The non-empty fields are joined with single spaces in the order name, heads, status,
        // time, payment, e.g. "A2 4人 25分钟 已开台".
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.tv_item_room_table_name, R.id.tv_item_personRange, R.id.tv_item_status,
                R.id.tv_item_time, R.id.tv_item_paymentState}) {
            String part = ((TextView) tile.findViewById(id)).getText().toString();
            if (!part.isEmpty()) {
                text.append(text.length() == 0 ? "" : " ").append(part);
            }
        }
        return text.toString();
    }

    /**
     * The tiles of the area shown, as the grid draws them.
     */
    static List<String> map(MainActivity main) {
        GridView grid = main.findViewById(R.id.gv_main);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Views are built through the adapter, so every tile counts, not just those laid out.
            tiles.add(tile(grid.getAdapter().getView(i, null, grid)));
        }
        return tiles;
    }

    static String tile(MainActivity main, String name) {
        for (String tile : map(main)) {
            // An exact name or the name followed by a space, so "A1" never matches a tile named
            // "A1-1".
            if (tile.equals(name) || tile.startsWith(name + " ")) {
                return tile;
            }
        }
        throw new AssertionError("no table " + name + " in " + map(main));
    }

    /**
     * Waits until the map shows the table so (the app reloads on its own threads).
     */
    static void awaitTile(MainActivity main, String expected) {
        // The table name is the first word of the expected text.
        String name = expected.split(" ")[0];
        try {
            AppSession.await(() -> tile(main, name).equals(expected));
        } catch (AssertionError e) {
            // On timeout this asserts again, so the message shows the actual tile.
            assertEquals(expected, tile(main, name));
        }
    }

    /**
     * A tap on the table's tile; the map takes one tap a second.
     */
    static void tap(MainActivity main, String name) {
        // A 100 ms margin over the one-second limit, measured on the wall clock, so this is a real
        // sleep.
        long wait = lastTap + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        GridView grid = main.findViewById(R.id.gv_main);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A tile's Order keeps the table name in its remark.
            if (name.equals(((Order) grid.getAdapter().getItem(i)).getRemark())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                // The stamp is taken after the click, which the next tap measures from.
                lastTap = System.currentTimeMillis();
                idle();
                return;
            }
        }
        throw new AssertionError("no table " + name);
    }

    /**
     * The table menu of an open table with nothing placed: a tap on its tile shows the tip bar,
     * whose more button lists the actions.
     */
    static List<String> moreMenu(MainActivity main, String table) {
        tap(main, table);
        View bar = main.findViewById(R.id.bottom_view);
        // The tip bar appears asynchronously.
        AppSession.await(() -> bar.getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.iv_more));
        return popupTitles();
    }

    static void menu(MainActivity main, String table, String action) {
        moreMenu(main, table);
        choose(action);
    }

    static List<String> popupTitles() {
        ListView list = popup().getContentView().findViewById(R.id.popup_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    static void choose(String action) {
        ListView list = popup().getContentView().findViewById(R.id.popup_list);
        int index = popupTitles().indexOf(action);
        // When the action is missing, the message lists the titles that were offered.
        assertTrue(action + " in " + popupTitles(), index >= 0);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // The latest popup must still be showing, so a closed one is not reused.
        assertTrue(popup.isShowing());
        return popup;
    }

    // ---- the printers ----

    /**
     * The table tickets (31 change, 32 merge) lan.print wrote to the stand-in's spool for the order
     * number, once count of them have landed (the app prints on its own thread): printer, title,
     * old tables and new tables.
     */
    @SuppressWarnings("unchecked")
    static List<String> tickets(String orderNum, int count) {
        List<String> tickets = new ArrayList<>();
        // Polls for up to 10 s every 100 ms, then waits 300 ms for late jobs. The list may hold
        // more than count, or fewer on timeout, and is sorted so print order does not matter.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            tickets.clear();
            for (Map<String, Object> job : MasterStandIn.spooled(orderNum, 0)) {
                Map<String, Object> order = (Map<String, Object>) MasterStandIn.printData(job).get("order");
                tickets.add(job.get("printer") + " " + job.get("title") + " " + order.get("old_room_table") + " > "
                        + order.get("room_table"));
            }
            if (tickets.size() >= count) {
                break;
            }
            sleep(100);
        }
        sleep(300);
        Collections.sort(tickets);
        return tickets;
    }

    // ---- screens ----

    /**
     * The open table screen the map started, with its tag groups loaded.
     */
    static OpenTableActivity openScreen(Activity parent) {
        OpenTableActivity open = open(parent, OpenTableActivity.class, 0);
        ListView tags = open.findViewById(R.id.lv_tag);
        // Tag groups load off the main thread.
        AppSession.await(() -> tags.getAdapter() != null);
        return open;
    }

    static void heads(OpenTableActivity open, Key... digits) {
        // The tap on the heads field brings up the keyboard. Then the digits are keyed, then the
        // confirm key.
        click(open.findViewById(R.id.et_heads).findViewById(R.id.common_text));
        MyKeyboard keyboard = open.findViewById(R.id.my_keyboard);
        Keys.press(keyboard, digits);
        Keys.press(keyboard, KeyDefinitions.CONFIRM_KEY);
    }

    /**
     * Confirms the open table screen and waits until the table is open (the screen finishes) or
     * refused (a toast).
     */
    static void confirm(OpenTableActivity open) {
        // Counted before the click, so only a new toast ends the wait. An older toast still
        // showing would not.
        int toasts = ShadowToast.shownToastCount();
        click(open.findViewById(R.id.iv_confirm));
        AppSession.await(() -> open.isFinishing() || ShadowToast.shownToastCount() > toasts);
    }

    /**
     * The screen the parent started for a result, built as Android would; the request is kept for
     * result().
     */
    static <T extends Activity> T open(Activity parent, Class<T> type, int requestCode) {
        // This consumes the next started intent, so a second call gets the one after.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The screen is built from a parcelled copy, so it shares no extras objects with the
        // parent.
        return Robolectric.buildActivity(type, parcelled(started.intent)).setup().get();
    }

    /**
     * The intent as the other screen gets it: Android hands intents between screens marshalled,
     * so their extras arrive as copies.
     */
    static Intent parcelled(Intent intent) {
        // null when the child set no result intent.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewind to the start before reading the intent back.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The child's result handed to the parent, as Android does once the child finishes.
     */
    static void result(Activity parent, int requestCode, Activity child) {
        assertTrue(child.isFinishing());
        // The result intent goes through a parcel too, as Android would marshal it.
        shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), parcelled(shadowOf(child).getResultIntent()));
        idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static String lastToast() {
        // The text of the custom toast view, or null when no toast was shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_message)).getText().toString();
    }

    /**
     * A click on a debounced view: a second after the last one.
     */
    static void click(View view) {
        // Moves the main looper clock 1600 ms, past the one-second debounce. performClick must
        // return true, so the view needs a listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(view.performClick());
        idle();
    }



    /**
     * The area tab at the position, as the tab bar's adapter builds it.
     */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder tab(RecyclerView areas, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = areas.getAdapter();
        // View type 0 and a fresh holder on each call.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(areas, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
    }
}
