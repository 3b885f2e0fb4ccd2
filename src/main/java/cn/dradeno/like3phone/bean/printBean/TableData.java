/*
 * Smaller payload that holds only order data, serialized under the key order, plus the same four
 * printer control values, which copyControlData copies from a PrintJob as text exactly as
 * PrintData does.
 */
package cn.dradeno.like3phone.bean.printBean;

import cn.dradeno.like3phone.print.PrintJob;

import com.google.gson.annotations.SerializedName;

public class TableData {
    private String labelWidthInMM;
    private String appendCutter;
    private String labelHeightInMM;
    private String paperWidth;
    @SerializedName("order")
    private OrderData orderData;

    public OrderData getOrderData() {
        return orderData;
    }

    public void setOrderData(OrderData orderData) {
        this.orderData = orderData;
    }

    public void copyControlData(PrintJob printJob) {
        paperWidth = String.valueOf(printJob.getMarginLeft());
        labelWidthInMM = String.valueOf(printJob.getMarginTop());
        labelHeightInMM = String.valueOf(printJob.getMarginRight());
        appendCutter = String.valueOf(printJob.isReprint());
    }
}
