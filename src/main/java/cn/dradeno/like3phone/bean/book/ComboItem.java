package cn.dradeno.like3phone.bean.book;

import java.util.ArrayList;
import java.util.List;

/**
 * A goods line (level 10/20) with its options, or one of those options.
 */
public class ComboItem extends Item {
    private List<String> labels = new ArrayList<>();  // option captions of an equivalent line
    private List<String> hints = new ArrayList<>();   // printers chosen for a temporary dish

    /**
     * Returns a new ComboItem holding copies of item's fields; this object is left unchanged.
     */
    public ComboItem copyOf(Item item) {
        // The result is built from item alone; this instance only supplies the method.
        ComboItem copy = new ComboItem();
        copy.copyFrom(item);
        return copy;
    }

    @Override
    protected void copyFrom(Item other) {
        super.copyFrom(other);
        // For a plain Item, labels and hints keep this object's current lists.
        if (other instanceof ComboItem) {
            labels = new ArrayList<>(((ComboItem) other).labels);
            hints = new ArrayList<>(((ComboItem) other).hints);
        }
    }

    public List<String> getLabels() {
        return labels;
    }

    /**
     * Stored without copying. A null here makes a later copyFrom of this item throw
     * NullPointerException.
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setHints(List<String> hints) {
        this.hints = hints;
    }
}
