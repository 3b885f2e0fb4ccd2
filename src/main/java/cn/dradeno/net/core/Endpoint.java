package cn.dradeno.net.core;

/**
 * A server address as its three URL parts; the port is kept as text.
 */
public class Endpoint {
    private final String scheme;
    private final String host;
    private final String port;

    /**
     * Values are kept as given; nothing here parses the port or checks any part.
     */
    public Endpoint(String scheme, String host, String port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
