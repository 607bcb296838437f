package com.peldelia.esb.internal.http.endpoint.client;

import java.io.IOException;
import java.net.URI;

/**
 * Opens connections to the URIs it supports.
 */
public interface IHttpMessageSender {

    /**
     * Callers try senders in order and use the first that returns true.
     */
    boolean supports(URI uri);

    IHttpConnection createConnection(URI uri) throws IOException;
}
