package cn.dradeno.like3phone.bean.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu category. key is its id, label its name. mode is 30 for combos, 10 or 20 for single
 * goods and 90 for a category that never takes order items. values holds the goods codes of a
 * group category.
 */
public class Filter {
    private String key;
    private String label;
    private int mode;
    private boolean active;
    /**
     * Entries may mix Bundle2 goods and Product combos.
     */
    private List<Listable> options = new ArrayList<>();
    /**
     * These goods codes are kept apart from the entries in options. The list is empty for a
     * category that is not a group.
     */
    private List<String> values = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<Listable> getOptions() {
        return options;
    }

    public List<String> getValues() {
        return values;
    }
}
