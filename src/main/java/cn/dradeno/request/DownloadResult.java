/*
 * Wraps a response whose body is copied into a file with Okio instead of being read as text.
 */
package cn.dradeno.request;

import cn.dradeno.net.core.BaseResponse;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class DownloadResult extends BaseResponse {

    DownloadResult(Response response) {
        super(response);
    }

    DownloadResult(Throwable error) {
        super(error);
    }

    /**
     * Returns null so the base class never consumes the body as text.
     */
    @Override
    public String readBody() {
        return null;
    }

    /**
     * Does nothing when the response or the file is null. The sink is closed in finally, with
     * close errors swallowed, and the response is closed after a completed write.
     */
    void saveTo(File file) throws IOException {
        if (response == null || file == null) {
            return;
        }
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(response.body().source());
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException ignore) {
                }
            }
        }
        response.close();
    }

}
