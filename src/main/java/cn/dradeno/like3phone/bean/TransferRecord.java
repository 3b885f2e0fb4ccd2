/*
 * Serializable record of a file transfer (name, size, path, progress and timestamp); copy and
 * clone build a new instance holding every field.
 */
package cn.dradeno.like3phone.bean;

import java.io.Serializable;

public class TransferRecord implements Serializable {
    private String fileName;
    private int fileSize;
    private int progress;
    private String filePath;
    private long timestamp;

    /**
     * Delegates to copy instead of Object.clone, so Cloneable is not needed; both methods stay
     * protected.
     */
    @Override
    protected Object clone() {
        return copy();
    }

    public void setFileName(String str) {
        this.fileName = str;
    }

    public void setFileSize(int i) {
        this.fileSize = i;
    }

    public void setFilePath(String str) {
        this.filePath = str;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int i) {
        this.progress = i;
    }

    public void setTimestamp(long j) {
        this.timestamp = j;
    }

    /**
     * Copies all five fields through the setters; a new field must be added here, or copies will
     * leave it at its default.
     */
    protected TransferRecord copy() {
        TransferRecord transferRecord = new TransferRecord();
        transferRecord.setFileName(this.fileName);
        transferRecord.setFileSize(this.fileSize);
        transferRecord.setProgress(this.progress);
        transferRecord.setFilePath(this.filePath);
        transferRecord.setTimestamp(this.timestamp);
        return transferRecord;
    }
}
