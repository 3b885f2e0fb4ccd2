/*
 * Holds one tag group, its kind and the Section tags offered in it. notes keeps the value typed
 * for a text, number or date group.
 */
package cn.dradeno.like3phone.bean.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag group with its tags.
 */
public class ShelfGroup implements Serializable {
    private String name;                // id
    private String type;                // label
    private int level;                  // 0/1 choice, 2 text, 3 number, 4 date
    /**
     * notes starts as "", so reading it before anything is typed yields an empty string, not null.
     */
    private String notes = "";          // the value typed for levels 2-4
    /**
     * entries has no setter and starts empty, so it is never null. Tags are added through the list
     * that getEntries returns.
     */
    private List<Section> entries = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<Section> getEntries() {
        return entries;
    }
}
