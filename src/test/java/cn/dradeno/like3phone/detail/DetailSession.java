package cn.dradeno.like3phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.activity.OrderDetailActivity;
import cn.dradeno.like3phone.bean.JobInfo;
import cn.dradeno.like3phone.bean.JobInfoTemplate;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrintRecord;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.net.core.Endpoint;
import cn.dradeno.request.ApiConfig;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An order standing at a table of the first area, written on the master as the app writes it
 * (db.exec, applied to the replica too in mode 1), and the order screen the table opens.
 */
final class DetailSession {

    final String orderId;
    final String orderNum;
    final String chapterId;
    final String tableId;
    final String tableName;

    private final List<DbOperation> lines = new ArrayList<>();
    private final List<String> moreTables = new ArrayList<>();
    private double total;
    private int seq;

    private DetailSession(String tableId, String tableName) {
        // The last eight digits of the clock keep each session's ids apart from rows earlier runs
        // left on the master. For example, n = 12345678 gives orderId DO12345678, chapterId
        // DC12345678 and orderNum 25678, which always lies between 20000 and 29999.
        long n = System.nanoTime() % 100000000L;
        this.orderId = "DO" + n;
        this.orderNum = String.valueOf(20000 + n % 10000);
        this.chapterId = "DC" + n;
        this.tableId = tableId;
        this.tableName = tableName;
    }

    static DetailSession at(String tableId, String tableName) {
        return new DetailSession(tableId, tableName);
    }

    /**
     * The order sits at this table too.
     */
    DetailSession alsoAt(String tableId, String tableName) {
        // Tables are kept as flat pairs, id then name, and write and clear walk the list two
        // entries at a time.
        moreTables.add(tableId);
        moreTables.add(tableName);
        return this;
    }

