/*
 * Set-only counterpart of JobInfo with the same four fields; setters fill it and
 * PrintRecordTemplate reads the package-private fields, including version, which starts at 1.
 */
package cn.dradeno.like3phone.bean;

public class PrintRecord {
    int pageCount;
    String title;
    String message;
    int version = 1;

    public void setPageCount(int i) {
        this.pageCount = i;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setMessage(String str) {
        this.message = str;
    }
}
