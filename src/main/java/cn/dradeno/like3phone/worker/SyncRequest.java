/*
 * Holds the inputs and output of one sync run, and SyncManager's pool reuses it. Its single
 * SyncTableRunnable is created with the request, so a recycled request reruns the same task object
 * against the fields set by setup.
 */
package cn.dradeno.like3phone.worker;

import android.content.Context;

import cn.dradeno.db.api.DbHelper;

import java.io.File;

public class SyncRequest {

    /**
     * Also serves as the lock for the thread and config accessors, and is shared by every request.
     */
    private static final SyncManager manager = SyncManager.getInstance();

    private Context context;
    private Runnable task = new SyncTableRunnable(this);
    private String deviceSerial;
    private byte[] result;
    private DbHelper config;
    private String requestId;

    /**
     * Fixed at construction. SyncTableRunnable creates and removes per-table work directories
     * under it.
     */
    private final File cacheDir;
    private Thread thread;

    public SyncRequest(Context context, File cacheDir) {
        this.context = context;
        this.cacheDir = cacheDir;
    }

    public void setup(DbHelper config, String requestId, String deviceSerial) {
        this.config = config;
        this.deviceSerial = deviceSerial;
        this.requestId = requestId;
        this.result = null;
    }

    public void reset() {

    }

    /**
     * 0 signals success and 1 failure to SyncManager's handler, which runs on the main thread.
     */
    public void postResult(int what) {
        manager.postResult(this, what);
    }

    public Runnable getTask() {
        return task;
    }

    /**
     * The task sets this to its worker thread when it starts and back to null in finish.
     */
    public void setThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public DbHelper getConfig() {
        synchronized (manager) {
            return config;
        }
    }

    public Context getContext() {
        return context;
    }

    String getDeviceSerial() {
        return deviceSerial;
    }

    byte[] getResult() {
        return result;
    }

    String getRequestId() {
        return requestId;
    }

    /**
     * Written on the worker thread before the result message is posted, and read by the handler
     * afterwards.
     */
    void setResult(byte[] result) {
        this.result = result;
    }
}
