/*
 * Holds one round of ordering inside an order, as kept in BookDetail's chapters. It stores the
 * round's totals, status, times, the staff as DeviceInfo, and its Item rows. Because the list's
 * element type is Item, it can also hold subclasses such as ComboItem, GoodsItem, EmptyItem and
 * StubItem. Every member is plain field access with no checks or derived values.
 */
package cn.dradeno.like3phone.bean.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.dradeno.like3phone.bean.DeviceInfo;

/**
 * One one_order row (a round of ordering within an order) with its items.
 */
public class GoodsBase implements Serializable {
    private String name;                // id
    private int rank;                   // shop_id
    private String note;                // order_id
    /**
     * price and cost are independent doubles. Nothing here derives one from the other or from the
     * items, so callers must keep them in step when the items change.
     */
    private double price;               // total
    private double cost;                // receivable
    private int count;                  // status: 20 unconfirmed, 30 confirmed, 31, 90 payment
    private int stock;                  // create_time, seconds
    private int size;                   // order_src, 12 = external
    private DeviceInfo spec;            // the staff who placed it
    private DeviceInfo extraSpec;
    private int limit;                  // NotifyData.OP_TYPE_* of the pending notice
    private boolean enabled;
    /**
     * items starts empty and stays non-null unless setItems passes null. getItems hands out the
     * live list, so edits through it change this round.
     */
    private List<Item> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public DeviceInfo getSpec() {
        return spec;
    }

    public void setSpec(DeviceInfo spec) {
        this.spec = spec;
    }

    public void setExtraSpec(DeviceInfo extraSpec) {
        this.extraSpec = extraSpec;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
