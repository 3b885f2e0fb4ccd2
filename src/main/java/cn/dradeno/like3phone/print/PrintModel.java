/*
 * Gson model of a print template: label height and width in millimetres and paper width, all as
 * strings, plus the ordered rows that PrintFormatter.buildPrint walks.
 */
package cn.dradeno.like3phone.print;

import com.google.gson.annotations.Expose;

import java.util.List;

public class PrintModel {
    @Expose
    protected String labelHeightInMM;
    @Expose
    protected String labelWidthInMM;
    @Expose
    protected String paperWidth;
    @Expose
    protected List<PrintRow> rows;

    public String getLabelWidthInMM() {
        return this.labelWidthInMM;
    }

    public String getLabelHeightInMM() {
        return this.labelHeightInMM;
    }

    public String getPaperWidth() {
        return this.paperWidth;
    }

    public List<PrintRow> getRows() {
        return this.rows;
    }
}
