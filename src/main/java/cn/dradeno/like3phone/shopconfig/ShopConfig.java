/*
 * One shop configuration entry, either read from the shop_config table or built from a default
 * value by ShopConfigDefaults.loadConfig. The fields are public and can also be changed through
 * setters.
 */
package cn.dradeno.like3phone.shopconfig;

/**
 * 商店配置的本地缓存
 */
public class ShopConfig {
    /**
     * ID 用于构造本地DB记录ID
     */
    public String id;
    /**
     * 商店ID
     */
    public int shopId;
    /**
     * 命名空间
     */
    public String namespace;
    /**
     * 配置关键字
     */
    public String key;
    /**
     * 配置值
     */
    public String value;

    /**
     * Leaves id null; loadConfig uses this constructor for defaults, which have no database row.
     */
    public ShopConfig() {
    }

    /**
     * Arguments follow the SELECT order in loadConfig: id, shop_id, namespace, cfg_key, cfg_value.
     */
    public ShopConfig(String id, int shopId, String namespace, String key, String value) {
        this.id = id;
        this.shopId = shopId;
        this.namespace = namespace;
        this.key = key;
        this.value = value;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
