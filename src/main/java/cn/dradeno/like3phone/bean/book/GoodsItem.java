package cn.dradeno.like3phone.bean.book;

/**
 * A combo line (level 30), or one of its entries (level 41) or their options (level 42).
 */
public class GoodsItem extends Item {

    /**
     * Returns a new GoodsItem holding copies of item's fields; this object is left unchanged.
     */
    public GoodsItem copyOf(Item item) {
        GoodsItem copy = new GoodsItem();
        copy.copyFrom(item);
        return copy;
    }
}
