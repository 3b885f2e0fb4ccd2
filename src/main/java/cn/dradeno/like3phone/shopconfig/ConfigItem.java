/*
 * Mutable item holding a label, text, priority and note. The label has a setter but no getter,
 * while text, priority and note have both.
 */
package cn.dradeno.like3phone.shopconfig;

public class ConfigItem {
    private String label;
    private String text;
    /**
     * Stays 0 until setPriority is called.
     */
    private int priority;
    private String note;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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
}
