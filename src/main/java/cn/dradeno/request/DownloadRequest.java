/*
 * Streams a response body into a File chosen on the builder and returns a DownloadResult.
 * parseResponse writes the file and then logs the write time and a SHA-1 of the file. Errors
 * raised before any response arrives become a DownloadResult that carries the throwable. The log
 * options leave out request headers and the response body but keep response headers, so the file
 * content never enters the log.
 */
package cn.dradeno.request;

import cn.dradeno.net.core.BaseRequest;
import cn.dradeno.net.core.BaseResponse;
import cn.dradeno.net.core.Endpoint;
import cn.dradeno.net.core.FileHasher;
import cn.dradeno.net.core.LogOptions;
import cn.dradeno.net.core.Logger;
import cn.dradeno.net.core.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public final class DownloadRequest extends BaseRequest<DownloadResult> {
    /**
     * Taken from the builder; if it is null, saveTo writes nothing.
     */
    private final File file;

    private DownloadRequest(DownloadBuilder builder) {
        super(builder);
        this.file = builder.file;
    }

    @Override
    public DownloadResult toErrorResponse(Throwable t) {
        return failure(t);
    }

    @Override
    public DownloadResult parseResponse(Response rsp, Logger logger) {
        return download(rsp, logger);
    }

    @Override
    public LogOptions getLogOptions() {
        // A new anonymous instance on each call; any other LogOptions methods keep their base
        // behaviour.
        return new LogOptions() {
            @Override
            public boolean logRequestHeaders() {
                return false;
            }

            @Override
            public boolean logResponseBody() {
                return false;
            }

            @Override
            public boolean logResponseHeaders() {
                return true;
            }
        };
    }

    /**
     * Uses the same override-to-put pairing as ApiBuilder, but adds no credential parameters; the
     * package-private file field is read by the DownloadRequest constructor.
     */
    public static class DownloadBuilder extends Builder {
        File file;

        @Override
        public Builder setListener(ProgressListener listener) {
            return put(listener);
        }

        @Override
        public Builder urlFromParts(Endpoint endpoint, String url) {
            return put(endpoint, url);
        }

        @Override
        public Builder setUrl(String url) {
            return put(url);
        }

        @Override
        public Builder addFormParam(String key, double value) {
            return put(key, value);
        }

        @Override
        public Builder addFormParam(String key, int value) {
            return put(key, value);
        }

        @Override
        public Builder addFormParam(String key, String value) {
            return put(key, value);
        }

        public DownloadBuilder put(Endpoint endpoint, String url) {
            return (DownloadBuilder) super.urlFromParts(endpoint, url);
        }

        public DownloadBuilder put(String url) {
            return (DownloadBuilder) super.setUrl(url);
        }

        public DownloadBuilder put(String key, String value) {
            return (DownloadBuilder) super.addFormParam(key, value);
        }

        public DownloadBuilder put(String key, int value) {
            return (DownloadBuilder) super.addFormParam(key, value);
        }

        public DownloadBuilder put(String key, double value) {
            return (DownloadBuilder) super.addFormParam(key, value);
        }

        public DownloadBuilder put(ProgressListener listener) {
            return (DownloadBuilder) super.setListener(listener);
        }

        /**
         * Returns this for chaining; without this call the request holds a null file.
         */
        public DownloadBuilder setFile(File file) {
            this.file = file;
            return this;
        }

        public DownloadRequest build() {
            appendQuery();
            return new DownloadRequest(this);
        }
    }

    /**
     * Writes the body to file and logs timing and a SHA-1 of the file. A failed write is logged,
     * not thrown, and the returned result carries the error.
     */
    public DownloadResult download(Response rsp, Logger logger) {
        // Starts as a result that wraps the response and is replaced by a failure result only if
        // writing throws IOException.
        DownloadResult rst = new DownloadResult(rsp);
        long start = System.nanoTime();
        try {
            rst.saveTo(file);
        } catch (IOException e) {
            logger.append("DownloadError: " + e.toString() + "\n");
            logger.appendThrowable(e);
            rst = failure(e);
        }
        long end = System.nanoTime();
        // Nanoseconds are truncated to whole milliseconds before being divided by 1000; for
        // example, 1,234,567,890 ns becomes 1234 ms and is logged as 1.234s.
        double cost = (double) TimeUnit.NANOSECONDS.toMillis(end - start) / 1000;
        logger.append(String.format(Locale.CHINA, "DownloadCost: %.3fs\n", cost));
        // Runs on both the success path and the failure path, so after a failed write it hashes
        // whatever the file holds at that point.
        logger.append(String.format(Locale.CHINA, "SHA1: %s\n", FileHasher.sha1(file)));
        return rst;
    }

    /**
     * Used both for errors from the executor before parsing and for write errors in download.
     */
    public DownloadResult failure(Throwable t) {
        return new DownloadResult(t);
    }

}
