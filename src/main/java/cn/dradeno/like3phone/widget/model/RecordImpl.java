/*
 * Keeps a Record's values as passed to the constructor. Only checked can change afterwards,
 * through setChecked, since the other fields have no setters.
 */
package cn.dradeno.like3phone.widget.model;

public class RecordImpl implements Record {
    private String title;
    private String subtitle;
    private boolean checked;
    private String value;

    /**
     * Values are stored as passed, with no null checks.
     */
    public RecordImpl(String title, String subtitle, boolean checked, String value){
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.value = value;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getValue() {
        return value;
    }
}
