/*
 * Drives PrintManager through the calls the screens make and checks the jobs that land in the
 * master's spool by printer, template, title and item list. Each test picks a database mode
 * through startPrinting and seats the order at a table with PrintStandIn.seat. It then builds a
 * BookDetail of rounds of ComboItem dishes with the helpers below and makes one print call.
 * Finally it reads the jobs back by order number with MasterStandIn.printed and splits them by
 * printer name with PrintStandIn.on. setUp gives every test a fresh order id and number, so the
 * spool query picks up that test's own jobs. tearDown puts the mode back to 1 because two tests
 * switch to mode 2.
 */
package cn.dradeno.like3phone.print;

import static cn.dradeno.like3phone.print.PrintStandIn.itemNames;
import static cn.dradeno.like3phone.print.PrintStandIn.on;
import static cn.dradeno.like3phone.print.PrintStandIn.order;
import static cn.dradeno.like3phone.print.PrintStandIn.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrinterNameBean;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.printBean.OrderData;
import cn.dradeno.like3phone.bean.printBean.TableData;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.state.AppState;

import com.google.gson.Gson;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * PrintManager's jobs as the screens start them, checked in the master stand-in's spool. The shop's
 * printers (seed.sql, printing block): 内置打印机@PO01 (this handheld's, 58 mm, ack receipt), 厨房打印机 (the
 * board's, a ticket per dish, kitchen and stage), 出品屏 (kitchen display), 传菜口打印机 (大厅/包间, the whole
 * order), 标签打印机 (on the board's list, not configured).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintManagerTest {

    /**
     * Used both as the shop id for queries and print calls and as each dish's and round's rank.
     */
    private static final int SHOP = MasterStandIn.SHOP_ID;

    private Context context;
    private String orderId;
    private String orderNum;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the handheld is pos_owner PO01 (posid POS-0001)
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "POS-0001");
        MemberOper.init(context, SHOP, MasterStandIn.IP);
        DatabaseHelper.ensureCreated(context);
        AppState.reset();
        // The remainder keeps at most eight digits; for example, n = 12345678 gives orderId
        // PO12345678 and orderNum 912345678, and the spool is queried by orderNum.
        long n = System.nanoTime() % 100000000L;
        orderId = "PO" + n;
        orderNum = "9" + n;
    }

    @After
    public void tearDown() {
        // Restores mode 1 after each test, so a test that switched to mode 2 does not carry that
        // mode into the next one.
        MasterStandIn.setDbMode(1);
    }

    /**
     * What MainActivity's load thread does for printing, with the waiter 1002 logged in.
     */
    private PrintManager startPrinting(int mode) {
        // The database must be open, and in mode 1 synced, before staff and templates are loaded
        // from it; PrintManager.init must then come before loadPrinters, which reads the printers
        // of SHOP.
        PrintStandIn.openDatabase(context, mode);
        AppState.getInstance().setAccount(PosDataQuery.loadStaffByNum("1002", SHOP));
        // Staff and templates go into AppState before PrintManager is initialised; the asserts
        // expect the waiter's name as each ticket's printer.
        AppState.getInstance().setPayments(PosDataQuery.loadPrintTemplates());
        PrintManager.init(context);
        PrintManager.loadPrinters(SHOP);
        return PrintManager.getInstance();
    }

    /**
     * The SKU goes in name and the goods id in owner; caption and alias both hold the display
     * name; scale and originalScale hold the count; length and height hold the unit price, and
     * round multiplies scale by height.
     */
    private static ComboItem dish(String key, String sku, String goods, String caption, double count, double price) {
        ComboItem item = new ComboItem();
        item.setKey(key);
        item.setRank(SHOP);
        item.setLevel(10);
        item.setName(sku);
        item.setOwner(goods);
        item.setCaption(caption);
        item.setAlias(caption);
        item.setScale(count);
        item.setOriginalScale(count);
        item.setPriority(1);
        item.setLength(price);
        item.setHeight(price);
        return item;
    }

    /**
     * A round of the order (one_order): placed (status 20) or acked (30).
     */
    private GoodsBase round(String id, int status, List<Item> items) {
        // The round's name is orderId plus the round id, and its note points back to the order.
        // count holds the status (20 placed, 30 acked), and stock holds the current time in
        // seconds.
        GoodsBase round = new GoodsBase();
        round.setName(orderId + id);
        round.setRank(SHOP);
        round.setNote(orderId);
        round.setCount(status);
        round.setStock((int) (System.currentTimeMillis() / 1000));
        round.setSpec(PosDataQuery.loadStaffByNum("1002", SHOP));
        // For example, the first test's round totals 2 × 38 + 1 × 88 + 3 × 2 = 170, stored as both
        // price and cost.
        double total = 0;
        for (Item item : items) {
            total += item.getScale() * item.getHeight();
            // Each dish's memo is set to the round's name, which ties the dish to the round that
            // holds it.
            item.setMemo(round.getName());
        }
        round.setPrice(total);
        round.setCost(total);
        round.setItems(items);
        return round;
    }

    /**
     * The order, opened by the waiter 1002, with its rounds.
     */
    private BookDetail book(GoodsBase... rounds) {
        // summary holds the order id and note holds the order number that ticket titles start
        // with, as in orderNum + "(下单确认单)". Genre and year are fixed, volume is the opening time
        // in seconds, and cover is the waiter.
        BookDetail book = new BookDetail();
        book.setSummary(orderId);
        book.setRank(SHOP);
        book.setNote(orderNum);
        book.setGenre("12");
        book.setYear(4);
        book.setVolume((int) (System.currentTimeMillis() / 1000));
        book.setCover(PosDataQuery.loadStaffByNum("1002", SHOP));
        // Rounds are appended to getChapters in the order given; the netting test relies on R1, R2
        // and R3 all being there.
        book.getChapters().addAll(Arrays.asList(rounds));
        return book;
    }

    /**
     * Shorthand for an order with a single round named R1.
     */
    private BookDetail book(int status, List<Item> items) {
        return book(round("R1", status, items));
    }

    /**
     * The label holds the table id and the remark holds its name; the area 大厅 is one of those the
     * whole-order printer serves.
     */
    private static Order table(String id, String name) {
        Order table = new Order();
        table.setLabel(id);
        table.setRemark(name);
        table.setAreaName("大厅");
        return table;
    }

    @Test
    public void orderTicketGoesToEachPrinterWithItsTemplates() throws Exception {
        // Mode 1: the replica is synced before the printers are loaded.
        PrintManager printManager = startPrinting(1);
        // The order's seat is written on the master before printing; the receipt is expected to
        // show A1 as room_table.
        PrintStandIn.seat(orderId, "T01", "A1");
        List<Item> items = new ArrayList<>(Arrays.<Item>asList(
                dish(orderId + "1", "K001", "G001", "宫保鸡丁", 2, 38),
                dish(orderId + "2", "K002", "G002", "水煮鱼(大份)", 1, 88),
                dish(orderId + "3", "K007", "G006", "米饭", 3, 2)));
        BookDetail book = book(20, items);

        // OrderDetailActivity.printOrder: the placed rounds and their dishes
        printManager.printOrder(book, book.getChapters(), "ack", items, false, SHOP, table("T01", "A1"), "B0001");

        // 7 is the number of jobs asserted below: 1 receipt, 1 whole-order ticket, 4 kitchen
        // tickets and 1 display ticket.
        List<Map<String, Object>> jobs = MasterStandIn.printed(orderNum, 0, 7);

        // The handheld's printer gets the ack receipt with TPM11 and all three dishes. Its client
        // is built from the serial set in setUp, its printer is the waiter logged in by
        // startPrinting, and its paper is 58 mm.
        Map<String, Object> receipt = on(jobs, "内置打印机").get(0);
        assertEquals(template("TPM11"), receipt.get("template"));
        assertEquals(orderNum + "(下单确认单)", receipt.get("title"));
        assertEquals("m:POS-0001", receipt.get("client"));
        assertEquals(Arrays.asList("宫保鸡丁", "水煮鱼(大份)", "米饭"), itemNames(receipt));
        assertEquals("A1", order(receipt).get("room_table"));
        assertEquals("李小二", order(receipt).get("printer"));
        assertEquals("58", MasterStandIn.printData(receipt).get("paperWidth"));

        // The whole-order ticket on the pass printer uses TPL13 and includes the rice, which no
        // kitchen ticket carries.
        Map<String, Object> whole = on(jobs, "传菜口打印机").get(0);
        assertEquals(template("TPL13"), whole.get("template"));
        assertEquals(Arrays.asList("宫保鸡丁", "水煮鱼(大份)", "米饭"), itemNames(whole));

        // one kitchen and one stage ticket per dish it makes
        List<Map<String, Object>> kitchen = on(jobs, "厨房打印机");
        // 4 = two dishes made in the kitchen (宫保鸡丁 and 水煮鱼) × two templates (TPL17 kitchen, TPL15
        // stage); the rice gets no kitchen ticket.
        assertEquals(4, kitchen.size());
        List<String> kitchenTickets = new ArrayList<>();
        for (Map<String, Object> job : kitchen) {
            // Any template other than TPL17 or TPL15 is labelled "?", so an unexpected ticket
            // shows up in the failure message built from kitchenTickets.
            String type = template("TPL17").equals(job.get("template")) ? "17" : template("TPL15").equals(job.get("template")) ? "15" : "?";
            kitchenTickets.add(type + " " + itemNames(job));
        }
        // With the size already fixed at 4, containsAll of four distinct entries means exactly
        // these tickets were spooled, in any order.
        assertTrue(kitchenTickets.toString(), kitchenTickets.containsAll(Arrays.asList(
                "17 [宫保鸡丁]", "17 [水煮鱼(大份)]", "15 [宫保鸡丁]", "15 [水煮鱼(大份)]")));

        // The kitchen display gets a TPL17 ticket for the fish only.
        Map<String, Object> display = on(jobs, "出品屏").get(0);
        assertEquals(template("TPL17"), display.get("template"));
        assertEquals(Arrays.asList("水煮鱼(大份)"), itemNames(display));
        // The label printer is on the board's list but has no config, so nothing is spooled for
        // it.
        assertTrue(on(jobs, "标签打印机").isEmpty());
    }

    @Test
    public void kitchenTicketOfAReturnedDishGoesToThePrinterThatMakesIt() throws Exception {
        PrintManager printManager = startPrinting(1);
        PrintStandIn.seat(orderId, "T01", "A1");
        ComboItem chicken = dish(orderId + "1", "K001", "G001", "宫保鸡丁", 2, 38);
        ComboItem rice = dish(orderId + "3", "K007", "G006", "米饭", 3, 2);
        BookDetail book = book(30, new ArrayList<Item>(Arrays.<Item>asList(chicken, rice)));

        // OrderSync.printAcks: copies of the returned dishes, printed while the order is marked reserved
        List<Item> returned = new ArrayList<>();
        // Copies are marked with the return reason and discount -1, which leaves the dishes held
        // by the book unchanged.
        for (Item item : Arrays.<Item>asList(chicken, rice)) {
            ComboItem copy = new ComboItem().copyOf(item);
            copy.setDescription("上错菜");
            copy.setDiscount(-1);
            returned.add(copy);
        }
        // Reserved is set only around the call, as the returning path does, and is cleared right
        // after.
        book.setReserved(true);
        // Type 17 is a kitchen ticket; both returned dishes are passed, but only one has a kitchen
        // printer.
        printManager.printTicket("ack", 17, returned, book, table("T01", "A1"), SHOP, "B0001");
        book.setReserved(false);

        // Only 1 job is expected: the chicken's kitchen ticket, since the rice has no kitchen
        // printer.
        List<Map<String, Object>> jobs = MasterStandIn.printed(orderNum, 0, 1);
        Map<String, Object> ticket = on(jobs, "厨房打印机").get(0);
        assertEquals(template("TPL17"), ticket.get("template"));
        assertEquals(orderNum + "(厨房单)", ticket.get("title"));
        assertEquals(Arrays.asList("宫保鸡丁"), itemNames(ticket));
        // return_food "(退菜)" marks the ticket as a return.
        assertEquals("(退菜)", order(ticket).get("return_food"));
    }

    @Test
    public void urgeTicketGoesToThePrinterThatMakesTheDish() throws Exception {
        // Mode 2 reads the master directly, so nothing is synced first.
        PrintManager printManager = startPrinting(2);
        PrintStandIn.seat(orderId, "T01", "A1");
        ComboItem fish = dish(orderId + "2", "K002", "G002", "水煮鱼(大份)", 1, 88);
        ComboItem rice = dish(orderId + "3", "K007", "G006", "米饭", 3, 2);
        BookDetail book = book(30, new ArrayList<Item>(Arrays.<Item>asList(fish, rice)));

        // PushorHangFoodActivity: the dishes chosen for urging
        printManager.printTicket("ack", 34, new ArrayList<Item>(Arrays.<Item>asList(fish)), book, table("T01", "A1"), SHOP, "B0001");

        // the kitchen and the kitchen display make it; the rice's printer does not get it
        List<Map<String, Object>> jobs = MasterStandIn.printed(orderNum, 0, 2);
        // 2 jobs for type 34: one TPL34 urge ticket for the fish on the kitchen printer and one on
        // the kitchen display, each titled with the order number.
        for (String printer : new String[]{"厨房打印机", "出品屏"}) {
            Map<String, Object> ticket = on(jobs, printer).get(0);
            assertEquals(template("TPL34"), ticket.get("template"));
            assertEquals(orderNum + "(催菜单)", ticket.get("title"));
            assertEquals(Arrays.asList("水煮鱼(大份)"), itemNames(ticket));
        }
    }

    @Test
    public void tableChangeSlipGoesToTheHandheldAndToThePrintersOfTheDishes() throws Exception {
        // Mode 2; the order is seated at its new table A2.
        PrintManager printManager = startPrinting(2);
        PrintStandIn.seat(orderId, "T02", "A2");
        ComboItem chicken = dish(orderId + "1", "K001", "G001", "宫保鸡丁", 2, 38);
        BookDetail book = book(30, new ArrayList<Item>(Arrays.<Item>asList(chicken)));
        // MainActivity loads the SKUs (PosDataQuery.loadProducts): sku K001 of goods G001
        Listing sku = new Listing();
        // AppState's groups hold this single SKU, mapping K001 to goods G001 as the loaded SKU
        // list would; the test expects that dish's kitchen printer to get the slip.
        sku.setName2("K001");
        sku.setSummary("G001");
        AppState.getInstance().setGroups(new ArrayList<>(Arrays.asList(sku)));

        // MergeRoomActivity after moving the order from A1 to A2
        TableData tableData = new TableData();
        OrderData orderData = new OrderData();
        orderData.setOrderNum(orderNum);
        orderData.setPrinter("李小二");
        orderData.setOldRoomTab("A1");
        orderData.setRoomTable("A2");
        tableData.setOrderData(orderData);
        // Type 31 is the table-change slip.
        printManager.printTable(31, book, tableData, SHOP, "B0001");

        // 2 jobs: the handheld and the chicken's kitchen printer. The slip's title is plain 转台单,
        // without the order number.
        List<Map<String, Object>> jobs = MasterStandIn.printed(orderNum, 0, 2);
        for (String printer : new String[]{"内置打印机", "厨房打印机"}) {
            Map<String, Object> slip = on(jobs, printer).get(0);
            assertEquals(template("TPL31"), slip.get("template"));
            assertEquals("转台单", slip.get("title"));
            assertEquals("A1", order(slip).get("old_room_table"));
            assertEquals("A2", order(slip).get("room_table"));
        }
    }

    @Test
    public void aDishForAPrinterWithoutConfigLandsOnlyOnTheWholeOrderTickets() throws Exception {
        PrintManager printManager = startPrinting(1);
        PrintStandIn.seat(orderId, "T01", "A1");
        // TemporaryDishActivity: a dish of its own, for the label printer
        ComboItem dish = dish(orderId + "1", "0000000000000000", "", "临时菜", 1, 10);
        PrinterNameBean printerName = new PrinterNameBean();
        printerName.setPrinterName("标签打印机");
        dish.setPrintName(new Gson().toJson(printerName));
        List<Item> items = new ArrayList<Item>(Arrays.<Item>asList(dish));
        BookDetail book = book(20, items);

        printManager.printOrder(book, book.getChapters(), "ack", items, false, SHOP, table("T01", "A1"), "B0001");

        // 2 jobs: the receipt and the whole-order ticket; the unconfigured label printer gets
        // nothing.
        List<Map<String, Object>> jobs = MasterStandIn.printed(orderNum, 0, 2);
        assertEquals(1, on(jobs, "内置打印机").size());
        assertEquals(1, on(jobs, "传菜口打印机").size());
        assertTrue(on(jobs, "标签打印机").isEmpty());
    }

    @Test
    public void aReturnIsNettedOnTheWholeOrderTicketsWithoutChangingTheOrder() throws Exception {
        PrintManager printManager = startPrinting(1);
        PrintStandIn.seat(orderId, "T01", "A1");
        // The chicken is ordered 3 times in acked round R1. The refund row in R2 has count -1 and
        // a remark holding the chicken's key. R3 is the newly placed round with the rice.
        ComboItem chicken = dish(orderId + "1", "K001", "G001", "宫保鸡丁", 3, 38);
        // one 宫保鸡丁 returned: a refund round with a row pointing at the dish
        ComboItem back = dish(orderId + "4", "K001", "G001", "宫保鸡丁", -1, 38);
        back.setRemark(chicken.getKey());
        ComboItem rice = dish(orderId + "3", "K007", "G006", "米饭", 2, 2);
        List<Item> placed = new ArrayList<Item>(Arrays.<Item>asList(rice));
        GoodsBase newRound = round("R3", 20, placed);
        BookDetail book = book(round("R1", 30, new ArrayList<Item>(Arrays.<Item>asList(chicken))),
                round("R2", 30, new ArrayList<Item>(Arrays.<Item>asList(back))), newRound);

        // Only R3 and its rice are passed as placed, yet both tickets are expected to list the
        // chicken too.
        printManager.printOrder(book, new ArrayList<>(Arrays.asList(newRound)), "ack", placed, false, SHOP,
                table("T01", "A1"), "B0001");

        List<Map<String, Object>> jobs = MasterStandIn.printed(orderNum, 0, 2);
        for (String printer : new String[]{"内置打印机", "传菜口打印机"}) {
            Map<String, Object> ticket = on(jobs, printer).get(0);
            // The chicken comes first and the rice second on both the receipt and the whole-order
            // ticket.
            assertEquals(Arrays.asList("宫保鸡丁", "米饭"), itemNames(ticket));
            @SuppressWarnings("unchecked")
            Map<String, Object> first = ((List<Map<String, Object>>) MasterStandIn.printData(ticket).get("order_item")).get(0);
            // The counts are netted: 3 ordered − 1 returned = "2".
            assertEquals("2", first.get("counts"));
        }
        // The dish in the order keeps its scale of 3, so netting works on the ticket data only.
        assertEquals(3, chicken.getScale(), 0);
    }
}
