package cn.dradeno.like3phone.bean.book;

/**
 * A staff history row in the order list (level 50): index is the staff_performance type (21 place,
 * 24 cash), rank the op time and caption the staff name.
 */
public class StubItem extends Item {
    /**
     * Stays 0 until set, and 0 is neither of the described types.
     */
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
