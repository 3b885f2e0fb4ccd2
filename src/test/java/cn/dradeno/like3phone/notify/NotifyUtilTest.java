/*
 * Sends each kind of order notice through NotifyUtil to the server that MasterStandIn points at,
 * then reads back what its cloud_notice table kept. setUp sets up MemberOper for the shop and logs
 * in as staff 1002, so ApiConfig holds a token, a host and a client id. It also draws a fresh
 * order id from nanoTime, so rows from earlier runs never match. The item, session and order
 * helpers build the Item, GoodsBase and BookDetail beans. notice fetches the newest row of a kind
 * for an order and checks its staff and client columns. Each test except the last then asserts
 * fields of the stored JSON; the last checks that an unknown token is refused and that no row is
 * stored.
 */
package cn.dradeno.like3phone.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.bean.JobInfo;
import cn.dradeno.like3phone.bean.JobInfoTemplate;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrintRecord;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.net.core.Endpoint;
import cn.dradeno.request.ApiConfig;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The order notices NotifyUtil sends, checked on the cloud API of the master stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyUtilTest {

    /**
     * The open id most tests send under; notice copies the stored open_id back so tests can
     * compare it with this value.
     */
    private static final String PARTNER = "rJX8tbL8";

    /**
     * Unique per test, so rows left by earlier runs cannot be mistaken for this test's notice.
     */
    private String orderId;

    @Before
    public void setUp() {
        MemberOper.init(RuntimeEnvironment.getApplication(), MasterStandIn.SHOP_ID, MasterStandIn.IP);
        logIn();
        orderId = "O-" + System.nanoTime();
    }

    /** As LoginActivity does: staff.login, then the token, host and client id into ApiConfig. */
    static void logIn() {
        // PrintRecord serves as the login request: pageCount carries the shop id, title the staff
        // login "1002", and message the lowercase hex MD5 of "123456".
        PrintRecord record = new PrintRecord();
        record.setPageCount(MasterStandIn.SHOP_ID);
        record.setTitle("1002");
        record.setMessage(Hashing.md5().hashString("123456", StandardCharsets.UTF_8).toString());
        Response2 rsp = MemberOper.performLogin(record);
        // errno 0 means the login was accepted; any other value stops the test here, before the
        // unpack.
        assertEquals(0, rsp.getErrno());
        // The reply data is MessagePack: the unpacked JobInfo's title is the token and its message
        // is the API address.
        JobInfo job = MessagePackHelper.unpack(rsp.getData(), new JobInfoTemplate());
        ApiConfig.getInstance().setToken(job.getTitle());
        String[] splits = job.getMessage().split(":");
        ApiConfig.getInstance().setHost(new Endpoint(splits[0], splits[1].replace("//", ""), splits[2]));
        // notice() expects this same "mob:"-prefixed serial in each row's client_id column.
        ApiConfig.getInstance().setClientId("mob:" + Build.SERIAL);
    }

    /**
     * The price goes into length and the surcharge into offset, while width holds their sum as the
     * unit total and scale holds the count; item("I1a", 41, 1, 0, 2) gets width 2.
     */
    private static Item item(String id, int level, double counts, double price, double surcharge) {
        Item item = new Item();
        item.setKey(id);
        item.setRank(MasterStandIn.SHOP_ID);
        item.setLevel(level);
        item.setName("SKU-" + id);
        item.setCaption("菜" + id);
        item.setScale(counts);
        item.setLength(price);
        item.setOffset(surcharge);
        item.setWidth(price + surcharge);
        item.setPriority(1);
        return item;
    }

    /**
     * count holds the status, and cost is the sum of width times scale over the top-level items
     * only, so an item's children are not counted: combo 38×1 plus I2 0×1 gives 38.
     */
    private static GoodsBase session(String id, int status, Item... items) {
        GoodsBase session = new GoodsBase();
        session.setName(id);
        session.setRank(MasterStandIn.SHOP_ID);
        session.setCount(status);
        session.setSize(12);
        double receivable = 0;
        for (Item item : items) {
            receivable += item.getWidth() * item.getScale();
            session.getItems().add(item);
        }
        session.setCost(receivable);
        session.setEnabled(true);
        return session;
    }

    /**
     * subtitle carries the partner open id, title the external order number "EXT-" + id, and year
     * the head count 4, which infoChangeCarriesRemarkAndHeads reads back as heads.
     */
    private static BookDetail order(String id, String partner, GoodsBase... sessions) {
        BookDetail order = new BookDetail();
        order.setSummary(id);
        order.setRank(MasterStandIn.SHOP_ID);
        order.setNote("10086");
        order.setDepth(12);
        order.setSubtitle(partner);
        order.setTitle("EXT-" + id);
        order.setYear(4);
        order.getChapters().addAll(Arrays.asList(sessions));
        return order;
    }

    /** The last notice of that kind the stand-in kept for the order: its columns and its JSON. */
    private static JsonObject notice(String kind, String orderId) {
        // Newest row first, since the same kind and order may have been sent more than once.
        List<Map<String, String>> rows = MasterStandIn.query(
                "SELECT open_id, staff_id, client_id, data FROM cloud_notice WHERE kind = ? AND order_id = ? ORDER BY id DESC",
                kind, orderId);
        assertFalse("no " + kind + " notice for " + orderId, rows.isEmpty());
        assertEquals("S1002", rows.get(0).get("staff_id"));
        assertEquals("mob:" + Build.SERIAL, rows.get(0).get("client_id"));
        JsonObject data = JsonParser.parseString(rows.get(0).get("data")).getAsJsonObject();
        // The open_id column is added to the JSON under "_open_id", so tests can check it together
        // with the data fields.
        data.addProperty("_open_id", rows.get(0).get("open_id"));
        return data;
    }

    @Test
    public void closingAnExternalOrderSendsStatus99WithItsSessions() {
        Item combo = item("I1", 30, 1, 38, 0);
        // The child has price 0 and surcharge 2; its comment names the parent's key, which the
        // notice sends as parent_id.
        Item entry = item("I1a", 41, 1, 0, 2);
        entry.setComment("I1");
        combo.getChildren().add(entry);
        BookDetail order = order(orderId, PARTNER, session("OO1", 30, combo, item("I2", 96, 1, 0, 0)));
        // On the order, width carries the close time, which comes back as close_time.
        order.setWidth(1700000000);
        // The session goes out marked as an edit; after sending, its limit is set back to
        // OP_TYPE_NORMAL, as the last assert checks.
        order.getChapters().get(0).setLimit(NotifyData.OP_TYPE_EDIT);

        assertTrue(NotifyUtil.notifyCloseOrder(order, order.getSubtitle()));

        JsonObject data = notice("order_status", orderId);
        assertEquals(PARTNER, data.get("_open_id").getAsString());
        assertEquals(99, data.get("status").getAsInt());
        assertEquals(1700000000, data.get("close_time").getAsInt());
        assertEquals(MasterStandIn.SHOP_ID, data.get("shop_id").getAsInt());
        assertEquals("EXT-" + orderId, data.get("ext_order_num").getAsString());
        JsonObject session = data.getAsJsonArray("order_sessions").get(0).getAsJsonObject();
        assertEquals("OO1", session.get("session_id").getAsString());
        assertEquals(NotifyData.OP_TYPE_EDIT, session.get("op_type").getAsInt());
        JsonArray items = session.getAsJsonArray("items");
        assertEquals(2, items.size());
        // Prices are sent with two decimals: the combo's 38 becomes "38.00", and the child's width
        // of 2 becomes "2.00".
        assertEquals("38.00", items.get(0).getAsJsonObject().get("price").getAsString());
        assertEquals("I1", items.get(1).getAsJsonObject().get("parent_id").getAsString());
        assertEquals("2.00", items.get(1).getAsJsonObject().get("price").getAsString());
        assertEquals(NotifyData.OP_TYPE_NORMAL, order.getChapters().get(0).getLimit());
    }

    @Test
    public void confirmSetsTheSessionsTheCloudHoldsBackToUnconfirmed() {
        // Uses a fixed id instead of orderId, so the outcome below depends on what the server
        // already holds for this order.
        String seeded = "O-EXT-0001";
        BookDetail order = order(seeded, PARTNER,
                session("OO-EXT-0001-1", 20, item("I1", 10, 2, 12, 0)),
                session("OO-EXT-0001-2", 20, item("I2", 10, 1, 18, 0)));
        // The call writes its hints into this two-slot array: slot 1 is read here, and slot 0 in
        // the token test.
        String[] hint = new String[]{"", ""};

        assertTrue(NotifyUtil.notifyConfirmOrders(order, order.getSubtitle(), "OO-EXT-0001-1,OO-EXT-0001-2", hint,
                MasterStandIn.SHOP_ID));

        // Of the two sessions, the first is left disabled, while the second stays enabled with its
        // status still 20, and hint slot 1 reports a partial confirm.
        assertFalse(order.getChapters().get(0).isEnabled());
        assertTrue(order.getChapters().get(1).isEnabled());
        assertEquals(20, order.getChapters().get(1).getCount());
        assertEquals("part_one_order_confirm_fail", hint[1]);
        JsonObject data = notice("order_confirm", seeded);
        assertEquals("OO-EXT-0001-1,OO-EXT-0001-2", data.get("order_session_id").getAsString());
        // action_info is a JSON string naming the device serial and the type DESKTOP_POS.
        assertEquals("{\"dvSn\":\"" + Build.SERIAL + "\",\"dvType\":\"DESKTOP_POS\"}", data.get("action_info").getAsString());
    }

    @Test
    public void refusalCarriesTheReason() {
        BookDetail order = order(orderId, "partnerB", session("OO1", 20, item("I1", 10, 1, 12, 0)));

        assertTrue(NotifyUtil.notifyRejectionOrders(order, order.getSubtitle(), "OO1", "菜品售罄", new String[]{"", ""},
                MasterStandIn.SHOP_ID));

        JsonObject data = notice("order_refuse", orderId);
        assertEquals("partnerB", data.get("_open_id").getAsString());
        assertEquals("菜品售罄", data.get("reason").getAsString());
        assertEquals("OO1", data.get("order_session_id").getAsString());
    }

    @Test
    public void tableChangeListsTheNewTables() {
        // An order without sessions is enough for a table change; each Order's label becomes the
        // table id and its remark the name.
        BookDetail order = order(orderId, PARTNER);
        Order table = new Order();
        table.setLabel("RT0001");
        table.setRemark("A01");
        Order second = new Order();
        second.setLabel("RT0002");
        second.setRemark("A02");

        assertTrue(NotifyUtil.notifyRoomTableOrder(order, order.getSubtitle(), Arrays.asList(table, second)));

        JsonArray tables = notice("order_room_table", orderId).getAsJsonArray("tables");
        assertEquals(2, tables.size());
        // Tables keep the order of the list passed in.
        assertEquals("RT0002", tables.get(1).getAsJsonObject().get("id").getAsString());
        assertEquals("A02", tables.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void appendedSessionCarriesItsItems() {
        Item held = item("I1", 20, 1.5, 10, 0);
        // Quantity 1 comes back as serve_on_call 1, and detail as remark.
        held.setQuantity(1);
        held.setDetail("少辣");

        assertTrue(NotifyUtil.notifyOrderAppend(PARTNER, Collections.singletonList(session("OO2", 20, held)), orderId,
                "EXT-" + orderId, MasterStandIn.SHOP_ID));

        JsonObject item = notice("order_append", orderId).getAsJsonArray("order_sessions").get(0).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("SKU-I1", item.get("item_id").getAsString());
        // The count 1.5 is sent as the string "1.5", not in the two-decimal form used for prices.
        assertEquals("1.5", item.get("count").getAsString());
        assertEquals(1, item.get("serve_on_call").getAsInt());
        assertEquals("少辣", item.get("remark").getAsString());
    }

    @Test
    public void sessionChangeSendsTheOldSessionsAsDeleted() {
        List<GoodsBase> now = Collections.singletonList(session("OO1", 30, item("I1", 10, 1, 12, 0)));
        List<GoodsBase> old = Collections.singletonList(session("OO0", 30, item("I0", 10, 1, 12, 0)));

        // The current sessions come first, marked deleted 0, then the old ones, marked deleted 1.
        assertTrue(NotifyUtil.notifyOrderSessionChange(PARTNER, now, old, orderId, "EXT-" + orderId, MasterStandIn.SHOP_ID));

        JsonArray sessions = notice("order_session_change", orderId).getAsJsonArray("order_sessions");
        assertEquals(2, sessions.size());
        assertEquals(0, sessions.get(0).getAsJsonObject().get("deleted").getAsInt());
        assertEquals("OO0", sessions.get(1).getAsJsonObject().get("session_id").getAsString());
        assertEquals(1, sessions.get(1).getAsJsonObject().get("deleted").getAsInt());
    }

    @Test
    public void infoChangeCarriesRemarkAndHeads() {
        BookDetail order = order(orderId, PARTNER);
        // On the order, code carries the remark.
        order.setCode("靠窗");

        assertTrue(NotifyUtil.notifyOrderInfoChange(order.getSubtitle(), order, MasterStandIn.SHOP_ID));

        JsonObject info = notice("order_info", orderId).getAsJsonObject("order_info");
        assertEquals("靠窗", info.get("remark").getAsString());
        assertEquals(4, info.get("heads").getAsInt());
    }

    @Test
    public void paymentCarriesThePaymentAndTheSessions() {
        BookDetail order = order(orderId, PARTNER, session("OO1", 90, item("I1", 10, 2, 12, 0)));
        // Every payment value is a string: createTime comes back as the int create_time, and paid,
        // 24.0, is the 2 × 12 of the session's one item.
        Map<String, Object> payment = new HashMap<>();
        payment.put("id", "P1");
        payment.put("createTime", "1700000100");
        payment.put("paid", "24.0");
        payment.put("paymentName", "现金");
        payment.put("oneOrderIds", "OO1");

        assertTrue(NotifyUtil.notifyOrderPay(order, order.getSubtitle(), payment));

        JsonObject data = notice("order_pay", orderId);
        JsonObject paid = data.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("现金", paid.get("pay_name").getAsString());
        assertEquals(24.0, paid.get("paid").getAsDouble(), 0.001);
        assertEquals(1700000100, paid.get("create_time").getAsInt());
        assertEquals("OO1", data.getAsJsonArray("order_sessions").get(0).getAsJsonObject().get("session_id").getAsString());
    }

    @Test
    public void aTokenTheMasterDidNotHandOutIsRefused() {
        // A 32-character token the login never returned.
        ApiConfig.getInstance().setToken("0123456789abcdef0123456789abcdef");
        BookDetail order = order(orderId, PARTNER);
        String[] hint = new String[]{"", ""};

        // The call returns false, reports the refusal in hint slot 0, and stores no notice.
        assertFalse(NotifyUtil.notifyRejectionOrders(order, PARTNER, "OO1", "", hint, MasterStandIn.SHOP_ID));

        assertEquals("token refused", hint[0]);
        // Queried without a kind, so a row of any kind for this order would fail the test.
        assertTrue(MasterStandIn.query("SELECT id FROM cloud_notice WHERE order_id = ?", orderId).isEmpty());
    }
}
