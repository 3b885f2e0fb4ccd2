package cn.dradeno.like3phone.bean;

/**
 * A sold-out SKU of the business day: name is the SKU id, count its sold-out countdown.
 */
public class Option {
    private String name;
    private int count;

    public String getName() {
        return this.name;
    }

    public void setName(String str) {
        this.name = str;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Any int is stored, including zero and negatives; no range check is made here.
     */
    public void setCount(int i) {
        this.count = i;
    }
}
