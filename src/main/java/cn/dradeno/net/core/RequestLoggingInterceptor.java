/*
 * OkHttp interceptor that, before passing the request on, logs into the Logger of a RequestContext
 * tag. It records the method and protocol, body type and length, the connected socket address and
 * TLS cipher suite, and optionally the headers. Without that tag nothing is written, and the
 * request is always forwarded unchanged.
 */
package cn.dradeno.net.core;

import java.io.IOException;

import cn.dradeno.request.RequestContext;
import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求日志拦截器，专门用于打印请求到连接阶段
 */
public class RequestLoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger logger = null;
        boolean logHeads = false;
        if (request.tag() != null && (request.tag() instanceof RequestContext)) {
            RequestContext context = (RequestContext) request.tag();
            logger = context.getLogger();
            logHeads = context.getOptions().logRequestHeaders();
        }

        RequestBody requestBody = request.body();
        boolean hasBody = requestBody != null;
        // chain.connection() is null when OkHttp runs this as an application interceptor. In that
        // case the protocol defaults to HTTP/1.1 and the address line is skipped.
        Connection connection = chain.connection();
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        String requestStartMessage =
                "Method: " + request.method() + "(" + protocol + ")";
        // Type and length come from the body itself, giving for example "Method: POST(http/1.1)
        // Content-Type: application/x-www-form-urlencoded Content-Length: 42". An unknown length
        // of -1 is left out.
        if (hasBody) {
            // 请求体的类型和长度直接从请求体读取
            if (requestBody.contentType() != null) {
                requestStartMessage += " Content-Type: " + requestBody.contentType();
            }
            if (requestBody.contentLength() != -1) {
                requestStartMessage += " Content-Length: " + requestBody.contentLength();
            }
        }
        log(logger, requestStartMessage, "\n");

        // 连接的套接字地址
        if (connection != null) {
            String hostAddress = "HostAddress: " + connection.route().socketAddress();
            // 握手信息，如果是HTTPS请求，这里有加密套件
            if (connection.handshake() != null) {
                hostAddress += " CipherSuite: " + connection.handshake().cipherSuite();
            }
            log(logger, hostAddress, "\n");
        }

        if (logHeads) {
            Headers headers = request.headers();
            int size = headers.size();
            String header = "";
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    header += "Headers: {\n";
                }
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    header += "    " + name + ": " + headers.value(i) + "\n";
                }
                if (i == size - 1) {
                    header += "}";
                }
            }
            if (!"".equals(header)) {
                log(logger, header, "\n");
            }
        }

        // All lines are written before proceed, so a failure later in the chain still leaves them
        // in the log.
        return chain.proceed(request);
    }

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
