package cn.dradeno.like3phone.print;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One template row: type 0 text (fields), 1 separator, 2 code (value). subType is the separator
 * or code kind.
 */
public class PrintRow {
    @Expose
    protected int type;
    @Expose
    protected int subType;
    @Expose
    protected int lineSpace;
    @Expose
    protected String value;
    @Expose
    protected List<PrintField> fields;

    public int getType() {
        return this.type;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getLineSpace() {
        return this.lineSpace;
    }

    public String getValue() {
        return this.value;
    }

    public List<PrintField> getFields() {
        return this.fields;
    }
}
