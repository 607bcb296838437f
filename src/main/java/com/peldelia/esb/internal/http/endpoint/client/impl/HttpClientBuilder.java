/*
 * Builds, once per class load, the HTTP client that all endpoints share, backed by a
 * multi-threaded connection manager. The constructor caps connections at 20 per host and 100 in
 * all before the instance is handed out, and the getters read the limits back from the manager's
 * live parameters.
 */
package com.peldelia.esb.internal.http.endpoint.client.impl;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * The one HTTP client the endpoints share, on a multi-threaded connection manager.
 */
public class HttpClientBuilder {

    private static final HttpClientBuilder instance = new HttpClientBuilder();

    /**
     * Made before the constructor body runs, so the client below is already bound to it when the
     * limits are set.
     */
    private final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

    private final HttpClient httpClient = new HttpClient(connectionManager);

    private HttpClientBuilder() {
        // With 20 per host and 100 in total, at most five hosts can each hold their full share of
        // connections at once.
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(20);
        connectionManager.getParams().setMaxTotalConnections(100);
    }

    public static HttpClientBuilder getInstence() {
        return instance;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public int getMaxConnPerHost() {
        // Reads the current parameter, so it reflects any later change made through the manager's
        // params.
        return connectionManager.getParams().getDefaultMaxConnectionsPerHost();
    }

    public int getMaxTotalConns() {
        return connectionManager.getParams().getMaxTotalConnections();
    }
}
