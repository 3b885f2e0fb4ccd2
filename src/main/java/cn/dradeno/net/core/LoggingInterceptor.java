/*
 * OkHttp interceptor that writes one response summary per call into the Logger carried by a
 * RequestContext tag. The summary holds status, Content-Length, elapsed time, optional headers and
 * the body text. The context's LogOptions decide whether headers and body are written. Without
 * such a tag the logger stays null and every log call does nothing. The body is read from a
 * buffered copy, so the Response returned is still fully readable by later code.
 */
package cn.dradeno.net.core;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import cn.dradeno.request.RequestContext;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.Buffer;
import okio.BufferedSource;

/**
 * 网络请求日志拦截器，专门用于打印响应信息
 */
public class LoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger logger = null;
        boolean logBody = true;
        boolean logHeads = false;
        if (request.tag() != null && (request.tag() instanceof RequestContext)) {
            RequestContext context = (RequestContext) request.tag();
            logger = context.getLogger();
            logBody = context.getOptions().logResponseBody();
            logHeads = context.getOptions().logResponseHeaders();
        }
        long startNs = System.nanoTime();
        Response response = chain.proceed(request);
        // The time covers everything after this interceptor in the chain, that is, the whole
        // proceed call; 1234 ms is printed as "Cost: 1.234s".
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        ResponseBody responseBody = response.body();
        long contentLength = responseBody.contentLength();
        String bodySize = contentLength != -1 ? describeLength(contentLength) : "unknown-length";
        String responseInfo = "Response: " + response.code() + ' ' + response.message() + " Content-Length: " + bodySize;
        log(logger, responseInfo, "\n");
        log(logger, String.format(Locale.CHINA, "Cost: %.3fs\n", tookMs / 1000.0));

        Headers headers = response.headers();
        if (logHeads) {
            int size = headers.size();
            String header = "";
            // Wraps one indented "name: value" line per header in "Headers: {" and "}". With no
            // headers the string stays empty and only a newline is logged.
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    header += "Headers: {\n";
                }
                header += "    " + headers.name(i) + ": " + headers.value(i) + "\n";
                if (i == size - 1) {
                    header += "}";
                }
            }
            log(logger, header, "\n");
        }

        if (!logBody) {
            log(logger, "Result: body omitted\n");
        } else if (!HttpHeaders.hasBody(response)) {
            log(logger, "Result: empty body\n");
        } else if (isEncoded(headers)) {
            log(logger, "Result: encoded body omitted\n");
        } else {
            BufferedSource source = responseBody.source();
            // request(Long.MAX_VALUE) pulls the entire body into the source's buffer, and
            // readString runs on a clone. The bytes therefore stay in the buffer for whoever reads
            // the response body next.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    // The charset comes from the Content-Type, or UTF-8 when none is named. An
                    // unsupported charset ends logging, but the response is still returned
                    // unchanged.
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    log(logger, "Result: malformed response body charset\n");
                    return response;
                }
            }
            if (!isTextBody(buffer)) {
                log(logger, "Result: binary " + describeLength(buffer.size()) + " body omitted\n");
            } else {
                log(logger, "DataLen: " + describeLength(buffer.size()), "\n");
                // A contentLength of -1 (unknown) still prints the text; only a declared 0
                // suppresses it.
                if (contentLength != 0) {
                    log(logger, "Result: " + buffer.clone().readString(charset) + "\n");
                }
            }
        }

        return response;
    }

    /**
     * Decodes at most 16 code points from the first 64 bytes. Any ISO control character that is
     * not whitespace marks the body as binary. A UTF-8 sequence cut off at byte 64 raises
     * EOFException, which is also reported as binary.
     */
    private static boolean isTextBody(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    private static String describeLength(long length) {
        return length + "-byte" + " (" + formatSize(length, true) + ")";
    }

    /**
     * With si the unit is 1000, and exp is floor(log bytes / log 1000), which picks the prefix.
     * For 1536, exp is 1, the prefix is "k" and the result is "1.5kB", so describeLength(1536) is
     * "1536-byte (1.5kB)". Values under 1000 print as, say, "999B".
     */
    private static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + "B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.CHINA, "%.1f%sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Concatenates all parts into a single append call and does nothing when there is no logger.
     */
    private void log(Logger logger, String... lines) {
        if (logger != null) {
            String newDataLine = "";
            for (String line : lines) {
                newDataLine += line;
            }
            logger.append(newDataLine);
        }
    }
}
