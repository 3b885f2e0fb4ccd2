/*
 * Builds print jobs for orders, table receipts and single tickets, and sends them to LAN printers
 * on a background thread pool. loadPrinters must run first, because it fills the static printer
 * list, device serial, owner credentials, goods-to-printer rules, printMode and templates that the
 * print methods read. For orders, printers are gathered and expanded into one PrintJob per
 * template copy named in each printer's footer JSON. expandFoodItems then fills those jobs with
 * items and hands them to sendPrintJobs, which regroups them by printer, keeps the beep on each
 * printer's last job, serializes each PrintData with Gson and tries MemberOper.LanPrint in modes
 * 1, 2 and 3. printTable and printTicket assemble their own printer lists and keep only jobs of
 * one template type, which every job stores as its height.
 */
package cn.dradeno.like3phone.print;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.dradeno.rpc.util.MessagePackHelper;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.PrinterNameBean;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.PrintOptions;
import cn.dradeno.like3phone.bean.KeyValuePair;
import cn.dradeno.like3phone.bean.Credentials;
import cn.dradeno.like3phone.bean.printBean.DiscountData;
import cn.dradeno.like3phone.bean.printBean.OrderData;
import cn.dradeno.like3phone.bean.printBean.OrderItemData;
import cn.dradeno.like3phone.bean.printBean.PrintData;
import cn.dradeno.like3phone.bean.printBean.TableData;
import cn.dradeno.like3phone.bean.PrintDocument;
import cn.dradeno.like3phone.bean.ScanSettings;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.AtSegmentUtil;
import cn.dradeno.like3phone.helper.Presets;
import cn.dradeno.like3phone.helper.TimeUtil;
import cn.dradeno.like3phone.helper.JsonUtil;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.MemberOper;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

public class PrintManager {
    /**
     * Read by loadPrinters from loadPrintServeOnCall. When it is 1, items whose quantity is 1
     * (marked "叫起" by buildOrderItem) are also listed on jobs of types 21 to 23 and on per-item
     * tickets built with isMine false. Otherwise those items are left off them.
     */
    public static int printMode;
    private static PrintManager instance;
    /**
     * The part of the bound facility id after its first colon. An id without a colon is kept
     * whole, since indexOf returns -1 and substring then starts at 0.
     */
    private static String serialNo;
    /**
     * Owner credentials for the shop. Its username forms the local built-in printer's lookup name
     * "内置打印机@<username>", and sendPrintJobs maps any printer name containing "@<username>" back to
     * plain "内置打印机".
     */
    private static Credentials deviceInfo;
    /**
     * Devices of the shop's board: the key is the device name and the value is its type. Only
     * entries typed THERMAL_PRINTER or LABEL_PRINTER, and the "内置打印机" entry when its options have
     * a title, become print tasks.
     */
    private static List<KeyValuePair> printerList;
    /**
     * Goods-to-printer rules: getText holds an item owner or area, and getExtra holds a printer
     * name. matchesPrinter uses this field, while printTable reads the same list back from
     * AppState, where loadPrinters also stores it.
     */
    private static List<PrintCellInfo> foodPrinterRules;
    /**
     * All print templates of the shop. A template's getTimeout is its type code, which buildCopies
     * copies into each job's height and which every filter here compares. Its getName is the key
     * looked up in a printer's footer JSON.
     */
    private static List<ScanSettings> printConfigs;
    /**
     * Local printers only. loadPrinters rebuilds this list and copies it into allPrintTasks ahead
     * of the shop printers.
     */
    private static List<PrintOptions> thermalPrinterTasks = new ArrayList<>();
    private static List<PrintOptions> allPrintTasks = new ArrayList<>();
    /**
     * Every send runs on this pool, so the caller returns before printing happens. Sends from
     * separate calls may run at the same time and finish in any order.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Only printOrderWithFlag changes this. While it is false, shouldPrintItem accepts no item for
     * jobs of types 11, 13 and 15, so their combined tickets (copy modes 0 and 1) are dropped for
     * that call.
     */
    private boolean printAll = true;
    private Context context;

