/*
 * Holds a job's page count, title, message and a version that defaults to 1; JobInfoTemplate reads
 * and writes the package-private fields directly.
 */
package cn.dradeno.like3phone.bean;

public class JobInfo {
    int pageCount;
    String title;
    String message;
    int version = 1;

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }
}
