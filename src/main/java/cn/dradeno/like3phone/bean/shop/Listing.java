package cn.dradeno.like3phone.bean.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One SKU of a goods. name2 is the SKU id, summary the goods id, caption the spec id and name the
 * spec name. size is the sellable quantity: Integer.MIN_VALUE means unlimited and 0 sold out.
 * stopSold is true when the SKU is stop-sold, featured when its stock is traced, and visible when
 * it is the selected spec. Natural order is by SKU code (category).
 */
public class Listing implements Serializable, Comparable<Listing> {
    private String name2;
    private String summary;
    private String caption;
    private String name;
    private double rating;
    private double cost;
    private String category;
    private String origin;
    private String sizeLabel;
    /**
     * Defaults to unlimited, so a SKU whose size is never set stays sellable unless it is
     * stop-sold.
     */
    private int size = Integer.MIN_VALUE;
    private boolean stopSold;
    private boolean featured;
    private boolean visible;
    private int specType;
    /**
     * copy reads filters.size(), so setFilters must not be given null.
     */
    private List<Quote> filters = new ArrayList<>();
    private String color;
    private String material;
    private String model;
    private String pricing;
    /**
     * Both are boxed and may be null, so callers check them before unboxing. Double is immutable,
     * so a copy's shared values cannot change through the original.
     */
    private Double stockQty;
    private Double minPrice;

    /**
     * A deep copy, with copies of the options.
     */
    public Listing copy() {
        Listing listing = new Listing();
        listing.name2 = name2;
        listing.summary = summary;
        listing.caption = caption;
        listing.name = name;
        listing.rating = rating;
        listing.cost = cost;
        listing.category = category;
        listing.origin = origin;
        listing.sizeLabel = sizeLabel;
        listing.size = size;
        listing.stopSold = stopSold;
        listing.featured = featured;
        listing.visible = visible;
        listing.specType = specType;
        // A new list of copied options, so selecting an option on the copy leaves the original
        // unchanged.
        listing.filters = new ArrayList<>(filters.size());
        for (Quote quote : filters) {
            listing.filters.add(quote.copy());
        }
        listing.color = color;
        listing.material = material;
        listing.model = model;
        listing.pricing = pricing;
        listing.stockQty = stockQty;
        listing.minPrice = minPrice;
        return listing;
    }

    /**
     * Sellable: not stop-sold, and unlimited or with some quantity left.
     */
    public boolean isValid() {
        // Example: size 3 is sellable and size 0 is not. Integer.MIN_VALUE is unlimited, while any
        // other negative size is not sellable.
        return !stopSold && (size == Integer.MIN_VALUE || size > 0);
    }

    @Override
    public int compareTo(Listing other) {
        // A null SKU code sorts first, and two nulls compare equal.
        if (category == null) {
            return other.category == null ? 0 : -1;
        }
        if (other.category == null) {
            return 1;
        }
        // Codes compare as plain strings: "A10" sorts before "A2".
        return category.compareTo(other.category);
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Same as getCaption.
     */
    public String getSpecId() {
        return caption;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Same as getName.
     */
    public String getDisplayName() {
        return name;
    }

    /**
     * Same as getName.
     */
    public String getLabel() {
        return name;
    }

    /**
     * Same as getName.
     */
    public String getSuffix() {
        return name;
    }

    /**
     * Same as getName.
     */
    public String getSpec() {
        return name;
    }

    /**
     * The price.
     */
    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * The SKU code.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The mnemonic.
     */
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    public void setSizeLabel(String sizeLabel) {
        this.sizeLabel = sizeLabel;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean getStopSold() {
        return stopSold;
    }

    public void setStopSold(boolean stopSold) {
        this.stopSold = stopSold;
    }

    public boolean getFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 1 for the main spec.
     */
    public int getSpecType() {
        return specType;
    }

    public void setSpecType(int specType) {
        this.specType = specType;
    }

    public List<Quote> getFilters() {
        return filters;
    }

    public void setFilters(List<Quote> filters) {
        this.filters = filters;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPricing(String pricing) {
        this.pricing = pricing;
    }

    /**
     * The stock of a traced SKU.
     */
    public Double getStockQty() {
        return stockQty;
    }

    public void setStockQty(Double stockQty) {
        this.stockQty = stockQty;
    }

    /**
     * The quantity sold of a traced SKU; null when unknown.
     */
    public Double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice = minPrice;
    }
}
