/*
 * Read-only Gson model of a device entry; SerializedName ties each field to the JSON keys name,
 * connectType and deviceType, and with no setters the values come only from deserialization.
 */
package cn.dradeno.like3phone.bean;

public class DeviceDescriptor {
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.SerializedName("connectType")
    private String connectType;
    @com.google.gson.annotations.SerializedName("deviceType")
    private String deviceType;

    public String getConnectType() {
        return this.connectType;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getName() {
        return this.name;
    }
}
