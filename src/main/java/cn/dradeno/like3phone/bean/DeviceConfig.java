/*
 * Describes a configurable device by name, path, description, priority and enabled flag; copy and
 * clone build a new instance that carries every field except enabled.
 */
package cn.dradeno.like3phone.bean;

public class DeviceConfig {
    private String name;
    private String path;
    private boolean enabled = false;
    private String description;
    private int priority;

    /**
     * Delegates to copy, so no CloneNotSupportedException can arise and the result is always a
     * disabled copy.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int i) {
        this.priority = i;
    }

    /**
     * Builds a fresh instance field by field; enabled is forced to false rather than copied, so a
     * copy of an enabled config starts disabled. The strings are shared references, which String's
     * immutability makes harmless.
     */
    public DeviceConfig copy() {
        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.setName(this.name);
        deviceConfig.setPath(this.path);
        deviceConfig.setDescription(this.description);
        deviceConfig.setPriority(this.priority);
        deviceConfig.setEnabled(false);
        return deviceConfig;
    }
}
