/*
 * Serializable login session holding a username, a token and a remember flag, each set and read
 * back unchanged through plain accessors.
 */
package cn.dradeno.like3phone.bean;

import java.io.Serializable;

public class UserSession implements Serializable {
    private String username;
    /**
     * Defaults to false and is accessed through isRemembered and setRemembered.
     */
    private boolean remember;
    private String token;

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String str) {
        this.username = str;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String str) {
        this.token = str;
    }

    public boolean isRemembered() {
        return this.remember;
    }

    public void setRemembered(boolean z) {
        this.remember = z;
    }
}
