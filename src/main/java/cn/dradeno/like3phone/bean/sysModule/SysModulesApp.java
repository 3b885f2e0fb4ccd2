/*
 * One module entry in the modules payload, filled by Gson: id, name, package, hash, type and
 * version, all as strings, plus a numeric view of the type.
 */
package cn.dradeno.like3phone.bean.sysModule;

import com.google.gson.annotations.SerializedName;

public class SysModulesApp {

    /**
     * Only moduleId is renamed; the other fields use their own names as JSON keys.
     */
    @SerializedName("module_id")
    private String moduleId;
    private String name;
    private String pkg;
    private String sha1;
    private String type;
    private String version;

    public String getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public String getPkg() {
        return pkg;
    }

    public String getSha1() {
        return sha1;
    }

    public String getType() {
        return type;
    }

    /**
     * Parses type as a decimal int, so "3" gives 3, while "abc" or a null type raises
     * NumberFormatException and yields -1.
     */
    public int getIntType() {
        try {
            return Integer.valueOf(type);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getVersion() {
        return version;
    }
}
