package cn.dradeno.like3phone.bean;

/**
 * The stock of a SKU: name is the SKU id, price the stock left.
 */
public class Surcharge {
    private String name;
    private int price;
    private String note;

    public String getName() {
        return this.name;
    }

    public void setName(String str) {
        this.name = str;
    }

    /**
     * Read as the stock left, not an amount of money. Zero or negative values pass through
     * unchanged.
     */
    public int getPrice() {
        return this.price;
    }

    public void setPrice(int i) {
        this.price = i;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String str) {
        this.note = str;
    }
}
