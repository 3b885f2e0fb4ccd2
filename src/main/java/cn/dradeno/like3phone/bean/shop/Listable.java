package cn.dradeno.like3phone.bean.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu entry of a category: a single goods (Bundle2) or a combo (Product). discount holds the
 * count ordered in the current screen, and available is true when the entry is sold out.
 */
public abstract class Listable {
    private String code;
    private String title;
    private String description;
    private String thumbnail;
    private double price;
    /**
     * A double, though it holds a count of entries ordered in this screen.
     */
    private double discount;
    private int limit;
    private boolean available;
    /**
     * Never null: it starts empty, has no setter, and copyTo gives each copy a new list.
     */
    private List<Variant> variants = new ArrayList<>();

    /**
     * Copies the common values into target, with copies of the variants.
     */
    protected void copyTo(Listable target) {
        target.code = code;
        target.title = title;
        target.description = description;
        target.thumbnail = thumbnail;
        target.price = price;
        // The ordered count is copied as well, so a copy starts with the same count as its
        // original.
        target.discount = discount;
        target.limit = limit;
        target.available = available;
        // A new list of copied sections, so editing the copy's sections or lines leaves the
        // original unchanged.
        target.variants = new ArrayList<>(variants.size());
        for (Variant variant : variants) {
            target.variants.add(variant.copy());
        }
    }

    /**
     * The goods id.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The goods code, written to the order item's code and matched against time slots.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The category name, written to the order item's extra.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * The combo price.
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /**
     * The goods type: 10 or 20 for single goods, 30 for a combo.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * The sections of a combo; empty for single goods.
     */
    public List<Variant> getVariants() {
        return variants;
    }
}
