/*
 * Assembles a whole print payload from order details, shop, ordered items, member, payments and
 * discounts, plus printer control values copied from a PrintJob. The shop, member, item and
 * discount holders start non-null, so a fresh instance serializes with empty objects and lists,
 * while order and payment stay null until set. Getters return the live lists, so callers can add
 * entries in place.
 */
package cn.dradeno.like3phone.bean.printBean;

import cn.dradeno.like3phone.print.PrintJob;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PrintData {
    /**
     * paperWidth, labelWidthInMM, labelHeightInMM and appendCutter have no accessors and are
     * written only by copyControlData, while bottomMargin and beepAfterPrint are set through their
     * setters.
     */
    private String labelWidthInMM;
    private String appendCutter;
    private String labelHeightInMM;
    private String bottomMargin;
    private String paperWidth;
    private String beepAfterPrint;
    private OrderData order;
    private ShopData shop = new ShopData();
    @SerializedName("order_item")
    private List<OrderItemData> orderItem = new ArrayList<>();
    private MemberData member = new MemberData();
    private List<PaymentData> payment;
    private List<DiscountData> discount = new ArrayList<>();

    public ShopData getShop() {
        return shop;
    }

    public void setShop(ShopData shop) {
        this.shop = shop;
    }

    public OrderData getOrder() {
        return order;
    }

    public void setOrder(OrderData order) {
        this.order = order;
    }

    public List<OrderItemData> getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(List<OrderItemData> orderItem) {
        this.orderItem = orderItem;
    }

    public MemberData getMember() {
        return member;
    }

    public void setMember(MemberData member) {
        this.member = member;
    }

    public List<PaymentData> getPayment() {
        return payment;
    }

    public void setPayment(List<PaymentData> payment) {
        this.payment = payment;
    }

    public List<DiscountData> getDiscount() {
        return discount;
    }

    public void setDiscount(List<DiscountData> discount) {
        this.discount = discount;
    }

    public String getBeepAfterPrint() {
        return beepAfterPrint;
    }

    public void setBeepAfterPrint(String beepAfterPrint) {
        this.beepAfterPrint = beepAfterPrint;
    }

    public String getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(String bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * Each value is converted with String.valueOf, so a number 58 becomes "58" and true becomes
     * "true"; fields not assigned here keep their current values.
     */
    public void copyControlData(PrintJob printJob) {
        paperWidth = String.valueOf(printJob.getMarginLeft());
        labelWidthInMM = String.valueOf(printJob.getMarginTop());
        labelHeightInMM = String.valueOf(printJob.getMarginRight());
        appendCutter = String.valueOf(printJob.isReprint());
    }
}
