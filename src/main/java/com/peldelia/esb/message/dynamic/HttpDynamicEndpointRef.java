package com.peldelia.esb.message.dynamic;

/**
 * An address a message names for itself, in place of its endpoint's configured one.
 */
public class HttpDynamicEndpointRef {

    private final String ip;

    /**
     * The port is kept as a String, as given, with no parsing or range check.
     */
    private final String port;

    private final String uriPattern;

    public HttpDynamicEndpointRef(String ip, String port, String uriPattern) {
        this.ip = ip;
        this.port = port;
        this.uriPattern = uriPattern;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUriPattern() {
        return uriPattern;
    }
}
