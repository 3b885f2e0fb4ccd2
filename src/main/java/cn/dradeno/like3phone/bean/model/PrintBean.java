/*
 * Holds one print request as six string fields with plain accessors, plus two Guava toStringHelper
 * renderings for logging: a short one without the template and print data, and a full one with
 * them.
 */
package cn.dradeno.like3phone.bean.model;

import com.google.common.base.MoreObjects;

public class PrintBean {
    private String id;
    private String deviceName;
    private String content;
    private String template;
    private String printData;
    private String appName;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Renders id, deviceName, appName and content as PrintBean{id=..., ...} and leaves out
     * template and printData; Guava prints null fields as null rather than skipping them.
     */
    public String toDetailString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("deviceName", deviceName)
                .add("appName", appName)
                .add("content", content)
                .toString();
    }

    /**
     * Works like toDetailString but appends template and printData, so the output grows with the
     * length of those two strings.
     */
    public String toDetailAll() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("deviceName", deviceName)
                .add("appName", appName)
                .add("content", content)
                .add("template", template)
                .add("printData", printData)
                .toString();
    }
}
