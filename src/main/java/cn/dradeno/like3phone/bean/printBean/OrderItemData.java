/*
 * Describes one ordered line for a print payload, holding every value, including counts and
 * prices, as text so that callers control the exact formatting that gets printed. The class has no
 * logic; callers fill it through setters and read it back through getters or serialization.
 */
package cn.dradeno.like3phone.bean.printBean;

import com.google.gson.annotations.SerializedName;

public class OrderItemData {
    private String name;
    private String code;
    private String counts;
    private String remark;
    private String option;
    /**
     * SerializedName fixes the JSON keys for the four fields whose keys differ from their Java
     * names; producerOrder is written under produce_order, so any consumer of the JSON must use
     * that key.
     */
    @SerializedName("serve_on_call")
    private String serveOnCall;
    @SerializedName("display_price")
    private String displayPrice;
    @SerializedName("unit_price")
    private String unitPrice;
    /**
     * price, displayPrice and unitPrice are independent strings, and nothing here keeps them
     * consistent with each other or with counts.
     */
    private String price;
    @SerializedName("produce_order")
    private String producerOrder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCounts() {
        return counts;
    }

    public void setCounts(String counts) {
        this.counts = counts;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public String getServeOnCall() {
        return serveOnCall;
    }

    public void setServeOnCall(String serveOnCall) {
        this.serveOnCall = serveOnCall;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProducerOrder() {
        return producerOrder;
    }

    public void setProducerOrder(String producerOrder) {
        this.producerOrder = producerOrder;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
