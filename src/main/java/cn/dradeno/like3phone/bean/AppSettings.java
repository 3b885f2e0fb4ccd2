/*
 * Holds app preferences (language, auto-connect flag and retry interval) as a Serializable bean
 * whose getters and setters store and return values unchanged.
 */
package cn.dradeno.like3phone.bean;

import java.io.Serializable;

public class AppSettings implements Serializable {
    private String language;
    /**
     * Starts at 0 until the setter runs; no range is enforced, so a negative value is kept as
     * given.
     */
    private int retryInterval = 0;
    private boolean autoConnect;

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String str) {
        this.language = str;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    public void setAutoConnect(boolean z) {
        this.autoConnect = z;
    }

    public int getRetryInterval() {
        return this.retryInterval;
    }

    public void setRetryInterval(int i) {
        this.retryInterval = i;
    }
}
