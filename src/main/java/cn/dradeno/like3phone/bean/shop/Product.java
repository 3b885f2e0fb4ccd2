package cn.dradeno.like3phone.bean.shop;

import cn.dradeno.like3phone.bean.book.GoodsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A combo: its sections are the variants, and extras holds the order items added for it in the
 * current screen (level 30 roots, 41 section items, 42 options).
 */
public class Product extends Listable {
    private List<GoodsItem> extras = new ArrayList<>();

    /**
     * A deep copy through the variants, their lines and the lines' goods; the order items are
     * kept in a new list.
     */
    public Product copy() {
        Product product = new Product();
        copyTo(product);
        // Only the list is new. The order items are shared with the original, so an edit to one
        // shows in both.
        product.extras.addAll(extras);
        return product;
    }

    public List<GoodsItem> getExtras() {
        return extras;
    }
}
