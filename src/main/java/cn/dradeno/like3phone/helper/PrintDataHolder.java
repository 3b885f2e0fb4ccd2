/*
 * Keeps the receipt fragments (shop, order, items, discounts, member, payments) in a process-wide
 * holder and prints receipts. Callers fill the fragments through setters, and buildPrintData packs
 * them into a new PrintData. printReceipt serializes a PrintData to JSON, formats it with the
 * ScanSettings whose timeout matches, sends it to the printer, and reports printer faults through
 * a Handler message.
 */
package cn.dradeno.like3phone.helper;

import android.os.Message;

import cn.dradeno.like3phone.bean.ScanSettings;
import cn.dradeno.like3phone.bean.printBean.DiscountData;
import cn.dradeno.like3phone.bean.printBean.MemberData;
import cn.dradeno.like3phone.bean.printBean.OrderData;
import cn.dradeno.like3phone.bean.printBean.OrderItemData;
import cn.dradeno.like3phone.bean.printBean.PaymentData;
import cn.dradeno.like3phone.bean.printBean.PrintData;
import cn.dradeno.like3phone.bean.printBean.ShopData;
import cn.dradeno.like3phone.print.PrintFormatter;

import com.google.gson.Gson;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;

import java.util.Iterator;
import java.util.List;

public class PrintDataHolder {

    private static PrintDataHolder instance;

    private ShopData shop;
    private OrderData order;
    private List<OrderItemData> orderItems;
    private List<DiscountData> discounts;
    private MemberData member;
    private List<PaymentData> payments;

    /**
     * Creates the holder once and later calls keep the existing one; getInstance returns null
     * until this has run.
     */
    public static void init() {
        if (instance == null) {
            instance = new PrintDataHolder();
        }
    }

    public static PrintDataHolder getInstance() {
        return instance;
    }

    public List<DiscountData> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<DiscountData> discounts) {
        this.discounts = discounts;
    }

    public void setOrderItems(List<OrderItemData> orderItems) {
        this.orderItems = orderItems;
    }

    public OrderData getOrder() {
        return order;
    }

    public void setOrder(OrderData order) {
        this.order = order;
    }

    public void setPayments(List<PaymentData> payments) {
        this.payments = payments;
    }

    public void setShop(ShopData shop) {
        this.shop = shop;
    }

    /**
     * Fragments that were never set are passed along as null.
     */
    public PrintData buildPrintData() {
        PrintData printData = new PrintData();
        printData.setShop(shop);
        printData.setOrder(order);
        printData.setOrderItem(orderItems);
        printData.setDiscount(discounts);
        printData.setMember(member);
        printData.setPayment(payments);
        return printData;
    }

    /**
     * 用与 timeout 匹配的设置打印, 打印机异常时发送提示消息
     */
    public static void printReceipt(AidlPrinter printer, int timeout, PrintData printData, List<ScanSettings> settingsList, Message msg) {
        Gson gson = new Gson();
        // The Guava TypeToken only supplies the PrintData type to Gson. The JSON is built even
        // when printer is null.
        String jsonData = gson.toJson(printData, new com.google.common.reflect.TypeToken<PrintData>() {
        }.getType());
        if (printer != null) {
            com.google.gson.internal.LinkedTreeMap<Integer, Object> params = new com.google.gson.internal.LinkedTreeMap<Integer, Object>();
            PrintFormatter formatter = new PrintFormatter();
            Iterator<ScanSettings> iter = settingsList.iterator();
            int printResult = 0;
            while (iter.hasNext()) {
                ScanSettings scanSettings = iter.next();
                // Only the first settings entry with a matching timeout is printed. With no match,
                // printResult stays 0, so nothing prints and nothing is reported.
                if (scanSettings.getTimeout() == timeout) {
                    formatter.buildPrint(scanSettings.getProtocol(), jsonData, params);
                    printResult = DeviceHelper.printItems(printer, params);
                    break;
                }
            }
            msg.what = 13014;
            // Codes 1, 2 and 3 map to out-of-paper, overheating and unknown-fault texts. Any other
            // non-zero code still sends 13014, with obj left as the caller set it.
            if (printResult == 1) {
                msg.obj = "打印机缺纸，请添加纸张";
            } else if (printResult == 2) {
                msg.obj = "打印机高温";
            } else if (printResult == 3) {
                msg.obj = "打印机未知异常，请联系厂商";
            }
            if (printResult != 0) {
                msg.sendToTarget();
            }
        }
    }

}
