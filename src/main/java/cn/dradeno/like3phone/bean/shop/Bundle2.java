package cn.dradeno.like3phone.bean.shop;

import cn.dradeno.like3phone.bean.book.ComboItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A single goods with its SKUs (attachments) and the order items added for it in the current
 * screen (reference). quantity is the goods type written to the order item's level: 10 or 20, or
 * 100 for a temporary dish.
 */
public class Bundle2 extends Listable {
    private List<Listing> attachments = new ArrayList<>();
    private List<ComboItem> reference = new ArrayList<>();
    private int quantity;

    /**
     * A deep copy: attachments are copied, the order items are kept in a new list.
     */
    public Bundle2 copy() {
        Bundle2 bundle = new Bundle2();
        copyTo(bundle);
        for (Listing listing : attachments) {
            // Each SKU is copied, so changing stock or the selection on the copy leaves the
            // original unchanged.
            bundle.attachments.add(listing.copy());
        }
        // Only the list is new. The order items themselves are shared, so an edit to one shows in
        // both.
        bundle.reference.addAll(reference);
        bundle.quantity = quantity;
        return bundle;
    }

    public List<Listing> getAttachments() {
        return attachments;
    }

    /**
     * The same list as getAttachments.
     */
    public List<Listing> getSpecs() {
        return attachments;
    }

    /**
     * This replaces the list object, so lists handed out earlier by getAttachments or getSpecs no
     * longer follow it.
     */
    public void setListings(List<Listing> listings) {
        this.attachments = listings;
    }

    /**
     * Same as isAvailable: true when sold out.
     */
    public boolean getAvailable() {
        return isAvailable();
    }

    public List<ComboItem> getReference() {
        return reference;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
