/*
 * Collects print settings (copies, duplex, margin, color mode, printer model, quality and paper
 * size) along with title, subtitle and footer text; each is stored and returned unchanged by plain
 * accessors.
 */
package cn.dradeno.like3phone.bean;

public class PrintOptions {
    private int copies;
    private String duplex;
    private int margin;
    private String colorMode;
    private String printerModel;
    /**
     * title, subtitle, footer and paperSize start as empty strings, while duplex, colorMode,
     * printerModel and quality start null; copies and margin start at 0.
     */
    private String title = "";
    private String quality;
    private String subtitle = "";
    private String footer = "";
    /**
     * Has a setter but no getter in this class.
     */
    private String paperSize = "";

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String str) {
        this.subtitle = str;
    }

    public String getFooter() {
        return this.footer;
    }

    public void setFooter(String str) {
        this.footer = str;
    }

    public int getCopies() {
        return this.copies;
    }

    /**
     * No check is made, so a zero or negative copy count is stored as given.
     */
    public void setCopies(int i) {
        this.copies = i;
    }

    public void setPaperSize(String str) {
        this.paperSize = str;
    }

    public int getMargin() {
        return this.margin;
    }

    public void setMargin(int i) {
        this.margin = i;
    }

    public String getPrinterModel() {
        return this.printerModel;
    }

    public void setPrinterModel(String str) {
        this.printerModel = str;
    }

    public String getColorMode() {
        return this.colorMode;
    }

    public void setColorMode(String str) {
        this.colorMode = str;
    }

    public String getQuality() {
        return this.quality;
    }

    public void setQuality(String str) {
        this.quality = str;
    }

    public String getDuplex() {
        return this.duplex;
    }

    public void setDuplex(String str) {
        this.duplex = str;
    }
}
