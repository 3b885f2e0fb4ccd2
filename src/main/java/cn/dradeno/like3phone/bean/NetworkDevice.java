/*
 * Read-only Gson model of a network device whose JSON keys id, ip, name and cId fill id, ip, name
 * and channelId.
 */
package cn.dradeno.like3phone.bean;

public class NetworkDevice {

    /**
     * If the JSON has no id key this stays 0, the int default, since a primitive cannot be null.
     */
    @com.google.gson.annotations.SerializedName("id")
    private int id;
    @com.google.gson.annotations.SerializedName("ip")
    private String ip;

    @com.google.gson.annotations.SerializedName("name")
    private String name;

    @com.google.gson.annotations.SerializedName("cId")
    private String channelId;

    public String getIp() {
        return this.ip;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getChannelId() {
        return this.channelId;
    }
}
