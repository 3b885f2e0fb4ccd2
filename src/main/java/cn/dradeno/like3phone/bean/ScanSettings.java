/*
 * Holds scan connection settings (name, location, protocol, port, timeout, retry count and
 * description) through plain accessors that store values unchanged.
 */
package cn.dradeno.like3phone.bean;

public class ScanSettings {
    /**
     * retryCount starts at 0 and description as an empty string; name, protocol and location start
     * null, and port and timeout start at 0.
     */
    private int retryCount = 0;
    private String description = "";
    private int timeout;
    private String name;
    private String protocol;
    private String location;
    private int port;

    public String getName() {
        return this.name;
    }

    public void setName(String str) {
        this.name = str;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String str) {
        this.location = str;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public void setProtocol(String str) {
        this.protocol = str;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int i) {
        this.timeout = i;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * No range check is made, so a negative retry count is stored as given.
     */
    public void setRetryCount(int i) {
        this.retryCount = i;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int i) {
        this.port = i;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String str) {
        this.description = str;
    }
}
