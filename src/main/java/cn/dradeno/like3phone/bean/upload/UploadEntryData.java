package cn.dradeno.like3phone.bean.upload;

/**
 * Link and token for an upload, exposed through getters only.
 */
public class UploadEntryData {

    private String link;
    private String token;

    public String getLink() {
        return link;
    }

    public String getToken() {
        return token;
    }
}
