/*
 * Payload of the system modules response: release metadata, download URL prefixes, the list of app
 * modules and a current block. It has getters only, so Gson fills every value, and any missing key
 * leaves its field null or 0.
 */
package cn.dradeno.like3phone.bean.sysModule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SysModulesData {
    @SerializedName("release_id")
    private String releaseId;
    /**
     * Release time is an int here and enforce time a long, while SiteSpec reads both as doubles.
     */
    @SerializedName("release_time")
    private int releaseTime;
    private String version;
    private int supported;
    @SerializedName("url_prefix")
    private List<String> urlPrefix;
    @SerializedName("enforce_time")
    private long enforceTime;
    /**
     * The JSON key is the singular app; the list is null when that key is missing.
     */
    @SerializedName("app")
    private List<SysModulesApp> apps;
    /**
     * Null when the JSON has no current object, so getCurrent().getSupported() needs a null check.
     */
    private SysModulesCurrent current;

    public List<SysModulesApp> getApps() {
        return apps;
    }

    public SysModulesCurrent getCurrent() {
        return current;
    }

    public long getEnforceTime() {
        return enforceTime;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public int getReleaseTime() {
        return releaseTime;
    }

    public int getSupported() {
        return supported;
    }

    public List<String> getUrlPrefix() {
        return urlPrefix;
    }

    public String getVersion() {
        return version;
    }

}
