package cn.dradeno.like3phone.print;

import cn.dradeno.like3phone.bean.printBean.PrintData;

/**
 * Job settings for one print. Margins are the only fields that copyFrom copies.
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

    // 标题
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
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

    public void setWidth(int width) {
        this.width = width;
    }

    public PrintData getData() {
        return data;
    }

    public void setData(PrintData data) {
        this.data = data;
    }

    public boolean isReprint() {
        return reprint;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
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

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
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

    public int getDensityValue() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    /**
     * Copies the margins only; copies, template, data and the other settings are left unchanged. A
     * null argument throws.
     */
    public void copyFrom(PrintJob another) {
        this.marginLeft = another.marginLeft;
        this.marginTop = another.marginTop;
        this.marginRight = another.marginRight;

    }
}
