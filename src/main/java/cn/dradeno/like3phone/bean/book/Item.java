/*
 * Models one row of an order's item list, either as stored or as built for display, with the
 * order_item columns first and working state after. Rows nest through children: a combo line holds
 * its entries and options. copyFrom, together with the private helper duplicate, makes deep copies
 * of such a tree. ComboItem overrides copyFrom to copy its own lists as well. Because duplicate
 * goes through clone, each child copy keeps its runtime class, and that override runs for it.
 */
package cn.dradeno.like3phone.bean.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One order_item row, or a row built for the order screens. Level (types): 10/20 goods, 30 combo,
 * 41 combo entry, 42 option, 96 gift mark, 1 separator, 50 staff stub.
 */
public class Item implements Serializable, Cloneable {
    // order_item columns
    private String key;                 // id
    private int rank;                   // shop_id
    /**
     * comment, memo, detail, remark, owner and description start as "" rather than null; the other
     * String fields start null. A fresh item holds "" in those six, but the setters and copyFrom
     * can still bring null in.
     */
    private String comment = "";        // parent_id
    private String memo = "";           // one_order_id
    private int level;                  // types
    private String name;                // item_id
    private String caption;             // item_name
    private String extra;               // category_name
    private String title;               // code
    private double weight;              // cost
    private double length;              // price
    private double height;              // display_price
    private double width;               // final_price
    private double offset;              // surcharge_price
    private int priority;               // unit
    private String note;                // division_id
    private double scale;               // counts
    private int quantity;               // serve_on_call, 1 = held
    private String detail = "";         // remark
    /**
     * printName keeps the JSON text as stored; nothing in this class parses it.
     */
    private String printName;           // data, JSON {"printer_name"}
    private String remark = "";         // core_item_id, the item a return or gift row points at
    // working state
    private String owner = "";          // goods id
    private String description = "";    // return reason, empty when not returned
    private double discount;            // returned quantity
    private boolean checked;            // gift
    private boolean expanded;
    /**
     * tags and children start empty. Their setters store the given list as is, so the caller keeps
     * sharing it with this item.
     */
    private List<String> tags = new ArrayList<>();
    private List<Item> children = new ArrayList<>();
    private String alias;
    private String code;
    private double originalScale;
    private boolean marked;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Item> getChildren() {
        return children;
    }

    public void setChildren(List<Item> children) {
        this.children = children;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getOriginalScale() {
        return originalScale;
    }

    public void setOriginalScale(double originalScale) {
        this.originalScale = originalScale;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Copies every field of other into this item. Tags and children become new lists, and each
     * child a new copy of its own class.
     */
    protected void copyFrom(Item other) {
        // Strings and numbers are assigned directly. Strings are immutable, so a later setter call
        // on one item only swaps its own reference and never alters the other item's value.
        key = other.key;
        rank = other.rank;
        comment = other.comment;
        memo = other.memo;
        level = other.level;
        name = other.name;
        caption = other.caption;
        extra = other.extra;
        title = other.title;
        weight = other.weight;
        length = other.length;
        height = other.height;
        width = other.width;
        offset = other.offset;
        priority = other.priority;
        note = other.note;
        scale = other.scale;
        quantity = other.quantity;
        detail = other.detail;
        printName = other.printName;
        remark = other.remark;
        owner = other.owner;
        description = other.description;
        discount = other.discount;
        checked = other.checked;
        expanded = other.expanded;
        alias = other.alias;
        code = other.code;
        originalScale = other.originalScale;
        marked = other.marked;
        // tags gets a new list holding the same strings, so adding or removing a tag on this item
        // leaves other's list as it was.
        tags = new ArrayList<>(other.tags);
        // A new list is built rather than clearing the current one. Lists handed out earlier by
        // getChildren keep their contents and no longer belong to this item.
        children = new ArrayList<>();
        // Each child is copied through duplicate, which calls copyFrom on the copy, so the
        // recursion walks the whole subtree. A combo with two entries, each holding one option,
        // yields four new child objects: two entries and two options. The tree must contain no
        // cycles, or the recursion never ends and throws StackOverflowError.
        for (Item child : other.children) {
            children.add(child.duplicate());
        }
    }

    /**
     * clone returns a shallow copy of the runtime class, so a ComboItem child stays a ComboItem.
     * copyFrom then replaces the lists the clone still shares with this item, and dynamic dispatch
     * runs any subclass override, which for ComboItem also copies labels and hints.
     */
    private Item duplicate() {
        try {
            Item copy = (Item) clone();
            copy.copyFrom(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
