/*
 * Holds a username and password pair; both start as empty strings rather than null, so the getters
 * return "" until set.
 */
package cn.dradeno.like3phone.bean;

public class Credentials {
    private String password = "";
    private String username = "";

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String str) {
        this.username = str;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String str) {
        this.password = str;
    }
}
