package cn.dradeno.like3phone.bean.printBean;

/**
 * One discount line of a receipt. Values are Strings, formatted before they are set.
 */
public class DiscountData {
    /**
     * There are no getters: the printing code reads these already formatted strings.
     */
    private String name;
    private String amount;
    private String counts;

    public void setName(String name) {
        this.name = name;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCounts(String counts) {
        this.counts = counts;
    }
}
