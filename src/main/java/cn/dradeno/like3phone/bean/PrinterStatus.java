/*
 * Holds a printer's model, serial number and an integer status code; status starts at 0, and no
 * status value is interpreted here.
 */
package cn.dradeno.like3phone.bean;

public class PrinterStatus {
    private String model;
    private int status;
    private String serialNumber;

    public String getModel() {
        return this.model;
    }

    public void setModel(String str) {
        this.model = str;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String str) {
        this.serialNumber = str;
    }
}
