/*
 * Builds the order section of a print payload: generateData fills most fields from a BookDetail
 * and an Order, and calOriginToal adds up a second total from item-level values. Every field is a
 * string ready for serialization, and SerializedName gives the JSON key where it differs from the
 * field name. generateData never touches some fields, such as cashier, printer, receivable or
 * payResult, so callers must set those through the setters. generateData only assigns and never
 * clears, so on a reused instance the fields whose conditions fail this time keep their earlier
 * values.
 */
package cn.dradeno.like3phone.bean.printBean;

import android.os.Build;

import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.TimeUtil;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class OrderData {
    private String creator;
    private String printer;
    private String cashier;
    @SerializedName("cash_time")
    private String cashTime;
    @SerializedName("print_time")
    private String printTime;
    @SerializedName("reprint")
    private String rePrintTime;
    @SerializedName("serial_num")
    private String serialNum;
    @SerializedName("order_num")
    private String orderNum;
    @SerializedName("order_time")
    private String orderTime;
    @SerializedName("bill_num")
    private String billNum;
    @SerializedName("booking_time")
    private String bookingTime = null;
    private String heads;
    private String total;
    private String receivable;
    private String paid;
    private String change;
    private String remark;
    private String waiter;
    private String cashier_desk;
    @SerializedName("room_table")
    private String roomTable;
    @SerializedName("old_room_table")
    private String oldRoomTab;
    @SerializedName("print_device")
    private String printerName;
    @SerializedName("return_food")
    private String returnFood;
    private String maxim;
    @SerializedName("original_total")
    private String originalTotal;
    @SerializedName("pay_result")
    private String payResult;
    @SerializedName("source")
    private String orderSource;

    @SerializedName("ipos_name")
    private String iPosName;

    @SerializedName("qr_code")
    private String qrCode;

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getBillNum() {
        return billNum;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getPrintTime() {
        return printTime;
    }

    public void setPrintTime(String printTime) {
        this.printTime = printTime;
    }

    public String getReceivable() {
        return receivable;
    }

    public void setReceivable(String receivable) {
        this.receivable = receivable;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public String getHeads() {
        return heads;
    }

    public void setHeads(String heads) {
        this.heads = heads;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCashier_desk() {
        return cashier_desk;
    }

    public void setCashier_desk(String cashier_desk) {
        this.cashier_desk = cashier_desk;
    }

    public String getiPosName() {
        return iPosName;
    }

    public void setiPosName(String iPosName) {
        this.iPosName = iPosName;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getWaiter() {
        return waiter;
    }

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public String getCashTime() {
        return cashTime;
    }

    public void setCashTime(String cashTime) {
        this.cashTime = cashTime;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getRePrintTime() {
        return rePrintTime;
    }

    public void setRePrintTime(String rePrintTime) {
        this.rePrintTime = rePrintTime;
    }

    public String getRoomTable() {
        return roomTable;
    }

    public void setRoomTable(String roomTable) {
        this.roomTable = roomTable;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMaxim() {
        return maxim;
    }

    public void setMaxim(String maxim) {
        this.maxim = maxim;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    public String getOldRoomTab() {
        return oldRoomTab;
    }

    public void setOldRoomTab(String oldRoomTab) {
        this.oldRoomTab = oldRoomTab;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getReturnFood() {
        return returnFood;
    }

    public void setReturnFood(String returnFood) {
        this.returnFood = returnFood;
    }

    public String getOriginalTotal() {
        return originalTotal;
    }

    public void setOriginalTotal(String originalTotal) {
        this.originalTotal = originalTotal;
    }

    /**
     * Requires a non-null mBookDetail, mOrder and chapter list, because the code dereferences both
     * objects and iterates the chapters without checks. The current time is captured first and
     * stored as cashTime at the end, so cashTime reflects the start of this call.
     */
    public void generateData(BookDetail mBookDetail, Order mOrder) {
        String cutTime = TimeUtil.formatDateTime(System.currentTimeMillis());
        // String concatenation turns a null serial into the text null rather than failing.
        setiPosName("POS+:" + Build.SERIAL);
        setSerialNum(mBookDetail.getGenre());
        setOrderNum(mBookDetail.getNote());
        setChange("0");
        // Weight is treated as seconds and scaled to milliseconds, so a weight of 1700 becomes
        // 1700000 ms before formatting; a zero or negative weight leaves bookingTime untouched.
        if (mBookDetail.getWeight() > 0) {
            setBookingTime(TimeUtil.formatDateTime(mBookDetail.getWeight() * 1000L));
        }
        // Sums getCost over the chapters whose count is exactly 30; other chapters add nothing,
        // and an empty chapter list gives 0.
        double cost = 0;
        for (GoodsBase goodsBase : mBookDetail.getChapters()) {
            if (goodsBase.getCount() == 30) {
                cost += goodsBase.getCost();
            }
        }
        setTotal(NumberHelper.formatTwoDecimals(cost));
        setHeads(String.valueOf(mBookDetail.getYear()));
        // The long literal 1000L keeps the seconds-to-milliseconds product in long arithmetic, so
        // a volume of 90 becomes 90000 ms; the pattern is applied with the device's default locale
        // and time zone.
        setOrderTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(mBookDetail.getVolume() * 1000L));
        // The room/table value comes from the Order's remark, not from BookDetail.
        setRoomTable(mOrder.getRemark());
        // total and paid are both set from the same cost, so they always match after this call.
        setPaid(NumberHelper.formatTwoDecimals(cost));
        // Built by plain concatenation: summary "X" and rank 5 give A1X500, and a null summary
        // would appear as the text null.
        setQrCode("A1" + mBookDetail.getSummary() + mBookDetail.getRank() + "00");
        setRemark(mBookDetail.getCode());
        // The loop does not break, so when several chapters have count 30 and a positive price,
        // the spec of the last one supplies the waiter; with no match the waiter keeps its
        // previous value.
        DeviceInfo deviceInfo = null;
        for (GoodsBase goodsBase : mBookDetail.getChapters()) {
            if (goodsBase.getCount() == 30 && goodsBase.getPrice() > 0) {
                deviceInfo = goodsBase.getSpec();
            }
        }
        if (null != deviceInfo) {
            setWaiter(deviceInfo.getSerial());
        }
        setCashTime(cutTime);
        // creator is set only when a cover exists, which avoids a null dereference on getSerial.
        if (null != mBookDetail.getCover()) {
            setCreator(mBookDetail.getCover().getSerial());
        }
        setOriginalTotal(NumberHelper.formatTwoDecimals(calOriginToal(mBookDetail)));
    }

    /**
     * Adds (length + offset) * scale for each item whose level is 10, 20 or 30, inside chapters
     * whose count is 30; for example, length 2, offset 1 and scale 3 contribute 9. With no
     * matching items the result is 0, and a null items list in a matching chapter would throw.
     */
    private double calOriginToal(BookDetail mBookDetail) {
        double origin = 0;
        for (GoodsBase goodsBase : mBookDetail.getChapters()) {
            if (goodsBase.getCount() == 30) {
                for (Item item : goodsBase.getItems()) {
                    if (item.getLevel() == 30 || item.getLevel() == 10 || item.getLevel() == 20) {
                        origin += (item.getLength() + item.getOffset()) * item.getScale();
                    }
                }
            }
        }
        return origin;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }
}
