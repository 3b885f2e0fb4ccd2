/*
 * Gson model that maps the JSON key printer_name to printerName, readable and writable through its
 * accessors.
 */
package cn.dradeno.like3phone.bean;

public class PrinterNameBean {

    @com.google.gson.annotations.SerializedName("printer_name")
    private String printerName;

    public void setPrinterName(String str) {
        this.printerName = str;
    }

    public String getPrinterName() {
        return this.printerName;
    }
}