    /**
     * A goods line (types 10) of the acked round; serveOnCall 1 holds it.
     */
    String goods(String sku, String name, String category, double price, double counts, int serveOnCall) {
        // seq numbers the lines in the order they are added and is also written as group_seq, so
        // reading back by group_seq gives that order.
        String id = orderId + "L" + (++seq);
        // The running total is read only when write runs, so every goods, combo, gift and returned
        // call must come before it.
        total += price * counts;
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", chapterId)
                .put("types", 10).put("item_id", sku).put("item_name", name).put("category_name", category)
                .put("code", "").put("price", price).put("display_price", price).put("final_price", price)
                .put("unit", 1).put("counts", counts).put("serve_on_call", serveOnCall).put("remark", "")
                .put("group_seq", seq).build());
        return id;
    }

    /**
     * A combo line (types 30) and its sections (types 41): each section as sku, name, units.
     */
    String combo(String sku, String name, double price, double counts, String... sections) {
        String id = orderId + "L" + (++seq);
        total += price * counts;
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", chapterId)
                .put("types", 30).put("item_id", sku).put("item_name", name).put("category_name", "套餐")
                .put("code", "").put("price", price).put("display_price", price).put("final_price", price)
                .put("unit", 1).put("counts", counts).put("serve_on_call", 0).put("remark", "")
                .put("group_seq", seq).build());
        // Sections come in triples of sku, name and units, so their count must be a multiple of
        // three and units must parse as an int. Each section takes the combo's counts, and its
        // group_seq restarts at 1 under the combo.
        for (int i = 0; i < sections.length; i += 3) {
            lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                    .put("id", id + "-" + sections[i]).put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", chapterId)
                    .put("parent_id", id).put("types", 41).put("item_id", sections[i]).put("item_name", sections[i + 1])
                    .put("unit", Integer.parseInt(sections[i + 2])).put("counts", counts).put("remark", "")
                    .put("group_seq", i / 3 + 1).build());
        }
        return id;
    }

    /**
     * An option (types 42) of a goods line.
     */
    void option(String lineId, String optionId, String name) {
        // Options add nothing to the total.
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", lineId + "-" + optionId).put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", chapterId)
                .put("parent_id", lineId).put("types", 42).put("item_id", optionId).put("item_name", name)
                .put("unit", 1).put("counts", 1.0).put("remark", "").build());
    }

    /**
     * The gift mark (types 96) of a line: the line is given, so it leaves the total.
     */
    void gift(String lineId, double price, double counts) {
        // The given line itself stays, and only the total drops by price times counts. For
        // example, 38 x 1 takes 38.00 off.
        total -= price * counts;
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", lineId + "-G").put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", chapterId)
                .put("parent_id", lineId).put("types", 96).put("item_id", "").put("item_name", "赠送")
                .put("unit", 1).put("counts", counts).build());
    }

    /**
     * An earlier return of counts of a line: a refund round (status 30) with the negative line
     * pointing at it (core_item_id), as OrderSync writes it.
     */
    void returned(String lineId, String sku, String name, String category, double price, double counts) {
        // The refund round's id comes from the line, so a line can be returned once per session.
        // The round is stamped 30 s back, and its total, receivable and line counts are the
        // negatives of price times counts.
        String refund = lineId + "R";
        total -= price * counts;
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", refund).put("shop_id", MasterStandIn.SHOP_ID).put("order_id", orderId)
                .put("order_src", 11).put("create_time", (int) (System.currentTimeMillis() / 1000L) - 30)
                .put("total", -price * counts).put("receivable", -price * counts).put("status", 30).build());
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", refund + "L").put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", refund)
                .put("core_item_id", lineId).put("types", 10).put("item_id", sku).put("item_name", name)
                .put("category_name", category).put("price", price).put("display_price", price)
                .put("unit", 1).put("counts", -counts).put("remark", "").build());
    }

    /**
     * An earlier round of the order, refused (status 31): its line no longer counts.
     */
    void refused(String sku, String name, String category, double price, double counts) {
        // The round id is fixed per order, so a session holds one refused round. It is stamped 90
        // s back, earlier than the main round's 60 s, and leaves the total untouched.
        String round = orderId + "X";
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                .put("id", round).put("shop_id", MasterStandIn.SHOP_ID).put("order_id", orderId)
                .put("order_src", 11).put("create_time", (int) (System.currentTimeMillis() / 1000L) - 90)
                .put("total", price * counts).put("receivable", price * counts).put("status", 31).build());
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", round + "L").put("shop_id", MasterStandIn.SHOP_ID).put("one_order_id", round)
                .put("types", 10).put("item_id", sku).put("item_name", name).put("category_name", category)
                .put("price", price).put("display_price", price).put("unit", 1).put("counts", counts)
                .put("remark", "").build());
    }

    /**
     * A tag of the order: a preset one (tag_group types 0/1) by its id, or with value a new tag of
     * a text group.
     */
    void tagged(String tagId, String groupId, String value) {
        // With a null value no tag row is written, and the tagging points at an existing preset
        // tag.
        if (value != null) {
            lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("tag")
                    .put("id", tagId).put("shop_id", MasterStandIn.SHOP_ID).put("tag_group_id", groupId)
                    .put("value_text", value).build());
        }
        lines.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("tagging")
                .put("id", orderId + tagId).put("shop_id", MasterStandIn.SHOP_ID).put("tag_id", tagId)
                .put("target_id", orderId).put("target_type", 2).build());
    }

    /**
     * Writes the order, its table, its round (of chapterStatus, none for 0) and the lines.
     */
    DetailSession write(int chapterStatus, int orderSrc, String orderSubSrc) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        List<DbOperation> ops = new ArrayList<>();
        // Only orderSrc 12 gets an external number and order_type 12. Every other source is
        // written as type 11, with two heads.
        ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("orders")
                .put("id", orderId).put("shop_id", MasterStandIn.SHOP_ID).put("order_num", orderNum)
                .put("ext_order_num", orderSrc == 12 ? "EXT-" + orderId : "").put("order_type", orderSrc == 12 ? 12 : 11)
                .put("order_src", orderSrc).put("order_sub_src", orderSubSrc).put("heads", 2).put("create_time", now)
                .put("status", 10).put("total", total).put("amount", total).build());
        // The first table takes sequences 0, and tables from alsoAt follow as 1, 2 and so on.
        ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_position")
                .put("id", orderId + "P").put("shop_id", MasterStandIn.SHOP_ID).put("orders_id", orderId)
                .put("position_id", tableId).put("position_name", tableName).put("sequences", 0).build());
        for (int i = 0; i < moreTables.size(); i += 2) {
            ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_position")
                    .put("id", orderId + "P" + moreTables.get(i)).put("shop_id", MasterStandIn.SHOP_ID).put("orders_id", orderId)
                    .put("position_id", moreTables.get(i)).put("position_name", moreTables.get(i + 1)).put("sequences", i / 2 + 1).build());
        }
        // With chapterStatus 0 no round row is written, yet the lines still point at chapterId.
        if (chapterStatus != 0) {
            ops.add(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("one_order")
                    .put("id", chapterId).put("shop_id", MasterStandIn.SHOP_ID).put("order_id", orderId)
                    .put("order_src", orderSrc).put("order_sub_src", orderSubSrc).put("create_time", now - 60)
                    .put("total", total).put("receivable", total).put("status", chapterStatus).build());
        }
        // The lines go after their rounds, all in one call, and a false result fails the caller at
        // once.
        ops.addAll(lines);
        assertTrue(MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), ops));
        return this;
    }

    /**
     * By default the round has status 30 and source 11.
     */
    DetailSession write() {
        return write(30, 11, "POS-0001");
    }

    /**
     * The order leaves its table, so the next test finds the table free.
     */
    void clear() {
        // The result of this call is not asserted, so a failing clean-up does not fail the test it
        // follows.
        List<DbOperation> ops = new ArrayList<>();
        ops.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("order_position")
                .addTarget(orderId + "P").put("deleted", 1).build());
        for (int i = 0; i < moreTables.size(); i += 2) {
            ops.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("order_position")
                    .addTarget(orderId + "P" + moreTables.get(i)).put("deleted", 1).build());
        }
        ops.add(new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("orders")
                .addTarget(orderId).put("status", 99).build());
        MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), ops);
    }

    /**
     * A tap on the table in MainActivity's map, and the order screen it opens, loaded.
     */
    OrderDetailActivity open(MainActivity main) {
        GridView tables = main.findViewById(R.id.gv_main);
        // There is no break, so the last table with that name wins.
        int position = -1;
        for (int i = 0; i < tables.getAdapter().getCount(); i++) {
            // The map's items carry the table name in their remark.
            if (tableName.equals(((Order) tables.getAdapter().getItem(i)).getRemark())) {
                position = i;
            }
        }
        assertTrue("no table " + tableName, position >= 0);
        tables.performItemClick(tables.getAdapter().getView(position, null, tables), position, position);
        OrderDetailActivity detail = AppSession.next(OrderDetailActivity.class);
        ListView list = detail.findViewById(R.id.lv_order_detail);
        // The screen counts as loaded once its list has an adapter.
        AppSession.await(() -> list.getAdapter() != null);
        return detail;
    }

    /**
     * The cloud API's login, as LoginActivity makes it: staff.login, then its token, host and
     * client id into ApiConfig.
     */
    static void logIn(String staffNumber) {
        // PrintRecord is reused for the login: pageCount carries the shop id, title the staff
        // number, and message the MD5 hex of the password.
        PrintRecord record = new PrintRecord();
        record.setPageCount(MasterStandIn.SHOP_ID);
        record.setTitle(staffNumber);
        record.setMessage(Hashing.md5().hashString("123456", StandardCharsets.UTF_8).toString());
        Response2 rsp = MemberOper.performLogin(record);
        assertEquals(0, rsp.getErrno());
        JobInfo job = MessagePackHelper.unpack(rsp.getData(), new JobInfoTemplate());
        ApiConfig.getInstance().setToken(job.getTitle());
        String[] splits = job.getMessage().split(":");
        ApiConfig.getInstance().setHost(new Endpoint(splits[0], splits[1].replace("//", ""), splits[2]));
        ApiConfig.getInstance().setClientId("mob:" + Build.SERIAL);
    }

    /**
     * 修改 (tv_edit_order) on the order screen of a placed round: the order screen again, in its
     * edit mode (status 100), loaded.
     */
    static OrderDetailActivity edit(OrderDetailActivity detail) {
        tap(detail.findViewById(R.id.tv_edit_order));
        // The edit mode opens as a new OrderDetailActivity, not as a change to the given one.
        OrderDetailActivity edit = started(OrderDetailActivity.class);
        ListView list = edit.findViewById(R.id.lv_order_detail);
        AppSession.await(() -> list.getAdapter() != null);
        return edit;
    }

    // ---- what the screens show ----

    /**
     * The goods rows of the order screen: name, count and price (or its mark).
     */
    static List<String> rows(Activity detail) {
        ListView list = detail.findViewById(R.id.lv_order_detail);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items of level 50 are skipped, so they never show among the rows.
            if (((Item) adapter.getItem(i)).getLevel() == 50) {
                continue;
            }
            // Each row is built afresh from the adapter, not taken from the list's laid-out
            // children.
            View row = adapter.getView(i, null, list);
            // A row whose serve-on-call mark is visible ends with " 叫起".
            String held = row.findViewById(R.id.item_serve_on_call).getVisibility() == View.VISIBLE ? " 叫起" : "";
            rows.add(text(row, R.id.goods_name) + " x" + text(row, R.id.order_item_count) + " "
                    + text(row, R.id.order_item_price) + held);
        }
        return rows;
    }

    /**
     * The text of view id in each row of the list.
     */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }

    /**
     * A tap on the row of the list whose view id shows text.
     */
    static void pick(ListView list, int id, String text) {
        // indexOf takes the first row showing that text.
        int position = column(list, id).indexOf(text);
        assertTrue("no row " + text + " in " + column(list, id), position >= 0);
        list.performItemClick(null, position, position);
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String total(Activity detail) {
        return text(detail.getWindow().getDecorView(), R.id.tv_total);
    }

    /**
     * Picks an entry of the order screen's "more" menu, as a tap on iv_more and then on the entry.
     */
    static void more(Activity detail, String entry) {
        ListView menu = openMenu(detail);
        // Entries are matched against String.valueOf of each menu item.
        int position = entries(menu).indexOf(entry);
        assertTrue("no menu entry " + entry + " in " + entries(menu), position >= 0);
        menu.performItemClick(null, position, position);
        // the screen takes the entry once its items are saved; it closes the menu first
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppSession.await(() -> !popup.isShowing());
    }

    /**
     * The entries of the "more" menu as the order screen offers them.
     */
    static List<String> menu(Activity detail) {
        List<String> entries = entries(openMenu(detail));
        // The menu is dismissed so the next openMenu finds a fresh popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return entries;
    }

    private static ListView openMenu(Activity detail) {
        // The popup from before the tap is remembered, so a menu left from an earlier call is not
        // taken for the new one.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(detail.findViewById(R.id.iv_more));
        AppSession.await(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup != before && popup.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_list);
    }

    private static List<String> entries(ListView menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        return entries;
    }

    /**
     * The screen the app started from parent, once its background work has started it, built and
     * shown.
     */
    static <T extends Activity> T started(Class<T> type) {
        // Waits until a start is queued, since background work starts the screen after the tap has
        // returned.
        AppSession.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppSession.next(type);
    }

    /**
     * The child screen has finished: its result goes back to the screen that started it.
     */
    static void returnTo(Activity parent, Activity child) {
        AppSession.await(child::isFinishing);
        // The child's own intent stands as the request, and the result code and data are what the
        // child set before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }



    /**
     * A tap the screens' debounced listeners take.
     */
    static void tap(View view) {
        // The main clock moves on 1.6 s first, so the click is not dropped for coming too close on
        // the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        view.performClick();
        idle();
    }

    /**
     * Lets the next frames run, so views just made visible are laid out.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastToast() {
        // The text is read from the toast's own view, and with no toast shown this throws;
        // lastToastOrNull covers that case.
        return text(ShadowToast.getLatestToast().getView(), R.id.txt_toast_message);
    }

    static String lastToastOrNull() {
        return ShadowToast.getLatestToast() == null ? null : lastToast();
    }

    // ---- what the master holds ----

    /**
     * The tickets of the order that lan.print spooled, as "printer: dishes" in order, once there
     * are as many as expected.
     */
    List<String> tickets(String kind, int expected) throws Exception {
        List<String> tickets = new ArrayList<>();
        // Polls up to 50 times at 100 ms, about 5 s. Each pass rebuilds the list from scratch, and
        // after the last pass it returns what it found, even if that is fewer than expected.
        for (int i = 0; i < 50 && tickets.size() < expected; i++) {
            tickets.clear();
            Thread.sleep(100);
            for (Map<String, Object> job : MasterStandIn.spooled(orderNum, 0)) {
                // Only jobs whose title contains kind count.
                if (String.valueOf(job.get("title")).contains(kind)) {
                    List<String> names = new ArrayList<>();
                    for (Object item : (List<?>) MasterStandIn.printData(job).get("order_item")) {
                        names.add(((Map<?, ?>) item).get("name") + " x" + ((Map<?, ?>) item).get("counts"));
                    }
                    tickets.add(job.get("printer") + ": " + names);
                }
            }
        }
        // The tickets are sorted, so the order in which they were spooled does not matter.
        Collections.sort(tickets);
        return tickets;
    }

    static List<Map<String, String>> rows(String sql, Object... args) {
        return MasterStandIn.query(sql, args);
    }

    /**
     * A setting of the shop (shop_config), on the master and the replica.
     */
    static void config(String id, String value) {
        assertTrue(MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), Collections.singletonList(
                new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("shop_config").addTarget(id).put("cfg_value", value).build())));
    }

    /**
     * Until the returned handle is closed the master's database turns down the updates of table
     * whose column takes value (a trigger raising an error), as a master that does not take the
     * write would.
     */
    static AutoCloseable refuseUpdates(String table, String column, String value) {
        // The trigger name is one per table, so only one refusal per table can be open, and
        // creating a second fails while the first exists.
        String name = "detail_refuses_" + table;
        // value goes between quotes as it stands, so it must hold no single quote.
        MasterStandIn.execute("CREATE TRIGGER " + name + " BEFORE UPDATE ON " + table + " FOR EACH ROW BEGIN IF NEW." + column
                + " = '" + value + "' THEN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'refused'; END IF; END");
        // DROP IF EXISTS makes closing the handle twice harmless.
        return () -> MasterStandIn.execute("DROP TRIGGER IF EXISTS " + name);
    }
}
