package cn.dradeno.like3phone.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.printBean.DiscountData;
import cn.dradeno.like3phone.bean.printBean.OrderData;
import cn.dradeno.like3phone.bean.printBean.OrderItemData;
import cn.dradeno.like3phone.bean.printBean.ShopData;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.PrintDataHolder;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.standin.DeviceStandInService;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The handheld's own receipt printer: PrintDataHolder.printReceipt lays the receipt out with
 * PrintFormatter and prints it through DeviceHelper on the device stand-in's printer.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePrinterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File paper;
    private AidlPrinter printer;
    private final List<Message> screen = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemberOper.init(context, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        PrintStandIn.openDatabase(context, 2);
        paper = folder.newFile("device-printer.txt");
        System.setProperty(DeviceStandInService.PRINTER_OUT, paper.getPath());
        // what MainActivity.onServiceReady takes from the bound device service
        DeviceStandInService service = Robolectric.setupService(DeviceStandInService.class);
        AidlDeviceService device = AidlDeviceService.Stub.asInterface(service.onBind(new Intent(DeviceStandInService.ACTION)));
        printer = AidlPrinter.Stub.asInterface(device.getPrinter());
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                screen.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        System.clearProperty(DeviceStandInService.PRINTER_OUT);
        System.clearProperty(DeviceStandInService.PRINTER_STATE);
        MasterStandIn.setDbMode(1);
    }

    private void printReceipt() {
        BookDetail book = new BookDetail();
        book.setSummary("R1");
        book.setRank(MasterStandIn.SHOP_ID);
        book.setNote("10086");
        book.setYear(2);
        book.setVolume((int) (System.currentTimeMillis() / 1000));
        GoodsBase round = new GoodsBase();
        round.setCount(30);
        round.setPrice(76);
        round.setCost(76);
        book.getChapters().add(round);
        Order table = new Order();
        table.setRemark("A1");
        OrderData order = new OrderData();
        order.generateData(book, table);
        OrderItemData chicken = new OrderItemData();
        chicken.setName("宫保鸡丁");
        chicken.setCounts("2");
        chicken.setPrice("38.0");

        PrintDataHolder.init();
        PrintDataHolder holder = PrintDataHolder.getInstance();
        holder.setShop(new ShopData());
        holder.setOrder(order);
        holder.setOrderItems(new ArrayList<>(Arrays.asList(chicken)));
        holder.setDiscounts(new ArrayList<DiscountData>());
        PrintDataHolder.printReceipt(printer, 11, holder.buildPrintData(), PosDataQuery.loadAllPrintTemplates(MasterStandIn.SHOP_ID),
                handler.obtainMessage());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiptIsPrintedOnTheDevicesPrinter() throws Exception {
        printReceipt();

        List<String> lines = Files.readAllLines(paper.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("桌台:A1") && line.contains("人数:2")));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("宫保鸡丁") && line.contains("x2")
                && line.contains("38.0")));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("单号:10086")));
        assertTrue(lines.toString(), lines.contains("[bitmap left=0 width=350 height=350]"));
        assertTrue(screen.isEmpty());
    }

    @Test
    public void outOfPaperReachesTheScreenAs13014() throws Exception {
        System.setProperty(DeviceStandInService.PRINTER_STATE, "1");

        printReceipt();

        assertEquals(1, screen.size());
        assertEquals(13014, screen.get(0).what);
        assertEquals("打印机缺纸，请添加纸张", screen.get(0).obj);
        assertFalse(new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8).contains("宫保鸡丁"));
    }
}
