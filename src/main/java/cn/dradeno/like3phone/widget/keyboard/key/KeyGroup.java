/*
 * Mutable holder pairing a row index with a list of keys; the setter stores the given list
 * reference, so the getter returns that same list, null until set.
 */
package cn.dradeno.like3phone.widget.keyboard.key;

import java.util.List;

/**
 * Key group.
 */
public class KeyGroup {
    private int rowIndex;
    private List<Key> keys;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public void setKeys(List<Key> keys) {
        this.keys = keys;
    }
}
