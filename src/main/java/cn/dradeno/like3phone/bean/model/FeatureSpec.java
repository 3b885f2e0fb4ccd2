package cn.dradeno.like3phone.bean.model;

import com.google.gson.annotations.Expose;

/**
 * A licensed feature of the site profile, e.g. id LK3_FT_REFUND.
 */
public class FeatureSpec {
    /**
     * When Gson is built to require Expose, only this annotated field is read.
     */
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
