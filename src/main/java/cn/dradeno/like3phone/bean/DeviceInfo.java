/*
 * Serializable record of a device's address, hostname, model and serial number, stored and
 * returned unchanged.
 */
package cn.dradeno.like3phone.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    /**
     * Has a setter but no getter in this class, so the address is written here and carried along
     * when the object is serialized.
     */
    private String address;
    private String hostname;
    private String model;
    private String serial;

    public void setAddress(String str) {
        this.address = str;
    }

    public String getHostname() {
        return this.hostname;
    }

    public void setHostname(String str) {
        this.hostname = str;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String str) {
        this.serial = str;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String str) {
        this.model = str;
    }
}
