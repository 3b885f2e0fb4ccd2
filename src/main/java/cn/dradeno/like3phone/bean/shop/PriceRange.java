package cn.dradeno.like3phone.bean.shop;

/**
 * A position-fee rule: currency is the SKU id added on opening, amount its quantity (per guest
 * when the pricing mode is 0).
 */
public class PriceRange {
    private String currency;
    /**
     * Example for pricing mode 0: amount 2 with 3 guests adds 6.
     */
    private double amount;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
