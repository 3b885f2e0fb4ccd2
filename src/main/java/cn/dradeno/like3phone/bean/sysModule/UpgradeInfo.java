/*
 * Serializable holder of upgrade details: version, support flag, hash and URL prefixes. Every
 * field starts non-null: empty strings, 0 and an empty list, so getters return no null until a
 * setter stores one.
 */
package cn.dradeno.like3phone.bean.sysModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpgradeInfo implements Serializable {
    private String version = "";
    private int supported = 0;
    private String sha1 = "";
    /**
     * A mutable ArrayList, unlike the emptyList in SiteSpec, so callers can add prefixes in place;
     * ArrayList of String also serializes with the enclosing object.
     */
    private List<String> urlPrefix = new ArrayList<>();

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public int getSupported() {
        return supported;
    }

    public void setSupported(int supported) {
        this.supported = supported;
    }

    public List<String> getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(List<String> urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
