/*
 * Wraps a ResponseBody so every read from its source reports progress to a ProgressListener, while
 * type and length pass straight through. source() builds the wrapped, buffered source once and
 * returns the same one afterwards, so the body can be consumed only once. Each callback carries
 * the running byte total, the declared length (possibly -1) and whether the end was reached. For
 * example, reads of 8192, 8192 and then -1 on a 16384-byte body report (8192, 16384, false),
 * (16384, 16384, false) and (16384, 16384, true).
 */
package cn.dradeno.net.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 不能重复读取，需要缓存
 */
class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.listener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrap(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrap(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // The end-of-stream result -1 adds nothing to the total, so the final callback
                // repeats the full count with done set. The listener runs on whichever thread
                // reads the body.
                long bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalRead += bytesRead != -1 ? bytesRead : 0;
                if (listener != null) {
                    listener.onProgress(totalRead, responseBody.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }
}