    public PrintManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance only on the first call; later calls keep the first context.
     * getInstance returns null until this has run.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new PrintManager(context);
        }
    }

    public static PrintManager getInstance() {
        return instance;
    }

    /**
     * Reloads every static printer setting for the shop. It must run before any print method,
     * since they all read serialNo, deviceInfo, printerList, foodPrinterRules and printConfigs.
     */
    public static void loadPrinters(int shopid) {
        // Clearing first lets a repeated call, for the same or another shop, replace the lists
        // instead of appending duplicates.
        allPrintTasks.clear();
        thermalPrinterTasks.clear();
        String sn = PosDataQuery.loadBindingFacilityId();
        serialNo = sn.substring(sn.indexOf(":") + 1);
        deviceInfo = PosDataQuery.loadPosOwner(shopid);
        // The board response is kept in AppState for checkPrinterOnline, and its unpacked id
        // selects the board's device list below.
        Response2 boardResp = MemberOper.boardInfo();
        AppState.getInstance().setConfig(boardResp);
        SessionTemplate boardTmpl = new SessionTemplate();
        MessagePack mp = new MessagePack();
        BoardInfo board = MessagePackHelper.unpack(mp, boardResp.getData(), boardTmpl);

        printerList = PosDataQuery.loadDevices(shopid, board.getId());

        // Options of this device's own printer, stored under the name joined with the owner's
        // username. An empty title means it is not configured.
        PrintOptions BuiltInPrinter = PosDataQuery.loadPrinter(shopid, "ack", "内置打印机@" + deviceInfo.getUsername());

        // A "内置打印机" key with no configured built-in printer is not dropped outright. It falls to
        // the type check and is added only if it is typed thermal or label. printTable,
        // buildPrintTasks and printTicket repeat this loop with their own codes.
        for (KeyValuePair pair : printerList) {
            if ("内置打印机".equals(pair.getKey()) && !TextUtils.isEmpty(BuiltInPrinter.getTitle())) {
                thermalPrinterTasks.add(BuiltInPrinter);
            } else {
                if (pair.getValue().equals("THERMAL_PRINTER") || pair.getValue().equals("LABEL_PRINTER")) {
                    PrintOptions po = PosDataQuery.loadPrinter(shopid, "ack", pair.getKey());
                    thermalPrinterTasks.add(po);
                }
            }
        }
        // Local printers come first, then the shop-level ones, and getPrintTasks exposes them in
        // that order.
        allPrintTasks.addAll(thermalPrinterTasks);
        allPrintTasks.addAll(PosDataQuery.loadPrinterList(shopid));
        foodPrinterRules = PosDataQuery.loadGoodsPrinters(shopid);
        // Published to AppState so that printTable, which reads the rules from there, sees the
        // same list.
        AppState.getInstance().setPrintJobs(foodPrinterRules);
        printMode = PosDataQuery.loadPrintServeOnCall();
        printConfigs = PosDataQuery.loadAllPrintTemplates(shopid);
    }

    /**
     * Returns the live static list. A later loadPrinters clears and refills what the caller holds,
     * and changes made by the caller reach this class.
     */
    public static List<PrintOptions> getPrintTasks() {
        return allPrintTasks;
    }

    public static int getPrintMode() {
        return printMode;
    }

    /**
     * Prints a new or changed order. remarks is passed on as the command for the printer option
     * lookups. The order note serves both as path prefix and as subject of each document. Items
     * are chosen here on the calling thread; only the sending is queued.
     */
    public void printOrder(BookDetail bd, List<GoodsBase> chapters, String remarks, List<Item> adjustData, boolean isMine, int Op_code, Order order, String printerName) {
        // Jobs come from both the local printers and the shop printers for the table's area, since
        // isAck is false.
        List<PrintOptions> printTasks = buildPrintTasks(Op_code, remarks, false, PosDataQuery.loadPositionArea(bd.getSummary(), Op_code));
        List<PrintJob> pdList = buildPrintItems(bd, chapters, remarks, adjustData, isMine, Op_code, order, printerName, printTasks);
        sendPrintJobs(new StringBuffer().append(bd.getNote()), serialNo, pdList, deviceInfo.getUsername(), bd.getNote());
    }

    /**
     * Runs printOrder with printAll set for that one call. Items are chosen synchronously inside
     * printOrder, so setting the flag back to true afterwards does not affect the queued send.
     */
    public void printOrderWithFlag(BookDetail bd, List<GoodsBase> chapters, String remarks, List<Item> adjustData, boolean isMine, int Op_code, Order order, String printerName, boolean printAll) {
        this.printAll = printAll;

        printOrder(bd, chapters, remarks, adjustData, isMine, Op_code, order, printerName);
        this.printAll = true;
    }

    /**
     * Prints an acknowledgement ticket for one template only. It uses the shop printers (isAck
     * true) whose duplex text names the table's area.
     */
    public void printAckOrder(BookDetail bd, String cmd, boolean isMine, int machineAddr, Order order, String printerName) {
        // Templates here come from AppState's payment list, not from the printConfigs loaded by
        // loadPrinters.
        List<ScanSettings> printconfig = AppState.getInstance().getPayments();
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("{");
        int printerTimeout;
        // An "ack" command uses template type 11, and any other command uses 13. The footer
        // becomes that template's name mapped to one copy, or {} when there is no such template.
        if (cmd.equals("ack")) {
            printerTimeout = 11;
        } else {
            printerTimeout = 13;
        }
        for (ScanSettings ssg : printconfig) {
            if (ssg.getTimeout() == printerTimeout) {
                strbuf.append("\"");
                strbuf.append(ssg.getName());
                strbuf.append("\":1");
                break;
            }
        }

        strbuf.append("}");

        // The table's area, used both to load the shop printers and to pick among them by duplex.
        String position_area = PosDataQuery.loadPositionArea(bd.getSummary(), machineAddr);
        List<PrintOptions> printTasks = buildPrintTasks(machineAddr, cmd, true, position_area);
        // Each footer is overwritten so that buildCopies finds just the chosen template, with a
        // count of one. When the footer is {}, expandTasks skips that printer entirely.
        for (PrintOptions printOptions : printTasks) {
            printOptions.setFooter(strbuf.toString());
        }
        List<PrintOptions> selected = new ArrayList<>();
        for (PrintOptions printer : printTasks) {
            // Printers with no duplex text are never chosen; for the others, the duplex text must
            // contain the area string.
            if (!TextUtils.isEmpty(printer.getDuplex())) {
                if (printer.getDuplex().contains(position_area)) {
                    selected.add(printer);
                }
            }
        }

        if (!selected.isEmpty()) {
            // No chapters are given, so expandStageItems adds nothing and every job comes from
            // expandFoodItems over the acknowledged order.
            List<PrintJob> printItems = buildPrintItems(bd, new ArrayList<GoodsBase>(), cmd, new ArrayList<Item>(), isMine, machineAddr, order, printerName, selected);
            List<PrintJob> filteredJobs = new ArrayList<>();
            StringBuffer sb = new StringBuffer().append(bd.getNote());

            if (printItems != null) {
                for (PrintJob pd : printItems) {
                    // Keeps only jobs of the template type chosen above (11 or 13), and sends
                    // nothing when none remain.
                    if (pd.getHeight() == printerTimeout) {
                        filteredJobs.add(pd);
                    }
                }
                if (!filteredJobs.isEmpty()) {
                    sendPrintJobs(sb, serialNo, filteredJobs, deviceInfo.getUsername(), bd.getNote());
                }
            }
        }
    }

    /**
     * Prints a table receipt on the printers tied to the owner's position name or to the goods in
     * the order. filterPrintTasks makes the jobs from templates 31 and 32, and a job is kept only
     * when its type equals printMachineAddr. The caller's TableData is the payload of every job.
     */
    public void printTable(int printMachineAddr, BookDetail bookDetail, TableData pd, int op_code, String remarks) {
        List<PrintOptions> printTasks = new ArrayList<>();

        // A printer name for the owner's position. filterPrintTasks compares it with each
        // printer's subtitle.
        String discount = PosDataQuery.loadPositionNames(deviceInfo.getUsername(), op_code);
        List<String> mNames = new ArrayList<>();
        for (GoodsBase chapter : bookDetail.getChapters()) {
            List<Item> items = chapter.getItems();
            for (Item i : items) {
                mNames.add(i.getName());
            }
        }

        // Area summaries of listings whose getName2 equals the name of an ordered item. The same
        // area may be added more than once.
        List<String> areaOfGoodsPrintRules = new ArrayList<>();
        List<Listing> listings = AppState.getInstance().getGroups();
        for (Listing listing : listings) {
            if (mNames.contains(listing.getName2())) {
                areaOfGoodsPrintRules.add(listing.getSummary());
            }
        }

        // Printer names (rule extras) of rules whose text is one of those areas, each kept once.
        // For example, two items from the same area give that area's printer only once.
        List<String> goodsMatched = new ArrayList<>();
        List<PrintCellInfo> goodsPrinterRules = AppState.getInstance().getPrintJobs();
        for (PrintCellInfo gprule : goodsPrinterRules) {
            if (areaOfGoodsPrintRules.contains(gprule.getText())) {
                String key = gprule.getExtra();
                if (!goodsMatched.contains(key)) {
                    goodsMatched.add(key);
                }
            }
        }

        // Same local-printer assembly as buildPrintTasks, keyed by op_code.
        PrintOptions BuiltInPrinter = PosDataQuery.loadPrinter(op_code, "ack", "内置打印机@" + deviceInfo.getUsername());

        for (KeyValuePair pair : printerList) {
            if ("内置打印机".equals(pair.getKey()) && !TextUtils.isEmpty(BuiltInPrinter.getTitle())) {
                printTasks.add(BuiltInPrinter);
            } else if (pair.getValue().equals("THERMAL_PRINTER") || pair.getValue().equals("LABEL_PRINTER")) {
                PrintOptions po = PosDataQuery.loadPrinter(op_code, "ack", pair.getKey());
                printTasks.add(po);
            }
        }

        String position_area = PosDataQuery.loadPositionArea(bookDetail.getSummary(), op_code);
        printTasks.addAll(PosDataQuery.loadPrintersOfShop(op_code, "ack", position_area));

        List<PrintJob> filteredJobs = new ArrayList<>();

        // One printer may yield jobs from both templates, one job per configured copy of each.
        List<PrintJob> printTaskToSend = filterPrintTasks(discount, goodsMatched, printTasks, op_code);
        for (PrintJob job : printTaskToSend) {
            if (job.getHeight() == printMachineAddr) {
                filteredJobs.add(job);
            }
        }
        // Nothing is queued when no job has the requested type.
        if (!filteredJobs.isEmpty())
            sendTablePrintJobs(serialNo, filteredJobs, pd, deviceInfo.getUsername());
    }

    /**
     * Turns printers into table-receipt jobs using the last templates of types 31 and 32. A
     * printer whose subtitle equals currDiscount gets them whatever its footer is; a printer named
     * in matchedGoods needs a non-empty footer. The first test wins, so a printer matching both is
     * handled once. Copy counts come from buildCopies and default to one.
     */
    private List<PrintJob> filterPrintTasks(String currDiscount, List<String> matchedGoods, List<PrintOptions> printTasks, int op_code) {
        List<PrintJob> printTaskToSend = new ArrayList<>();

        ScanSettings templatePara1 = null;
        ScanSettings templatePara2 = null;

        // the last template of type 31 and the last of type 32
        for (ScanSettings ttmp : printConfigs) {
            if (ttmp.getTimeout() == 31) {
                templatePara1 = ttmp;
            } else if (ttmp.getTimeout() == 32) {
                templatePara2 = ttmp;
            }
        }

        for (PrintOptions printer : printTasks) {
            if (!currDiscount.isEmpty() && printer.getSubtitle().equals(currDiscount)) {
                if (templatePara1 != null) {
                    List<PrintJob> printJobs = buildCopies(printer, templatePara1);
                    printTaskToSend.addAll(printJobs);
                }
                if (templatePara2 != null) {
                    List<PrintJob> printJobs = buildCopies(printer, templatePara2);
                    printTaskToSend.addAll(printJobs);
                }

            } else if (!matchedGoods.isEmpty() && matchedGoods.contains(printer.getSubtitle())) {
                if (!printer.getFooter().isEmpty()) {
                    if (templatePara1 != null) {
                        List<PrintJob> printJobs = buildCopies(printer, templatePara1);
                        printTaskToSend.addAll(printJobs);
                    }
                    if (templatePara2 != null) {
                        List<PrintJob> printJobs = buildCopies(printer, templatePara2);
                        printTaskToSend.addAll(printJobs);
                    }
                }
            }
        }

        return printTaskToSend;
    }

    /**
     * Gathers the printers for an order. For acks (isAck true) only the shop printers for the area
     * are used; otherwise the local built-in, thermal and label printers come first. Options are
     * looked up with Op_code and cmd.
     */
    private List<PrintOptions> buildPrintTasks(int Op_code, String cmd, boolean isAck, String area) {
        List<PrintOptions> printTasks = new ArrayList<>();

        if (!isAck) {
            PrintOptions BuiltInPrinter = PosDataQuery.loadPrinter(Op_code, cmd, "内置打印机@" + deviceInfo.getUsername());
            for (KeyValuePair pair : printerList) {
                if ("内置打印机".equals(pair.getKey()) && !TextUtils.isEmpty(BuiltInPrinter.getTitle())) {
                    printTasks.add(BuiltInPrinter);
                } else if (pair.getValue().equals("THERMAL_PRINTER") || pair.getValue().equals("LABEL_PRINTER")) {
                    PrintOptions po = PosDataQuery.loadPrinter(Op_code, cmd, pair.getKey());
                    printTasks.add(po);
                }
            }
        }

        // Shop-level printers for the area are added in every case.
        List<PrintOptions> lpo = PosDataQuery.loadPrintersOfShop(Op_code, cmd, area);
        printTasks.addAll(lpo);

        return printTasks;
    }


    /**
     * Expands printers into template copies, then splits them. Type-15 jobs on printers other than
     * plain "内置打印机" go to expandStageItems, chapter by chapter. Every other job gets the passed
     * items in one pass, except type 19, which is dropped. For example, a footer naming types 11,
     * 15 and 19 on a kitchen printer yields one order-wide pass for 11, one pass per chapter for
     * 15 and nothing for 19.
     */
    private List<PrintJob> buildPrintItems(BookDetail bd, List<GoodsBase> chapters, String cmd, List<Item> exist, boolean isMine, int Op_code, Order order, String printName, List<PrintOptions> printTasks) {
        List<PrintJob> expanded = expandTasks(printTasks, Op_code);

        List<PrintJob> copiesAck = new ArrayList<>();
        List<PrintJob> copies = new ArrayList<>();

        for (PrintJob pd : expanded) {
            if (!pd.getPrinterName().equals("内置打印机") && pd.getHeight() == 15) {
                copies.add(pd);
            } else {
                if (pd.getHeight() != 19) {
                    copiesAck.add(pd);
                }
            }
        }

        // optCode 0 leaves the per-item filter to isMine and printMode.
        List<PrintJob> printJobs = expandFoodItems(copiesAck, exist, bd, cmd, isMine, order, Op_code, 0);
        printJobs.addAll(expandStageItems(copies, bd, chapters, cmd, isMine, order, Op_code));

        return printJobs;
    }

    /**
     * Each chapter whose count is not 31 and that is not enabled is expanded on its own, so
     * type-15 printers get separate tickets per chapter. The item lists are copied, but the items
     * themselves are shared: expandFoodItems marks, rescales and unmarks them.
     */
    private List<PrintJob> expandStageItems(List<PrintJob> copies, BookDetail bd, List<GoodsBase> chapters, String cmd, boolean isMine, Order order, int Op_code) {
        List<PrintJob> eat_pd = new ArrayList<>();
        List<ArrayList<Item>> allList = new ArrayList<>();
        for (GoodsBase eat : chapters) {
            if (eat.getCount() != 31 && !eat.isEnabled()) {
                allList.add(new ArrayList<>(eat.getItems()));
            }
        }
        List<PrintJob> temp2;
        for (List<Item> eatables : allList) {
            temp2 = expandFoodItems(copies, eatables, bd, cmd, isMine, order, Op_code, 0);
            eat_pd.addAll(temp2);
        }
        return eat_pd;
    }

    /*
     * adds the children of level-30 items and builds the jobs for each printer
     * */
    private List<PrintJob> expandFoodItems(List<PrintJob> copiesAck, List<Item> exist, BookDetail bd, String cmd, boolean isMine, Order order, int Op_code, int optCode) {

        // keeps the previous selection when no branch below replaces it
        List<Item> exist_item2 = exist;
        // Every item of the order outside chapters with count 90, with the children of level-30
        // items added after their parent. Types 11 and 13 draw on this list.
        List<Item> ttlSum = new ArrayList<>();
        List<Item> comp_exist = new ArrayList<>();

        // The passed items plus the children of level-30 ones. Children take their parent's scale,
        // which changes the shared item objects.
        for (Item i : exist) {
            comp_exist.add(i);
            if (i.getLevel() == 30) {
                for (Item ii : i.getChildren()) {
                    ii.setScale(i.getScale());
                }
                comp_exist.addAll(i.getChildren());
            }
        }
        // the passed items are the ones this print is for: the marked ones below
        for (Item i : comp_exist) {
            i.setMarked(true);
        }

        for (GoodsBase chapter : bd.getChapters()) {
            if (chapter.getCount() != 90) {
                for (Item item : chapter.getItems()) {
                    ttlSum.add(item);
                    if (item.getLevel() == 30) {
                        for (Item ii : item.getChildren()) {
                            ii.setScale(item.getScale());
                        }
                        ttlSum.addAll(item.getChildren());
                    }
                }
            }
        }

        List<PrintJob> f_pd = new ArrayList<>();

        String disPrinter = "";
        // Each expanded job is handled on its own. The item list it prints is chosen first, then
        // its copy mode decides whether it becomes one ticket or many.
        for (PrintJob pd : copiesAck) {
            disPrinter = AtSegmentUtil.firstSegment(pd.getPrinterName());
            // Type-12 jobs never print from here.
            if (pd.getHeight() == 12) {
                continue;
            }
            // Types other than 11 and 13 print the passed items. Types 11 and 13 use the whole
            // order: netted of returns in send mode 0, and as it is in send mode 1.
            if (pd.getHeight() != 11 && pd.getHeight() != 13) {
                exist_item2 = comp_exist;
            } else if (pd.getSendMode() == 0) {
                // Sums negative scales by the remark of each returned item. For example, two
                // returns of -1 with the same remark give -2.
                Map<String, Double> neg = new HashMap<>();
                for (Item i : ttlSum) {
                    if (i.getScale() < 0) {
                        neg.put(i.getRemark(), neg.containsKey(i.getRemark()) ? neg.get(i.getRemark()) + i.getScale() : i.getScale());
                    }
                }
                // Items with a negative scale are left out, and their amounts are kept by the key
                // of the item they point at. That item is netted on a copy, so the caller's items
                // and the later printers keep the order as it is. For example, an item of scale 3
                // with a returned -1 prints as 2, and one with -3 nets to 0 and is dropped.
                exist_item2 = new ArrayList<>();
                for (Item i : ttlSum) {
                    if (i.getScale() < 0) {
                        continue;
                    }
                    if (neg.containsKey(i.getKey())) {
                        double res = neg.get(i.getKey()) + i.getScale();
                        // Only an exact zero sum removes the item.
                        if (res == 0) {
                            continue;
                        }
                        // A GoodsItem is copied as a GoodsItem; any other item is copied as a
                        // ComboItem.
                        Item netted = i instanceof GoodsItem ? new GoodsItem().copyOf(i) : new ComboItem().copyOf(i);
                        netted.setScale(res);
                        exist_item2.add(netted);
                    } else {
                        exist_item2.add(i);
                    }
                }
            } else if (pd.getSendMode() == 1) {
                exist_item2 = ttlSum;
            }

            // Copy modes 0 and 1 put all chosen items on one ticket. With isMine these modes print
            // nothing.
            if (pd.getCopies() == 0 || pd.getCopies() == 1) {
                if (isMine) {
                    continue;
                }

                List<OrderItemData> orderItemData = new ArrayList<>();
                boolean hasGoods = false;
                // Each item passes through shouldPrintItem for this job. Items outside the passed
                // list can add lines, but only a marked item makes the ticket print.
                for (Item i : exist_item2) {
                    if (shouldPrintItem(i, pd, foodPrinterRules, Op_code)) {
                        if (i.isMarked()) {
                            hasGoods = true;
                        }

                        // Types 21 to 23 list an item only when its quantity is 0, or 1 with
                        // printMode 1. Other types list every item that passed.
                        if (pd.getHeight() == 21 || pd.getHeight() == 22 || pd.getHeight() == 23) {
                            if (i.getQuantity() == 0 || (i.getQuantity() == 1 && printMode == 1)) {
                                // The copy mode goes in as buildOrderItem's code, which decides
                                // how set-meal counts are shown.
                                OrderItemData customerOrder2 = buildOrderItem(i, pd.getCopies(), exist_item2);
                                orderItemData.add(customerOrder2);
                            }
                        } else {
                            OrderItemData customerOrder2 = buildOrderItem(i, pd.getCopies(), exist_item2);
                            orderItemData.add(customerOrder2);
                        }
                    }
                }

                if (!hasGoods) {
                    continue;
                }
                if (orderItemData.isEmpty()) {
                    continue;
                }

                // A fresh PrintData per job, so each ticket gets its own print time and order
                // block.
                PrintData printData = buildPrintData(bd, cmd, order, Op_code);
                printData.setOrderItem(orderItemData);
                printData.getOrder().setBillNum(String.valueOf(pd.getBillNum()));
                // The printer name shown on the ticket is AtSegmentUtil.firstSegment of the job's
                // printer name.
                printData.getOrder().setPrinterName(disPrinter);
                printData.getOrder().setRemark(bd.getCode());
                // A reserved order tags the ticket with "(退菜)".
                if (bd.getReserved()) {
                    printData.getOrder().setReturnFood("(退菜)");
                }

                printData.copyControlData(pd);

                // The new job keeps the source job and its routing fields, so sendPrintJobs can
                // group by printer and place the beep.
                PrintJob od = new PrintJob();
                od.setSource(pd);
                od.setSendMode(pd.getSendMode());
                od.setHeight(pd.getHeight());
                od.setType(pd.getType());
                od.setPrintData(printData);
                od.setPrinterName(pd.getPrinterName());
                od.setMachine(pd.getMachine());
                od.setPrinterModel(pd.getPrinterModel());
                od.setBeepAfterPrint(pd.getBeepAfterPrint());
                od.setBottomMargin(pd.getBottomMargin());
                f_pd.add(od);

            } else {
                // one ticket per item (2) or per unit (3)
                double COPIES = 0.0;
                // Per-item lists skip three kinds of item: level-30 parents, whose children are
                // already in the list; items not routed to this printer; and discount lines.
                List<Item> lii = new ArrayList<>(exist_item2.size());
                for (Item itemI : exist_item2) {
                    if (itemI.getLevel() == 30) {
                        continue;
                    }
                    if (!matchesPrinter(itemI, pd, foodPrinterRules, Op_code)) {
                        continue;
                    }

                    if (isDiscountItem(itemI)) {
                        continue;
                    }

                    // With optCode 17, every remaining item is kept. With isMine, the job type
                    // decides through isPrintableForPrinter. Otherwise, items of quantity 1 need
                    // printMode 1.
                    if (optCode == 17 || (isMine ? isPrintableForPrinter(itemI, pd, foodPrinterRules) : printMode == 1 || itemI.getQuantity() != 1)) {
                        lii.add(itemI);
                        // COPIES is the number of tickets mode 3 prints: one per whole unit and one
                        // for a fractional quantity, e.g. scales 2 and 0.5 with priority 1 give 3.
                        double units = itemI.getScale() * itemI.getPriority();
                        // A negative whole number of units counts as zero.
                        COPIES += NumberHelper.formatTrimmed(units).contains(".") ? 1 : Math.max(units, 0);
                    }
                }

                // Numbering runs across all items of this job, so the second item's first ticket
                // continues after the first item's last.
                double currIndex = 0.0;
                for (Item itemI : lii) {
                    // Mode 2 makes one ticket per item, carrying the item's full count.
                    if (pd.getCopies() == 2) {
                        PrintJob oneOrderItem = new PrintJob();
                        oneOrderItem.setType(pd.getType());

                        PrintData printData = buildPrintData(bd, cmd, order, Op_code);
                        OrderItemData customerOrder = buildOrderItem(itemI, pd.getCopies(), lii);

                        printData.getOrderItem().add(customerOrder);
                        printData.getOrder().setBillNum(pd.getBillNum());
                        printData.getOrder().setPrinterName(disPrinter);
                        printData.getOrder().setRemark(bd.getCode());
                        if (bd.getReserved()) {
                            printData.getOrder().setReturnFood("(退菜)");
                        }
                        printData.copyControlData(pd);

                        oneOrderItem.setSource(pd);
                        oneOrderItem.setPrintData(printData);
                        oneOrderItem.setPrinterName(pd.getPrinterName());
                        oneOrderItem.setMachine(pd.getMachine());
                        oneOrderItem.setPrinterModel(pd.getPrinterModel());
                        oneOrderItem.setHeight(pd.getHeight());
                        oneOrderItem.setSendMode(pd.getSendMode());
                        oneOrderItem.setBeepAfterPrint(pd.getBeepAfterPrint());
                        oneOrderItem.setBottomMargin(pd.getBottomMargin());

                        f_pd.add(oneOrderItem);
                    } else if (pd.getCopies() == 3) {
                        double a = itemI.getScale() * itemI.getPriority();
                        boolean isSum = NumberHelper.formatTrimmed(a).contains(".");

                        if (isSum) {
                            PrintJob oneOrderItem = new PrintJob();
                            oneOrderItem.setType(pd.getType());

                            currIndex++;
                            OrderItemData customerOrder = buildOrderItem(itemI, pd.getCopies(), lii);
                            customerOrder.setCounts(NumberHelper.formatTwoDecimals(itemI.getScale()));
                            customerOrder.setDisplayPrice(NumberHelper.formatTwoDecimals(itemI.getHeight()));
                            // The label reads "index/total". For whole items of 2 and 1 units, the
                            // tickets read 1/3, 2/3 and 3/3.
                            customerOrder.setProducerOrder(NumberHelper.formatTrimmed(currIndex) + "/" + NumberHelper.formatTrimmed(COPIES));
                            PrintData printData = buildPrintData(bd, cmd, order, Op_code);

                            printData.getOrderItem().add(customerOrder);
                            printData.getOrder().setBillNum(pd.getBillNum());
                            printData.getOrder().setPrinterName(disPrinter);
                            printData.getOrder().setRemark(bd.getCode());
                            if (bd.getReserved()) {
                                printData.getOrder().setReturnFood("(退菜)");
                            }
                            printData.copyControlData(pd);

                            oneOrderItem.setSource(pd);
                            oneOrderItem.setPrintData(printData);
                            oneOrderItem.setPrinterName(pd.getPrinterName());
                            oneOrderItem.setMachine(pd.getMachine());
                            oneOrderItem.setPrinterModel(pd.getPrinterModel());
                            oneOrderItem.setHeight(pd.getHeight());
                            oneOrderItem.setSendMode(pd.getSendMode());
                            oneOrderItem.setBeepAfterPrint(pd.getBeepAfterPrint());
                            oneOrderItem.setBottomMargin(pd.getBottomMargin());

                            f_pd.add(oneOrderItem);
                        } else {
                            // Prints a tickets, each with count 1. A zero or negative amount
                            // prints none, matching the zero it added to COPIES.
                            for (int k = 0; k < a; k++) {
                                PrintJob oneOrderItem = new PrintJob();
                                oneOrderItem.setType(pd.getType());

                                currIndex++;
                                OrderItemData customerOrder = buildOrderItem(itemI, pd.getCopies(), lii);
                                customerOrder.setCounts("1");
                                customerOrder.setDisplayPrice(NumberHelper.formatTwoDecimals(itemI.getHeight()));
                                customerOrder.setProducerOrder(NumberHelper.formatTrimmed(currIndex) + "/" + NumberHelper.formatTrimmed(COPIES));
                                PrintData printData = buildPrintData(bd, cmd, order, Op_code);

                                printData.getOrderItem().add(customerOrder);
                                printData.getOrder().setBillNum(pd.getBillNum());
                                printData.getOrder().setPrinterName(disPrinter);
                                printData.getOrder().setRemark(bd.getCode());
                                if (bd.getReserved()) {
                                    printData.getOrder().setReturnFood("(退菜)");
                                }

                                printData.copyControlData(pd);

                                oneOrderItem.setSource(pd);
                                oneOrderItem.setPrintData(printData);
                                oneOrderItem.setPrinterName(pd.getPrinterName());
                                oneOrderItem.setMachine(pd.getMachine());
                                oneOrderItem.setPrinterModel(pd.getPrinterModel());
                                oneOrderItem.setHeight(pd.getHeight());
                                oneOrderItem.setSendMode(pd.getSendMode());
                                oneOrderItem.setBeepAfterPrint(pd.getBeepAfterPrint());
                                oneOrderItem.setBottomMargin(pd.getBottomMargin());

                                f_pd.add(oneOrderItem);
                            }
                        }
                    }
                }
            }
        }
        // Marks are cleared before returning, so items shared with later calls, such as the next
        // chapter in expandStageItems, start unmarked.
        for (Item i : comp_exist) {
            i.setMarked(false);
        }
        return f_pd;
    }

    /**
     * The result depends only on the job's type: true for types 22 and 23, false for every other
     * type, whatever the item or printer name.
     */
    private boolean isPrintableForPrinter(Item itemI, PrintJob pd, List<PrintCellInfo> fprinters) {
        boolean inPrintRules;

        if (pd.getHeight() != 23 && pd.getHeight() != 22) {
            inPrintRules = false;
        } else {
            if (!TextUtils.equals(pd.getPrinterName(), "内置打印机")) {
                for (PrintCellInfo fp : fprinters) {
                    if (!TextUtils.isEmpty(fp.getExtra()) && TextUtils.equals(fp.getText(), itemI.getOwner())
                            && TextUtils.equals(fp.getExtra(), pd.getPrinterName())) {
                        break;
                    }
                }
                return true;
            }
            inPrintRules = true;
        }
        return inPrintRules;
    }

    /**
     * Builds the shared parts of a ticket: shop data from AppState, the order block and the
     * discount lines. Callers add the item lines afterwards.
     */
    private PrintData buildPrintData(BookDetail bd, String cmd, Order order, int Op_code) {
        PrintData pd = new PrintData();
        pd.setShop(AppState.getInstance().getShopData());
        pd.setOrder(buildOrderData(bd, cmd, order));
        pd.setDiscount(buildDiscounts(bd));

        return pd;
    }

    /**
     * Discount lines come only from the last chapter and cover levels 71 to 74, 83 to 85 and 87;
     * isDiscountItem also counts 97, which is not listed here. At least one chapter is expected,
     * as get(size - 1) throws on an empty list.
     */
    private List<DiscountData> buildDiscounts(BookDetail bd) {
        int size = bd.getChapters().size();
        GoodsBase last = bd.getChapters().get(size - 1);
        List<Item> list = last.getItems();
        List<DiscountData> discounts = new ArrayList<>(list.size());
        for (Item item : list) {
            if (item.getLevel() == 71 || item.getLevel() == 72 || item.getLevel() == 74 ||
                    item.getLevel() == 83 || item.getLevel() == 85 || item.getLevel() == 87 ||
                    item.getLevel() == 73 || item.getLevel() == 84) {
                discounts.add(buildDiscount(item));
            }
        }
        return discounts;
    }

    /**
     * A whole count prints without decimals, e.g. 2.0 gives "2"; any other count goes through
     * NumberHelper.formatTrimmed. The amount is the item's getLength.
     */
    private DiscountData buildDiscount(Item discount) {
        DiscountData dd = new DiscountData();
        dd.setName(discount.getCaption());
        dd.setAmount(NumberHelper.formatTwoDecimals(discount.getLength()));
        dd.setCounts(NumberHelper.isWholeNumber(discount.getScale()) ? String.valueOf((int) discount.getScale()) : NumberHelper.formatTrimmed(discount.getScale()));
        return dd;
    }

    /**
     * The receivable and the total are the same sum of chapter costs, skipping chapters with count
     * 90 as the item lists do, and the change is always "0". Print time and cash time are the same
     * moment, taken when the ticket is built.
     */
    private OrderData buildOrderData(BookDetail bd, String cmd, Order order) {
        long current = System.currentTimeMillis();
        String printTime = TimeUtil.formatDateTime(current);

        OrderData od = new OrderData();

        double total = 0.0;
        for (GoodsBase chapter : bd.getChapters()) {
            if (chapter.getCount() != 90) {
                total += chapter.getCost();
            }
        }
        od.setSerialNum(bd.getGenre());
        od.setOrderNum(bd.getNote());
        // getOrderTime turns the stored seconds into milliseconds for TimeUtil.
        od.setOrderTime(TimeUtil.formatDateTime(getOrderTime(bd)));
        od.setPrintTime(printTime);
        od.setReceivable(NumberHelper.formatTwoDecimals(total));
        od.setPaid(NumberHelper.formatTwoDecimals(bd.getRating()));
        od.setChange("0");
        od.setTotal(NumberHelper.formatTwoDecimals(total));
        od.setHeads(String.valueOf(bd.getYear()));

        od.setCashier_desk("");
        od.setiPosName("POS+:" + Build.SERIAL);//设备名
        // The QR text is a literal prefix, the order's summary and rank, and a literal suffix,
        // joined without separators.
        od.setQrCode("A1" + bd.getSummary() + bd.getRank() + "00");
        od.setRoomTable(order.getRemark());
        od.setPayResult("到付" + NumberHelper.formatTwoDecimals(total));
        od.setPrinter(AppState.getInstance().getAccount().getSerial());

        // Creator and waiter lines are set only when those records exist.
        if (bd.getCover() != null) {
            od.setCreator(bd.getCover().getSerial());
        }

        DeviceInfo waiter = getWaiter(bd);
        if (waiter != null) {
            od.setWaiter(waiter.getSerial());
        }
        od.setCashTime(printTime);
        od.setOriginalTotal(NumberHelper.formatTwoDecimals(getOriginalTotal(bd)));
        // A booking time is printed only when weight is positive. Weight holds seconds and is
        // scaled to milliseconds.
        if (bd.getWeight() > 0)
            od.setBookingTime(TimeUtil.formatDateTime(bd.getWeight() * 1000L));//预约点餐
        return od;
    }


    /**
     * The sum before discounts: for items of levels 10, 20 and 30 in chapters with count 30, it
     * adds (length + offset) × scale. For example, length 10, offset 2 and scale 3 add 36.
     */
    private double getOriginalTotal(BookDetail bd) {
        double total = 0.0;
        for (GoodsBase chapter : bd.getChapters()) {
            if (chapter.getCount() == 30) {
                for (Item item : chapter.getItems()) {
                    if (item.getLevel() == 30 || item.getLevel() == 10 || item.getLevel() == 20) {
                        total += ((item.getLength() + item.getOffset()) * item.getScale());
                    }
                }
            }
        }
        return total;
    }

    private DeviceInfo getWaiter(BookDetail bd) {
        DeviceInfo waiter = null;
        for (GoodsBase chapter : bd.getChapters()) {
            // The waiter is taken from the last chapter with count 30 and a positive price, as
            // OrderData.generateData does, and null means no waiter line is printed.
            if (chapter.getCount() == 30 && chapter.getPrice() > 0) {
                waiter = chapter.getSpec();
            }
        }
        return waiter;
    }

    /**
     * Turns one item into a ticket line. clause is the list the item came from: level-96 items in
     * it name gift entries by their comment, and an item whose key is among them gets "(赠)" before
     * its caption. Op_code is the caller's copy mode, which only matters for level 41.
     */
    private OrderItemData buildOrderItem(Item item, int Op_code, List<Item> clause) {

        List<String> sone = new ArrayList<>();
        for (Item giveaway : clause) {
            if (giveaway.getLevel() == 96) {
                sone.add(giveaway.getComment());
            }
        }
        OrderItemData pod = new OrderItemData();

        StringBuilder caption = new StringBuilder();
        StringBuilder ings = new StringBuilder();

        double a = item.getScale();
        boolean printTotal = true;
        int level = item.getLevel();
        // Level 20 must be a ComboItem, as it is cast; its count is its own scale.
        if (level == 20) {
            ComboItem Combo = (ComboItem) item;
            if (sone.contains(Combo.getKey())) {
                caption.append("(赠)");
            }
            caption.append(item.getCaption());
            a = Combo.getScale();
        } else if (level == 41) {
            caption.append("(套)");
            caption.append(item.getCaption());
            a = Op_code == 2 ? item.getPriority() * item.getScale() : item.getPriority();
            printTotal = false;
        } else {
            if (sone.contains(item.getKey())) {
                caption.append("(赠)");
            }
            caption.append(item.getCaption());
        }
        List<Item> children;
        StringBuffer notes = new StringBuffer();
        // The detail text, when present, is wrapped in asterisks as the line's remark.
        if (!item.getDetail().isEmpty()) {
            notes.append("*").append(item.getDetail()).append("*");
        }

        // Options are the level-42 children of levels 41, 20 and 10. Each shows its caption, then
        // "+" and the formatted price when the price is positive, then "*" and its priority when
        // that is above 1, ended by a slash.
        if (level == 41 || level == 20 || level == 10) {
            children = item.getChildren();
            for (Item data : children) {
                if (data.getLevel() == 42) {
                    ings.append(data.getCaption());
                    if (data.getLength() > 0) {
                        ings.append("+").append(NumberHelper.formatTwoDecimals(data.getLength()));
                    }
                    if (data.getPriority() > 1) {
                        ings.append("*").append(data.getPriority());
                    }
                    ings.append("/");
                }
            }
        }
        // Cuts the last slash, so two options read "first/second".
        if (!ings.toString().isEmpty()) {
            ings.delete(ings.length() - 1, ings.length());
        }

        pod.setName(caption.toString());
        // The raw price is printed with String.valueOf, unlike the formatted unit and line prices.
        pod.setPrice(String.valueOf(item.getLength()));
        try {
            // Levels 71 to 74 show no count. Whole counts drop their decimals, other counts are
            // trimmed, and any failure falls back to the trimmed form.
            if (level == 71 || level == 72 || level == 74 || level == 73) {
                pod.setCounts("");
            } else if (NumberHelper.isWholeNumber(a)) {
                pod.setCounts(String.valueOf((int) a));
            } else {
                pod.setCounts(NumberHelper.formatTrimmed(a));
            }
        } catch (Exception e) {
            pod.setCounts(NumberHelper.formatTrimmed(a));
        }

        if (printTotal) {
            pod.setUnitPrice(NumberHelper.formatTwoDecimals(item.getHeight()));
            // The line price is scale × getHeight, e.g. 3 at 12.5 gives 37.5 before formatting.
            pod.setDisplayPrice(NumberHelper.formatTwoDecimals(item.getScale() * item.getHeight()));
        } else {
            pod.setUnitPrice("");
            pod.setDisplayPrice("");
        }

        pod.setOption(ings.toString());
        pod.setRemark(notes.toString());
        // Quantity 1 marks the line with "叫起".
        pod.setServeOnCall(item.getQuantity() == 1 ? "叫起" : "");
        return pod;
    }

    /**
     * Decides whether an item goes on a combined ticket. Level-96 items never do, since they only
     * mark gifts. Types 11, 12, 13 and 15 take every other item, unless printAll is false, which
     * shuts out 11, 13 and 15. Other types need a printer rule match or a discount item, and
     * kitchen types then drop discount items.
     */
    private boolean shouldPrintItem(Item item, PrintJob pd, List<PrintCellInfo> fprinters, int Op_code) {
        boolean ret = false;

        if (item.getLevel() != 96 && (printAll || pd.getHeight() != 11 && pd.getHeight() != 15 && pd.getHeight() != 13)) {
            boolean forceUse = pd.getHeight() == 12 || pd.getHeight() == 15 ||
                    pd.getHeight() == 11 || pd.getHeight() == 13;

            if (forceUse) {
                return true;
            }

            if (matchesPrinter(item, pd, fprinters, Op_code) || isDiscountItem(item)) {
                if (isKitchenType(pd)) {
                    ret = !isDiscountItem(item);
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Decides whether an item is routed to the job's printer. Level-30 items ask
     * GoodsItem.matchesPrint, and level-42 items never match. Any other item matches when a rule
     * with a non-empty printer name equals the job's printer and its text equals the item's owner.
     */
    private boolean matchesPrinter(Item item, PrintJob pd, List<PrintCellInfo> fprinters, int Op_code) {
        // An item with this fixed name carries its own printer in a JSON printName. A "内置打印机" name
        // there gains "@" and the username before it is compared. An empty value, or one that
        // yields no bean, matches no printer.
        if (item.getName().equals("0000000000000000")) {
            List<String> pName = new ArrayList<>();
            String temp = item.getPrintName();
            Log.i("jdoe", "temp food 2 data = " + temp);
            if (!TextUtils.isEmpty(temp)) {
                PrinterNameBean printerNameBean = JsonUtil.fromJson(temp, PrinterNameBean.class);
                if (printerNameBean != null) {
                    pName.add(printerNameBean.getPrinterName());
                }
            }

            for (String name : pName) {
                if (name.equals("内置打印机")) {
                    name = name + "@" + deviceInfo.getUsername();
                }
                if (name.equals(pd.getPrinterName())) {
                    return true;
                }
            }
            return false;
        }

        if (item.getLevel() == 42) {
            return false;
        }

        if (item.getLevel() == 30) {
            GoodsItem gi = (GoodsItem) item;
            return gi.matchesPrint(fprinters, pd);
        } else {
            for (PrintCellInfo fp : fprinters) {
                if (!TextUtils.isEmpty(fp.getExtra())) {
                    if (TextUtils.equals(fp.getExtra(), pd.getPrinterName()) && TextUtils.equals(fp.getText(), item.getOwner())) {
                        if (TextUtils.equals(fp.getExtra(), pd.getPrinterName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Prints one kind of ticket, the template whose type equals Op_code, for the passed items. The
     * printer list is built as in buildPrintTasks with isAck false. Nothing prints when no
     * template has that type, and a printer without a footer is skipped.
     */
    public void printTicket(String cmd, int Op_code, List<Item> exist, BookDetail bd, Order order, int machineAddr, String printerName) {
        List<PrintJob> copies = new ArrayList<>();
        List<PrintOptions> printTasks = new ArrayList<>();

        PrintOptions BuiltInPrinter = PosDataQuery.loadPrinter(machineAddr, cmd, "内置打印机@" + deviceInfo.getUsername());

        for (KeyValuePair pair : printerList) {
            if ("内置打印机".equals(pair.getKey()) && !TextUtils.isEmpty(BuiltInPrinter.getTitle())) {
                printTasks.add(BuiltInPrinter);
            } else if (pair.getValue().equals("THERMAL_PRINTER") || pair.getValue().equals("LABEL_PRINTER")) {
                PrintOptions po = PosDataQuery.loadPrinter(machineAddr, cmd, pair.getKey());
                printTasks.add(po);
            }
        }

        String position_name = PosDataQuery.loadPositionArea(bd.getSummary(), machineAddr);
        List<PrintOptions> printOptionsList = PosDataQuery.loadPrintersOfShop(machineAddr, cmd, position_name);
        printTasks.addAll(printOptionsList);

        ScanSettings target = null;
        for (ScanSettings print : printConfigs) {
            if (print.getTimeout() == Op_code) {
                target = print;
                break;
            }
        }

        // Type 15 needs the printer's footer to name that template. Other types need the footer to
        // name a template of type 21, 22 or 23.
        for (PrintOptions printer : printTasks) {
            if (!TextUtils.isEmpty(printer.getFooter()) && target != null) {
                if (Op_code == 15 || matchesPrinterConfig(printer, printConfigs)) {
                    if ((Op_code != 15) || printer.getFooter().contains(target.getName())) {
                        List<PrintJob> printJobs = buildCopies(printer, target);
                        copies.addAll(printJobs);
                    }
                }
            }
        }

        // Types 17 and 15 reset each passed item's scale to its original scale before selection,
        // which changes the caller's items.
        for (Item item : exist) {
            if (Op_code == 17 || Op_code == 15) {
                item.setScale(item.getOriginalScale());
            }
        }

        // isMine is false for types 15 and 34 and true otherwise. Other types therefore skip
        // combined tickets and print per-item tickets only where isPrintableForPrinter allows,
        // that is on type 22 and 23 jobs, or for every routed item with type 17 through optCode.
        // For example, Op_code 22 prints only on printers in copy mode 2 or 3.
        List<PrintJob> printJobs = expandFoodItems(copies, exist, bd, cmd, Op_code == 15 ? false : Op_code != 34, order, machineAddr, Op_code);
        sendPrintJobs(new StringBuffer().append(bd.getNote()), serialNo, printJobs, deviceInfo.getUsername(), bd.getNote());
    }

    /**
     * Takes the last template name found for each of types 21, 22 and 23, and accepts a printer
     * whose footer contains any of them.
     */
    private boolean matchesPrinterConfig(PrintOptions printer, List<ScanSettings> target) {
        String admissionTicket = "";
        String kitchenReceipt = "";
        String serveTableReceipt = "";

        for (ScanSettings ssg : target) {
            if (ssg.getTimeout() == 21) {
                kitchenReceipt = ssg.getName();
            }
            if (ssg.getTimeout() == 22) {
                serveTableReceipt = ssg.getName();
            }
            if (ssg.getTimeout() == 23) {
                admissionTicket = ssg.getName();
            }
        }

        return printer.getFooter().contains(kitchenReceipt) || printer.getFooter().contains(serveTableReceipt) || printer.getFooter().contains(admissionTicket);
    }

    /**
     * Types whose tickets leave out discount lines in shouldPrintItem.
     */
    private boolean isKitchenType(PrintJob pd) {
        return pd.getHeight() == 15 || pd.getHeight() == 16 || pd.getHeight() == 17
                || pd.getHeight() == 21 || pd.getHeight() == 22 || pd.getHeight() == 23
                || pd.getHeight() == 34 || pd.getHeight() == 24;
    }

    /**
     * Discount-like levels: 71 to 74, 83 to 85, 87 and 97.
     */
    private boolean isDiscountItem(Item item) {
        boolean isVipDiscount = (item.getLevel() == 71 || item.getLevel() == 72 || item.getLevel() == 74 || item.getLevel() == 73 ||
                item.getLevel() == 83 || item.getLevel() == 84 || item.getLevel() == 85 || item.getLevel() == 87 ||
                item.getLevel() == 97);

        return isVipDiscount;
    }

    /**
     * Expands each printer into jobs for every template its footer names, provided the template's
     * description JSON maps the printer's margin (as text) to 1. For example, margin 40, a
     * description with "40":1 and a footer giving that template 2 yield two jobs. Any exception,
     * such as a description that is not JSON, discards the jobs of every printer and returns an
     * empty list.
     */
    private List<PrintJob> expandTasks(List<PrintOptions> copies, int Op_code) {
        List<PrintJob> printJobs = new ArrayList<>();
        try {
            for (PrintOptions printOptions : copies) {
                List<PrintJob> printJobs3 = new ArrayList<>();
                for (ScanSettings target : printConfigs) {
                    if (printOptions.getFooter() != null) {
                        if (!printOptions.getFooter().equals("{}")) {
                            if (printOptions.getFooter().contains(target.getName())) {
                                // The substring test only avoids parsing; the parsed value must
                                // still be 1, and a missing key reads as 0.
                                if (target.getDescription().contains(String.valueOf(printOptions.getMargin()))) {
                                    JSONObject root = new JSONObject(target.getDescription());
                                    if (root.optInt(String.valueOf(printOptions.getMargin())) == 1) {
                                        List<PrintJob> printJobs2 = buildCopies(printOptions, target);
                                        printJobs3.addAll(printJobs2);
                                    }
                                }
                            }
                        }
                    }
                }

                // Within one printer's jobs, only the last keeps the printer's beep setting; the
                // others are set to "false".
                if (!printJobs3.isEmpty()) {
                    for (PrintJob print : printJobs3) {
                        print.setBeepAfterPrint("false");
                    }
                    printJobs3.get(printJobs3.size() - 1).setBeepAfterPrint(printOptions.getColorMode());
                    printJobs3.get(printJobs3.size() - 1).setBottomMargin(printOptions.getQuality());
                    printJobs.addAll(printJobs3);
                }
            }
        } catch (Exception e) {
            printJobs = new ArrayList<>();
        }
        return printJobs;
    }

    /**
     * Makes one job per copy of a template on a printer. The count is the footer JSON's value
     * under the template name; a missing key or unreadable footer leaves 1, and 0 or less makes no
     * jobs. For example, footer {"T":3} with template T gives three jobs numbered 1 to 3.
     */
    private List<PrintJob> buildCopies(PrintOptions printer, ScanSettings ssg) {
        List<PrintJob> printJobs = new ArrayList<>();
        int copies = 1;
        try {
            JSONObject root = new JSONObject(printer.getFooter());
            copies = root.getInt(ssg.getName());
        } catch (JSONException | NullPointerException ex) {
            // keep one copy when no count is configured
        }

        int o = 0;
        for (int i = 0; i < copies; i++) {
            PrintJob print = new PrintJob();
            // Paper cutting follows the printer's copy mode: 1 cuts every copy, 2 cuts only the
            // last, and 0 or any other mode cuts none.
            if (printer.getCopies() != 0) {
                if (printer.getCopies() == 1) {
                    print.setCutPaper(true);
                } else {
                    if (printer.getCopies() == 2) {
                        if (i == copies - 1) {
                            print.setCutPaper(true);
                        } else {
                            print.setCutPaper(false);
                        }
                    } else {
                        print.setCutPaper(false);
                    }
                }
                o++;
            } else {
                print.setCutPaper(false);
                o++;
            }
            // The job takes its margin, name (the printer's subtitle), model, beep and bottom
            // margin from the printer. It takes its type, template name, port, template type, send
            // mode and machine from the template.
            print.setMargin(printer.getMargin());
            applyPrintStyle(print, printer.getMargin());
            print.setPrinterName(printer.getSubtitle());
            print.setPrinterModel(printer.getPrinterModel());
            print.setBeepAfterPrint(printer.getColorMode());
            print.setBottomMargin(printer.getQuality());
            print.setCopies(printer.getCopies());
            print.setType(ssg.getProtocol());
            print.setTemplateName(ssg.getName());
            print.setPort(ssg.getPort());
            // The index counts from 1, since o is raised before use on every path.
            print.setCopyIndex(String.valueOf(o));
            print.setHeight(ssg.getTimeout());
            print.setSendMode(ssg.getRetryCount());
            print.setMachine(ssg.getLocation());

            printJobs.add(print);
        }

        return printJobs;
    }

    /**
     * Margins 30, 40, 50, 60 and 70 pick the Presets sizes A to E in that order. Any other margin
     * leaves the paper size as it was.
     */
    private void applyPrintStyle(PrintJob print, int type) {
        if (type == 30) {
            print.setPaperWidth(Presets.sizeA[0]);
            print.setPaperHeight(Presets.sizeA[1]);
        } else if (type == 40) {
            print.setPaperWidth(Presets.sizeB[0]);
            print.setPaperHeight(Presets.sizeB[1]);
        } else if (type == 50) {
            print.setPaperWidth(Presets.sizeC[0]);
            print.setPaperHeight(Presets.sizeC[1]);
        } else if (type == 60) {
            print.setPaperWidth(Presets.sizeD[0]);
            print.setPaperHeight(Presets.sizeD[1]);
        } else if (type == 70) {
            print.setPaperWidth(Presets.sizeE[0]);
            print.setPaperHeight(Presets.sizeE[1]);
        }
    }

    /**
     * Queues the sending on the executor and returns at once. The jobs are regrouped by printer
     * name in order of first appearance, so one printer's tickets go out together.
     */
    private void sendPrintJobs(StringBuffer pathPrefix, String serial, List<PrintJob> printJobs, String username, String orderNum) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                FileLogger fl = new FileLogger("LikePhone.Printerlog");
                long tsLong = System.currentTimeMillis() / 1000;
                fl.appendLine("cur time = " + tsLong);
                Gson _gson = new Gson();
                Type _type = new TypeToken<PrintData>() {
                }.getType();
                List<PrintJob> kitchen_temp = new ArrayList<>();
                List<String> printer_name = new ArrayList<>();
                for (PrintJob pd : printJobs) {
                    String name = pd.getPrinterName();
                    if (!printer_name.contains(name)) {
                        printer_name.add(name);
                    }
                }

                // only the last job of each printer keeps the beep
                for (String device : printer_name) {
                    List<PrintJob> temp = new ArrayList<>();
                    boolean mark = false;
                    for (PrintJob printer : printJobs) {
                        if (printer.getPrinterName().equals(device)) {
                            if ("true".equals(printer.getBeepAfterPrint())) {
                                mark = true;
                            }
                            temp.add(printer);
                        }
                    }

                    // For example, beeps true, false, true on one printer become false, false,
                    // true. A printer with no true beep is left alone.
                    if (mark && !temp.isEmpty()) {
                        for (PrintJob printer : temp) {
                            printer.setBeepAfterPrint("false");
                        }
                        temp.get(temp.size() - 1).setBeepAfterPrint("true");
                    }
                    kitchen_temp.addAll(temp);
                }

                for (PrintJob pd : kitchen_temp) {
                    // lan.print slots: title = printer, subject = order number, author = client,
                    // path = title, mimeType = printData, checksum = template, description = content
                    PrintDocument pd2 = new PrintDocument();
                    // The job's final beep and bottom margin are written into its PrintData just
                    // before it is serialized.
                    pd.getPrintData().setBeepAfterPrint(pd.getBeepAfterPrint());
                    pd.getPrintData().setBottomMargin(pd.getBottomMargin());

                    String data = _gson.toJson(pd.getPrintData(), _type);
                    pd2.setAuthor("m:" + Build.SERIAL);

                    // Any name carrying this owner's suffix, and the plain name itself, go to the
                    // local built-in printer.
                    String dest = pd.getPrinterName();
                    if (dest.contains("@" + username) || dest.equals("内置打印机")) {
                        dest = "内置打印机";
                    }
                    pd2.setPath(pathPrefix.toString() + "(" + pd.getMachine() + ")");
                    pd2.setTitle(dest);
                    pd2.setSubject(orderNum);
                    pd2.setMimeType(data);
                    pd2.setChecksum(pd.getType());
                    pd2.setDescription(pd.getPrinterModel());

                    // Tries LanPrint modes 1, 2 and 3 in turn, stopping at the first success. A
                    // failure in mode 3 is not acted on.
                    boolean isPrinting = MemberOper.LanPrint(pd2, fl, 1);
                    if (!isPrinting) {
                        isPrinting = MemberOper.LanPrint(pd2, fl, 2);
                    }
                    if (!isPrinting) {
                        MemberOper.LanPrint(pd2, fl, 3);
                    }
                }
                // The log file is written only when something was sent.
                if (!kitchen_temp.isEmpty()) {
                    fl.writeLog();
                }
            }
        };
        executor.execute(request);
    }

    /**
     * Sends a table receipt, grouped and beep-adjusted as in sendPrintJobs. The single TableData
     * is the payload for every job: copyControlData fills it from each job before it is
     * serialized. This changes the caller's object from the executor thread.
     */
    private void sendTablePrintJobs(String serial, List<PrintJob> printJobs, TableData pd, String username) {
        Runnable request = new Runnable() {
            public void run() {
                FileLogger fl = new FileLogger("LikePhone.Printerlog");
                long tsLong = System.currentTimeMillis() / 1000;
                fl.appendLine("cur time = " + tsLong);
                String orderNum = pd.getOrderData().getOrderNum();
                Gson _gson = new Gson();
                Type _type = new TypeToken<TableData>() {
                }.getType();
                List<PrintJob> f_temp = new ArrayList<>();
                List<String> printer_name = new ArrayList<>();

                for (PrintJob pd : printJobs) {
                    String name = pd.getPrinterName();
                    if (!printer_name.contains(name)) {
                        printer_name.add(name);
                    }
                }

                for (String device : printer_name) {
                    List<PrintJob> temp = new ArrayList<>();
                    boolean mark = false;
                    for (PrintJob printer : printJobs) {
                        if (printer.getPrinterName().equals(device)) {
                            if ("true".equals(printer.getBeepAfterPrint())) {
                                mark = true;
                            }
                            temp.add(printer);
                        }
                    }

                    if (mark && !temp.isEmpty()) {
                        for (PrintJob printer : temp) {
                            printer.setBeepAfterPrint("false");
                        }
                        temp.get(temp.size() - 1).setBeepAfterPrint("true");
                    }
                    f_temp.addAll(temp);
                }

                for (PrintJob pd2 : f_temp) {
                    pd.copyControlData(pd2);
                    PrintDocument pd3 = new PrintDocument();
                    String jdata = _gson.toJson(pd, _type);
                    // Unlike order tickets, the path is the job's machine alone, and a missing
                    // order number becomes an empty subject.
                    pd3.setPath(pd2.getMachine());
                    pd3.setAuthor("m:" + Build.SERIAL);
                    String dest = pd2.getPrinterName();
                    if (dest.contains("@" + username) || dest.equals("内置打印机")) {
                        dest = "内置打印机";
                    }
                    pd3.setTitle(dest);
                    pd3.setMimeType(jdata);
                    pd3.setSubject(orderNum != null ? orderNum : "");
                    pd3.setChecksum(pd2.getType());
                    pd3.setDescription(pd2.getPrinterModel());
                    boolean isPrinting = MemberOper.LanPrint(pd3, fl, 1);
                    if (!isPrinting) {
                        isPrinting = MemberOper.LanPrint(pd3, fl, 2);
                    }
                    if (!isPrinting) {
                        MemberOper.LanPrint(pd3, fl, 3);
                    }
                }
                if (!f_temp.isEmpty()) {
                    fl.writeLog();
                }
            }
        };
        executor.execute(request);
    }

    private long getOrderTime(BookDetail bd) {
        // The order's create time in seconds, as OrderData.generateData prints it.
        return bd.getVolume() * 1000L;
    }

    /**
     * Reads the board response that loadPrinters stored in AppState, and answers false when it has
     * no data. Otherwise it asks PosDataQuery whether this device's built-in printer has a
     * configuration for Op_code on the board's device list. loadPrinters must have run, since
     * deviceInfo and the stored response come from it.
     */
    public boolean checkPrinterOnline(int Op_code) {
        Response2 boardResp = AppState.getInstance().getConfig();
        if (boardResp.getData() == null) {
            return false;
        } else {
            MessagePack mp = new MessagePack();
            SessionTemplate boardTmpl = new SessionTemplate();
            BoardInfo board = MessagePackHelper.unpack(mp, boardResp.getData(), boardTmpl);
            return PosDataQuery.hasPrinterConfig(Op_code, "内置打印机@" + deviceInfo.getUsername(), "device_list2@" + board.getId());
        }
    }
}
