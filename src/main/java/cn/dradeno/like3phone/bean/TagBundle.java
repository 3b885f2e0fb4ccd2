/*
 * Holds a title, a list of tags and a version starting at 1; tags has no accessor and is filled
 * through TagBundleTemplate.
 */
package cn.dradeno.like3phone.bean;

import java.util.List;

public final class TagBundle {
    String title;
    List<String> tags;
    int version = 1;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
