/*
 * Gson model for one template field, which PrintFormatter reads through these getters to place,
 * size, align and wrap one cell of a row.
 */
package cn.dradeno.like3phone.print;

import com.google.gson.annotations.Expose;

public class PrintField {
    /**
     * Cell slot: 1-4 go to the left cell list and 5-8 to the right one, and any other index is
     * skipped.
     */
    @Expose
    protected int index;
    @Expose
    protected String value;
    @Expose
    protected int widthFactor;
    @Expose
    protected int heightFactor;
    /**
     * Left edge as a percentage of the column width.
     */
    @Expose
    protected int offset;
    /**
     * 0 keeps the text at the left, 2 right-aligns it, and any other value centres it.
     */
    @Expose
    protected int alignment;
    @Expose
    protected int typeface;
    /**
     * 0 keeps only the first wrapped fragment of each line, and any other value keeps every
     * fragment.
     */
    @Expose
    protected int wrapMode;
    @Expose
    protected int lineSpace;

    public int getIndex() {
        return this.index;
    }

    public String getValue() {
        return this.value;
    }

    public int getWidthFactor() {
        return this.widthFactor;
    }

    public int getHeightFactor() {
        return this.heightFactor;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public int getTypeface() {
        return this.typeface;
    }

    public int getWrapMode() {
        return this.wrapMode;
    }

    public int getLineSpace() {
        return this.lineSpace;
    }
}
