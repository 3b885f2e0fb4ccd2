/*
 * Carries one tag of a tag group, together with whether and how it is applied to an order.
 * ShelfGroup keeps these in its entries, and BookDetail keeps an order's taggings in reviews.
 * Every field is reached only through its plain getter and setter.
 */
package cn.dradeno.like3phone.bean.book;

import java.io.Serializable;

/**
 * A tag of a tag group, and its tagging on an order.
 */
public class Section implements Serializable {
    private String name;                // tag id
    private String description;
    private String hint;                // tagging id
    private String slug;                // tag_group_id
    private String url;                 // value_text
    private double distance;            // value_number
    /**
     * minutes packs a date as yyyyMMdd, that is year*10000 + month*100 + day, so comparing two
     * such ints orders them by date. An unset value reads 0.
     */
    private int minutes;                // value_date, yyyyMMdd
    /**
     * order copies the group's level, which per ShelfGroup says where the value sits: url for 2
     * (text), distance for 3 (number) or minutes for 4 (date).
     */
    private int order;                  // the group's level
    private boolean enabled;            // chosen

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
