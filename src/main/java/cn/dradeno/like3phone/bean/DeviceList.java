/*
 * Public-field holder for two lists of labelled entries, devices and favorites.
 */
package cn.dradeno.like3phone.bean;

import java.util.List;

public class DeviceList {
    public List<DeviceEntry> devices;
    public List<DeviceEntry> favorites;

    /**
     * Non-static inner class, so each entry needs an enclosing DeviceList instance to be created.
     */
    public class DeviceEntry {
        public String label;
    }
}
