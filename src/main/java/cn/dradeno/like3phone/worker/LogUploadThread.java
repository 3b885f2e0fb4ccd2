/*
 * Runs a single daemon thread that, while ApiConfig holds a token and a client, walks each folder
 * under FileLogger.logDir/sending and uploads its finished files one at a time. init must run
 * before getInstance returns anything, and start must run before any upload happens. The Context
 * is used only to find the cache directory where gzipped copies are staged. For each file, upload
 * compresses it, asks the API host for an entry, posts the gzip to the returned link and deletes
 * the original once the post succeeds; a false result ends the pass.
 */
package cn.dradeno.like3phone.worker;

import android.content.Context;

import cn.dradeno.like3phone.bean.upload.UploadEntry;
import cn.dradeno.like3phone.bean.upload.UploadEntryData;
import cn.dradeno.like3phone.helper.CompressUtil;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.request.ApiConfig;
import cn.dradeno.request.ApiRequest;
import cn.dradeno.request.ApiResult;
import cn.dradeno.request.RequestExecutor;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the finished log files that FileLogger leaves under Logs/sending to the cloud API host
 * that login set: each file is gzipped, an upload entry (link and token) is asked for by file
 * name, the file is posted to the link, and on success it is removed. Files still being written
 * start with a dot and are left alone.
 */
public class LogUploadThread implements Runnable {

    /**
     * Pause between passes, so a file that failed waits at least this long before it is tried
     * again.
     */
    private static final long INTERVAL_MS = 30000L;

    /**
     * Stays null until init runs, so getInstance called earlier returns null.
     */
    private static LogUploadThread instance;

    private final File cacheDir;
    private final Gson gson = new Gson();
    private Thread thread;

    private LogUploadThread(Context context) {
        this.cacheDir = context.getCacheDir();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new LogUploadThread(context.getApplicationContext());
        }
    }

    public static LogUploadThread getInstance() {
        return instance;
    }

    /**
     * Starts the upload loop unless it already runs.
     */
    public synchronized void start() {
        // A second start while the loop is alive does nothing; once the thread has ended on an
        // interrupt, start creates a new one.
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(this, "LogUploadThread");
        // Daemon, so the endless loop does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (true) {
            // Without a token or a client the pass is skipped but the loop keeps sleeping and
            // checking, so uploads begin by themselves once both are set. The first check happens
            // as soon as the thread starts, before any sleep.
            if (ApiConfig.getInstance().hasToken() && ApiConfig.getInstance().getClient() != null) {
                uploadFinishedLogs();
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop.
                return;
            }
        }
    }

    private void uploadFinishedLogs() {
        File[] folders = new File(FileLogger.logDir, "sending").listFiles();
        // listFiles returns null when the sending folder does not exist yet or cannot be read.
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Dot-named files and subfolders are skipped. One failed upload returns from the
                // whole pass, so the later files wait for the next one.
                if (file.isFile() && !file.getName().startsWith(".") && !upload(file)) {
                    return;
                }
            }
        }
    }

    private boolean upload(File file) {
        // The file is staged under the same name plus .gz, and that gzip name is what the entry
        // request sends.
        File gz = new File(cacheDir, file.getName() + ".gz");
        try {
            CompressUtil.gzipFile(file, gz);
            ApiRequest request = new ApiRequest.ApiBuilder()
                    .put(ApiConfig.getInstance().getHost(), "/log/upload_entry")
                    .put("name", gz.getName())
                    .build();
            ApiResult result = new RequestExecutor().execute2(request);
            UploadEntry entry = result == null ? null : result.parseOrNull(gson, UploadEntry.class);
            UploadEntryData data = entry == null ? null : entry.getData();
            // A null result, a reply that does not parse, or a reply without a link all count as
            // failure and leave the original in place.
            if (data == null || data.getLink() == null) {
                return false;
            }
            OkHttpClient client = ApiConfig.getInstance().getClient();
            Request post = new Request.Builder()
                    .url(data.getLink())
                    .header("X-Upload-Token", data.getToken() == null ? "" : data.getToken())
                    .post(RequestBody.create(MediaType.parse("application/gzip"), gz))
                    .build();
            try (Response response = client.newCall(post).execute()) {
                if (!response.isSuccessful()) {
                    return false;
                }
            }
            // The original is deleted only after the server accepts the post. If the delete fails,
            // false ends the pass and the file is sent again later.
            return file.delete();
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            // Runs on every return path, so no staged gzip stays in the cache.
            gz.delete();
        }
    }
}
