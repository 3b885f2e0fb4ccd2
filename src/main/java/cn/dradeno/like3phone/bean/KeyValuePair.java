/*
 * Holds a mutable string key and value with plain getters and setters; both start null.
 */
package cn.dradeno.like3phone.bean;

public class KeyValuePair {
    String key;
    String value;

    public String getKey() {
        return this.key;
    }

    public void setKey(String str) {
        this.key = str;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String str) {
        this.value = str;
    }
}
