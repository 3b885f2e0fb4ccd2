/*
 * Holds a printer's connection details (name, IP address, port, protocol, location, MAC address
 * and timeout); copy and clone build a new instance holding every field.
 */
package cn.dradeno.like3phone.bean;

public class PrinterConfig {
    /**
     * deviceName, macAddress and protocol have setters but no getters in this class.
     */
    private String deviceName;
    private String ipAddress;
    private int port;
    private String protocol;
    private String location;
    private String macAddress;
    private int timeout;

    /**
     * Delegates to copy, so no Cloneable check or CloneNotSupportedException is involved.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public void setDeviceName(String str) {
        this.deviceName = str;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String str) {
        this.ipAddress = str;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int i) {
        this.timeout = i;
    }

    public void setMacAddress(String str) {
        this.macAddress = str;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String str) {
        this.location = str;
    }

    public void setProtocol(String str) {
        this.protocol = str;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int i) {
        this.port = i;
    }

    /**
     * Copies all seven fields through their setters; unlike DeviceConfig.copy, nothing is reset. A
     * newly added field needs a line here, or copies will leave it at its default.
     */
    public PrinterConfig copy() {
        PrinterConfig printerConfig = new PrinterConfig();
        printerConfig.setDeviceName(this.deviceName);
        printerConfig.setMacAddress(this.macAddress);
        printerConfig.setLocation(this.location);
        printerConfig.setProtocol(this.protocol);
        printerConfig.setIpAddress(this.ipAddress);
        printerConfig.setPort(this.port);
        printerConfig.setTimeout(this.timeout);
        return printerConfig;
    }
}
