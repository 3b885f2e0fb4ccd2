/*
 * Holds one table's state as a serializable value: its id and name, area, status code, merge and
 * part counts, takeaway flag, and the orders seated at it. copy() gives the copy its own items
 * list, so either list can change without touching the other, while the BookOrder entries
 * themselves stay shared. Serializing needs each BookOrder in items to be serializable too.
 */
package cn.dradeno.like3phone.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.dradeno.like3phone.bean.book.BookOrder;

/**
 * A room table with the orders seated at it (items).
 */
public class Order implements Serializable {
    private String label;               // table id
    private String remark;              // table name
    private String areaName;
    private int cap;                    // 0 free, 1 locked, 2 booked, 3 open, 4 open+part, 5 merged, 6 merged+part
    private int level;                  // merges
    private int sequence;               // parts
    private int limit;                  // 1 = takeaway
    private String details;
    private boolean enabled;
    /**
     * Starts empty, so getItems does not return null unless setItems stored null.
     */
    private List<BookOrder> items = new ArrayList<>();

    /**
     * A copy with its own items list (holding the same positions).
     */
    public Order copy() {
        // Fields are copied one by one; a field added to the class must be added here too, or the
        // copy loses it.
        Order copy = new Order();
        copy.label = label;
        copy.remark = remark;
        copy.areaName = areaName;
        copy.cap = cap;
        copy.level = level;
        copy.sequence = sequence;
        copy.limit = limit;
        copy.details = details;
        copy.enabled = enabled;
        // New list with the same entries: adding to or removing from one side leaves the other as
        // it was, but editing a BookOrder shows in both.
        copy.items = new ArrayList<>(items);
        return copy;
    }

    /**
     * The area name, as getAreaName().
     */
    public String getTitle() {
        return areaName;
    }

    /**
     * The limit, as getLimit().
     */
    public int getStock() {
        return limit;
    }

    /**
     * The parts, as getSequence().
     */
    public int getSequences() {
        return sequence;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getCap() {
        return cap;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<BookOrder> getItems() {
        // Returns the live list; changes made by the caller change this table.
        return items;
    }

    public void setItems(List<BookOrder> items) {
        // Stores the caller's list itself, not a copy.
        this.items = items;
    }
}
