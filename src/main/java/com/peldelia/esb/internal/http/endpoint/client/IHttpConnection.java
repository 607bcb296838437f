package com.peldelia.esb.internal.http.endpoint.client;

import java.io.IOException;

/**
 * One request over HTTP.
 */
public interface IHttpConnection {

    /**
     * Posts the request and returns the answer; an answer other than 200 is a failure.
     */
    String send(String request, String requestEncoding, String replyEncoding) throws IOException;
}
