/*
 * Read-only result holding a count, a DeviceList and a message; message starts as an empty string,
 * deviceList starts null and count starts at 0.
 */
package cn.dradeno.like3phone.bean;

public class ScanResult {
    private int count;
    private DeviceList deviceList;
    private String message = "";

    public int getCount() {
        return this.count;
    }

    public String getMessage() {
        return this.message;
    }

    public DeviceList getDeviceList() {
        return this.deviceList;
    }
}
