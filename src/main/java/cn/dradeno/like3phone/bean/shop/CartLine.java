package cn.dradeno.like3phone.bean.shop;

/**
 * An item of a combo section. size is the spec key it refers to and note the SKU id; comment is
 * the remark, count the serve-on-call flag (1 held), position the units and unitPrice the
 * surcharge. A new CartLine is an empty slot, with code and note "".
 */
public class CartLine {
    /**
     * code and note default to "" to mark an empty slot. size and comment stay null until set.
     */
    private String code = "";
    private String size;
    private String note = "";
    private String comment;
    /**
     * 1 holds the item until it is called. Any other value serves it at once.
     */
    private int count;
    private int position;
    private double unitPrice;
    private Bundle2 bundle;

    /**
     * A deep copy, with a copy of the goods.
     */
    public CartLine copy() {
        CartLine line = new CartLine();
        line.code = code;
        line.size = size;
        line.note = note;
        line.comment = comment;
        line.count = count;
        line.position = position;
        line.unitPrice = unitPrice;
        // The goods are copied too, so SKUs and options can change on the copy without touching
        // the original. A slot with no goods stays null.
        line.bundle = bundle == null ? null : bundle.copy();
        return line;
    }

    /**
     * Same as copy.
     */
    public CartLine copyOf() {
        return copy();
    }

    public Bundle2 getBundle() {
        return bundle;
    }

    public void setBundle(Bundle2 bundle) {
        this.bundle = bundle;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }
}
