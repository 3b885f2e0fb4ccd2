/*
 * Describes a checkable list entry with a title, subtitle and value.
 */
package cn.dradeno.like3phone.widget.model;

public interface Record {

    String getTitle();

    String getSubtitle();

    String getValue();

    boolean isChecked();

    void setChecked(boolean checked);
}
