/*
 * Runs a BaseRequest by resolving its host to IP addresses and sending the request to each address
 * in turn, with the original name in the Host header. A local lookup comes first, and if it yields
 * no successful result, a remote lookup is done and its addresses are tried. Every step is written
 * to one Logger. The logger is then flushed and, depending on the request's retry count and the
 * outcome, reset before its buffer and the result are passed to the listener. The client field is
 * replaced on each execute2 call so that tryHosts sends with the client configured for the current
 * request.
 */
package cn.dradeno.request;

import android.text.TextUtils;

import cn.dradeno.net.core.BaseRequest;
import cn.dradeno.net.core.BaseResponse;
import cn.dradeno.net.core.DnsResolver;
import cn.dradeno.net.core.HostInterceptor;
import cn.dradeno.net.core.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RequestExecutor {
    /**
     * Set by execute2 on every call and read by tryHosts.
     */
    private OkHttpClient client;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * Returns null when configure has not run or when neither lookup yields any address; otherwise
     * it returns the last result from tryHosts, which may be an error result.
     */
    public <T extends BaseResponse> T execute2(BaseRequest<T> request) {
        ApiConfig config = ApiConfig.getInstance();
        DnsResolver resolver = config.getDns();
        client = config.getClient();
        if (client == null) {
            return null;
        }
        client = configureClient(client, request);

        T rst = null;
        List<String> lookupIps = null;

        ApiConfig.RequestListener listener = config.getListener();
        Logger logger = null;
        if (listener != null) {
            logger = listener.createLogger(request);
        }
        if (logger == null) {
            logger = new Logger();
        }
        // With debug on, the logger buffers its text, and that buffer is what onLog receives
        // later.
        if (ApiConfig.getInstance().isDebug()) {
            logger.enableBuffer();
        }
        logger.appendNewline();
        logger.appendDivider();

        logger.append("Id: ").append(request.getRequestId()).appendNewline();
        logger.append("Time: ").append(timeFormat.format(new Date())).appendNewline();
        logger.append("Api: ").append(request.getUrlWithParams()).appendNewline();
        logger.append("Version: ").append(config.getVersion()).append(" ");
        logger.append("CommitHash: ").append(config.getCommitHash()).appendNewline();

        RequestContext context = new RequestContext();
        context.setLogger(logger);
        context.setOptions(request.getLogOptions());
        if (request.getTag() != null) {
            context.setTag(request.getTag());
        }

        // The original hostname is used both for the lookups and for the Host header on each
        // per-address request.
        String host = request.toRequest().url().host();

        try {
            // true selects the local lookup and false the remote one. A throwing lookup is logged
            // and handled like an empty result.
            lookupIps = resolver.lookup(host, true);
        } catch (Exception e) {
            logger.append("Dns: request from local dns failed").appendNewline();
            logger.append("Error: "+e.toString()+"\n");
            logger.appendThrowable(e);
            logger.appendNewline();
        }

        if (lookupIps != null && !lookupIps.isEmpty()) {
            logger.append("Dns: lookup local dns got: ").append(TextUtils.join(",", lookupIps)).appendNewline();
            rst = tryHosts(logger, request, lookupIps, host, context, true);
        } else {
            logger.append("Dns: request from local dns got null or empty result").appendNewline();
        }
        // Fall back to the remote resolver when no local address gave a successful response
        if (!BaseResponse.isSuccessful(rst)) {
            // Cleared so that a failed remote lookup does not leave the local address list in
            // place and retry it.
            lookupIps = null;
            try {
                lookupIps = resolver.lookup(host, false);
            } catch (Exception e) {
                logger.append("Dns: request from remote dns failed").appendNewline();
                logger.append("Error: "+e.toString()+"\n");
                logger.appendThrowable(e);
                logger.appendNewline();
            }
            if (lookupIps != null && !lookupIps.isEmpty()) {
                logger.append("Dns: lookup remote dns got: ").append(TextUtils.join(",", lookupIps)).appendNewline();
                rst = tryHosts(logger, request, lookupIps, host, context, false);
            } else {
                logger.append("Dns: request from remote dns got null or empty result").appendNewline();
            }
        }

        logger.appendDivider();
        logger.flush();

        // Passes true as failure when the result is null or unsuccessful; when shouldRetry is
        // false, the logger is reset before the listener reads its buffer.
        if (!shouldRetry(request, !BaseResponse.isSuccessful(rst))) {
            logger.reset();
        }

        if (listener != null) {
            listener.onLog(logger.getBuffer());
            listener.onFinish(request, rst, logger);
        }

        return rst;
    }

    /**
     * Tries addresses in list order and stops at the first one whose call and parse both complete,
     * whatever the HTTP status. An exception is logged and turned into an error result, and the
     * loop moves on, so if every address fails, the last address's error result is returned.
     */
    private <T extends BaseResponse> T tryHosts(Logger logger, BaseRequest<T> request, List<String> hosts, String originHost, RequestContext context, boolean local) {
        T rst = null;
        for (String host: hosts) {
            logger.append("----------").appendNewline();
            Request req = buildRequest(request, host, originHost, context);
            if (local) {
                logger.append("LocalDns: ").append(host).appendNewline();
            } else {
                logger.append("RemoteDns: ").append(host).appendNewline();
            }
            try {
                Response rsp = client.newCall(req).execute();
                rst = request.parseResponse(rsp, logger);
                break;
            } catch (Exception e) {
                logger.append("Error: "+e.toString()+"\n");
                logger.appendThrowable(e);
                logger.appendNewline();
                rst = request.toErrorResponse(e);
            }
        }
        return rst;
    }

    /**
     * A progress listener adds a HostInterceptor as a network interceptor on a derived client. If
     * any of the three timeouts differs from 15, all three are applied in seconds; for example,
     * 15/60/15 produces a client with exactly those values. When all three are 15, the shared
     * client's own timeouts stay, which are 30 seconds when configure built it.
     */
    private OkHttpClient configureClient(OkHttpClient client, BaseRequest request) {
        OkHttpClient rst = client;
        if (request.getListener() != null) {
            rst = client.newBuilder()
                    .addNetworkInterceptor(new HostInterceptor(request.getListener()))
                    .build();
        }
        if (request.getConnectTimeout() != 15L || request.getReadTimeout() != 15L || request.getWriteTimeout() != 15L) {
            rst = rst.newBuilder()
                    .connectTimeout(request.getConnectTimeout(), TimeUnit.SECONDS)
                    .readTimeout(request.getReadTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(request.getWriteTimeout(), TimeUnit.SECONDS)
                    .build();
        }
        return rst;
    }

    /**
     * Only the URL host is swapped for the IP, so scheme, port, path and query are unchanged; the
     * Host header restores the name, and the context becomes the request tag.
     */
    private Request buildRequest(BaseRequest request, String lookupIp, String origin, RequestContext context) {
        HttpUrl ipUrl = request.toRequest().url().newBuilder().host(lookupIp).build();
        return request.toRequest().newBuilder().tag(context).addHeader("Host", origin).url(ipUrl).build();
    }

    /**
     * Retry count 2 always gives true; count 1 gives true only on failure. For example, count 1
     * with a successful result gives false.
     */
    private boolean shouldRetry(BaseRequest request, boolean failure) {
        return (request.getRetryCount() == 2) || (request.getRetryCount() == 1 && failure);
    }

}
