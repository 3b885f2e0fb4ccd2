/*
 * Gson model of a response whose devices key maps to a list of DeviceDescriptor; getDevices
 * returns null when that key is absent.
 */
package cn.dradeno.like3phone.bean;

import java.util.List;

public class DeviceListResponse {
    @com.google.gson.annotations.SerializedName("devices")
    private List<DeviceDescriptor> devices;

    public List<DeviceDescriptor> getDevices() {
        return this.devices;
    }
}
