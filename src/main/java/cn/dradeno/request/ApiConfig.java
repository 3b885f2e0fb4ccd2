/*
 * Holds process-wide network settings in one lazily created instance. These are the shared
 * OkHttpClient, the DNS resolver, the request listener, credentials that builders copy into
 * requests, and build identifiers that are written to each request log. configure must run before
 * any request executes, because the client stays null until then and the executor returns null
 * without one. A later configure call rebuilds from the current client, so it keeps that client's
 * timeouts and interceptors and replaces only the TLS settings and the resolver.
 */
package cn.dradeno.request;

import cn.dradeno.net.core.BaseRequest;
import cn.dradeno.net.core.BaseResponse;
import cn.dradeno.net.core.DnsResolver;
import cn.dradeno.net.core.Endpoint;
import cn.dradeno.net.core.Logger;
import cn.dradeno.net.core.LoggingInterceptor;
import cn.dradeno.net.core.RequestLoggingInterceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class ApiConfig {

    /**
     * Callbacks for each executed request: createLogger before any network work, then onLog with
     * the logger buffer and onFinish with the result, which can be null, after all DNS attempts.
     */
    public interface RequestListener {
        Logger createLogger(BaseRequest request);
        void onLog(String log);
        void onFinish(BaseRequest request, BaseResponse response, Logger logger);
    }

    private static ApiConfig instance = null;

    /**
     * Default endpoint that getHost returns while no custom host is set.
     */
    private static final Endpoint apiHost = new Endpoint("https", "api.backend.example", "443");

    private static final Endpoint syncHost = new Endpoint("https", "sync.backend.example", "443");
    private static final Endpoint filesHost = new Endpoint("https", "files.backend.example", "443");
    private static final Endpoint downloadHost = new Endpoint("https", "dl.backend.example", "443");
    private static final Endpoint payHost = new Endpoint("https", "pay.backend.example", "443");
    private static final Endpoint mqHost = new Endpoint("tcp", "mq.backend.example", "1883");
    private static final Endpoint cardHost = new Endpoint("tcp", "cardop.backend.example", "8980");

    private OkHttpClient client;
    private RequestListener listener;
    private Endpoint customHost;
    private DnsResolver dns;
    private Map<String, String> defaultHeaders = new HashMap<>();

    private String clientId;
    private String token;
    private String version;
    private String commitHash;
    private String deviceVersion;

    private boolean debug = false;

    private ApiConfig() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    /**
     * The first call builds a client with 30-second connect, read and write timeouts, an
     * application interceptor and a network interceptor for logging. Later calls start from the
     * existing client, so those settings carry over. The hostname verifier and socket factory are
     * replaced on every call, and the resolver is stored for the executor's lookups.
     */
    public void configure(SSLSocketFactory sslFactory, X509TrustManager tm, HostnameVerifier verifier, DnsResolver resolver) {
        OkHttpClient.Builder builder;
        if (client != null) {
            builder = client.newBuilder();
        } else {
            builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new LoggingInterceptor())
                    .addNetworkInterceptor(new RequestLoggingInterceptor());
        }
        builder.hostnameVerifier(verifier);
        // The socket factory is paired with the supplied trust manager.
        builder.sslSocketFactory(sslFactory, tm);
        client = builder.build();
        dns = resolver;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public DnsResolver getDns() {
        return dns;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * False for both null and empty, which is the same test ApiBuilder applies before adding the
     * token parameter.
     */
    public boolean hasToken() {
        return !(token == null || token.isEmpty());
    }

    /**
     * A custom endpoint overrides apiHost, and passing null to setHost makes this return the
     * default again.
     */
    public Endpoint getHost() {
        return customHost == null ? apiHost : customHost;
    }

    public void setHost(Endpoint endpoint) {
        customHost = endpoint;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCommitHash() {
        return commitHash;
    }

    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public RequestListener getListener() {
        return listener;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }
}
