/*
 * Carries a document's metadata and raw bytes. PrintDocumentTemplate serializes every field,
 * including pageCount and data, which have no accessors here and are set only through that
 * template or other code in the same package.
 */
package cn.dradeno.like3phone.bean;

public class PrintDocument {
    int pageCount;
    String path;
    String mimeType;
    String title;
    /**
     * Subject starts as an empty string while the other strings start null; it has a setter but no
     * getter.
     */
    String subject = "";
    String author;
    String checksum;
    String description;
    /**
     * Raw content bytes, packed as the last element of the serialized array.
     */
    byte[] data;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setSubject(String str) {
        this.subject = str;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String str) {
        this.author = str;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String str) {
        this.mimeType = str;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public void setChecksum(String str) {
        this.checksum = str;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String str) {
        this.description = str;
    }
}
