/*
 * Holds the settings of one print job as plain fields behind getters and setters, several of which
 * read or write a field with a different name. setSource copies just the three margin fields from
 * another job.
 */
package cn.dradeno.like3phone.print;

import cn.dradeno.like3phone.bean.printBean.PrintData;

/**
 * Job settings for one print: one copy of one template for one printer. Margins are the only
 * fields that setSource copies.
 */
public class PrintJob {
    private int copies;

    // 打印机型号
    private String printerName;

    private PrintData data;

    // 纸张模版
    private String template;

    // 横向/纵向
    private String orientation;

    // 是否补打
    private boolean reprint;

    private String barcode;

    // 标题: the template's document title label
    private String title;

    // 副标题
    private String subtitle;

    private String remark;

    // 打印浓度
    private int density;

    // 纸类型
    private String paperType;

    // 宽
    private int width;

    // 高
    private int height;


    // 左边距
    private int marginLeft = 0;

    // 上边距
    private int marginTop = 0;

    // 右边距
    private int marginRight = 0;

    private String printerModel;

    // "true" or "false"
    private String beepAfterPrint;

    private String bottomMargin;

    // the copy number, "1".."n", printed as order.bill_num
    private String billNum;

    /**
     * Returns title, which setMachine sets.
     */
    public String getMachine() {
        return title;
    }

    public void setMachine(String machine) {
        this.title = machine;
    }

    /**
     * Stores the template name in subtitle.
     */
    public void setTemplateName(String templateName) {
        this.subtitle = templateName;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Stores the port number in width.
     */
    public void setPort(int port) {
        this.width = port;
    }

    public PrintData getPrintData() {
        return data;
    }

    public void setPrintData(PrintData data) {
        this.data = data;
    }

    public boolean isReprint() {
        return reprint;
    }

    /**
     * Stores the flag in reprint, which isReprint returns.
     */
    public void setCutPaper(boolean cutPaper) {
        this.reprint = cutPaper;
    }

    /**
     * The template JSON.
     */
    public String getType() {
        return template;
    }

    /**
     * setType and getType both use the template field.
     */
    public void setType(String template) {
        this.template = template;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * The printer's paper code (58/80 mm or a label preset), printed as paperWidth.
     */
    public void setMargin(int margin) {
        // Stores the value in marginLeft, which getMarginLeft returns and setSource copies.
        this.marginLeft = margin;
    }

    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Stores paperWidth in marginTop, so getMarginTop returns it and setSource copies it.
     */
    public void setPaperWidth(int paperWidth) {
        this.marginTop = paperWidth;
    }

    public int getMarginRight() {
        return marginRight;
    }

    /**
     * Stores paperHeight in marginRight, so getMarginRight returns it and setSource copies it.
     */
    public void setPaperHeight(int paperHeight) {
        this.marginRight = paperHeight;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * getSendMode and setSendMode read and write density.
     */
    public int getSendMode() {
        return density;
    }

    public void setSendMode(int sendMode) {
        this.density = sendMode;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public String getBeepAfterPrint() {
        return beepAfterPrint;
    }

    public void setBeepAfterPrint(String beepAfterPrint) {
        this.beepAfterPrint = beepAfterPrint;
    }

    public String getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(String bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public String getBillNum() {
        return billNum;
    }

    /**
     * Stores the copy index in billNum, which getBillNum returns.
     */
    public void setCopyIndex(String copyIndex) {
        this.billNum = copyIndex;
    }

    /**
     * another must not be null. Because setMargin, setPaperWidth and setPaperHeight store into the
     * three margin fields, their values are the ones copied here.
     */
    public void setSource(PrintJob another) {
        this.marginLeft = another.marginLeft;
        this.marginTop = another.marginTop;
        this.marginRight = another.marginRight;

    }
}
