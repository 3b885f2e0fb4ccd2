/*
 * Gson-mapped site description holding identifiers, version, a feature list, license and release
 * details, two timing values, a support flag, a content hash and URL prefixes; SysPluginRet
 * carries it as its response payload. Every field has @Expose, so all of them still take part when
 * Gson is set to skip fields without that annotation. @SerializedName maps the snake_case JSON
 * keys onto camelCase fields. The class has an implicit no-arg constructor, so field initializers
 * run first and any key missing from the JSON keeps its initial value.
 */
package cn.dradeno.like3phone.bean.sysModule;

import cn.dradeno.like3phone.bean.model.FeatureSpec;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * 站点信息
 */
public class SiteSpec {
    @Expose
    private String id = "";

    @Expose
    private String version = "";

    /**
     * Starts as Collections.emptyList(), which is immutable: adding to the list from getFeatures
     * throws UnsupportedOperationException unless a JSON array or setFeatures has replaced it.
     */
    @Expose
    private List<FeatureSpec> features = Collections.emptyList();

    /**
     * License and release strings have no initializer, so they stay null when their keys are
     * missing, unlike id and version, which default to empty strings.
     */
    @Expose
    @SerializedName("license_id")
    private String licenseID;

    @Expose
    @SerializedName("license_name")
    private String licenseName;

    @Expose
    @SerializedName("license_description")
    private String licenseDescription;

    @Expose
    @SerializedName("release_id")
    private String releaseID;

    /**
     * Release and enforce times are doubles here, while SysModulesData reads the same JSON keys as
     * int and long.
     */
    @Expose
    @SerializedName("release_time")
    private double releaseTime;

    @Expose
    @SerializedName("enforce_time")
    private double enforceTime;

    /**
     * Stays 0 when the JSON has no supported key.
     */
    @Expose
    private int supported;

    @Expose
    private String sha1ForContent = "";

    /**
     * Null rather than empty when url_prefix is absent.
     */
    @Expose
    @SerializedName("url_prefix")
    private List<String> urlPrefix;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<FeatureSpec> getFeatures() {
        return features;
    }

    public void setFeatures(List<FeatureSpec> features) {
        this.features = features;
    }

    public String getLicenseID() {
        return licenseID;
    }

    public void setLicenseID(String licenseID) {
        this.licenseID = licenseID;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getLicenseDescription() {
        return licenseDescription;
    }

    public void setLicenseDescription(String licenseDescription) {
        this.licenseDescription = licenseDescription;
    }

    public String getReleaseID() {
        return releaseID;
    }

    public void setReleaseID(String releaseID) {
        this.releaseID = releaseID;
    }

    public double getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(double releaseTime) {
        this.releaseTime = releaseTime;
    }

    public double getEnforceTime() {
        return enforceTime;
    }

    public void setEnforceTime(double enforceTime) {
        this.enforceTime = enforceTime;
    }

    public int getSupported() {
        return supported;
    }

    public void setSupported(int supported) {
        this.supported = supported;
    }

    public String getSha1ForContent() {
        return sha1ForContent;
    }

    public void setSha1ForContent(String sha1ForContent) {
        this.sha1ForContent = sha1ForContent;
    }

    public List<String> getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(List<String> urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
}
