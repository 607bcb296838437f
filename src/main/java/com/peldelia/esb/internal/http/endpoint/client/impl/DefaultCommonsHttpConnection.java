/*
 * Posts a string body as text/xml through a shared commons-httpclient client and returns the
 * answer as a string. The reply stream is unpacked when the Content-Encoding header mentions gzip,
 * decoded in the reply encoding, and a status other than 200 becomes an IOException carrying the
 * decoded body. The connection goes back to the client's manager after every send, whether it
 * succeeds or fails.
 */
package com.peldelia.esb.internal.http.endpoint.client.impl;

import com.peldelia.esb.internal.http.endpoint.client.IHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * A POST made with commons-httpclient; a gzip-encoded answer is unpacked.
 */
public class DefaultCommonsHttpConnection implements IHttpConnection {

    private final HttpClient httpClient;

    private final PostMethod postMethod;

    /**
     * The connection manager is the client's own; the method releases its connection back to it.
     */
    public DefaultCommonsHttpConnection(HttpClient httpClient, PostMethod postMethod,
            HttpConnectionManager connectionManager) {
        this.httpClient = httpClient;
        this.postMethod = postMethod;
    }

    public PostMethod getPostMethod() {
        return postMethod;
    }

    public String send(String request, String requestEncoding, String replyEncoding) throws IOException {
        try {
            // The request encoding is both the charset the string is encoded in and the charset
            // named in the Content-Type header.
            postMethod.setRequestEntity(new StringRequestEntity(request, "text/xml", requestEncoding));
            // Executes the POST and blocks until the status line arrives.
            int status = httpClient.executeMethod(postMethod);
            InputStream body = postMethod.getResponseBodyAsStream();
            Header encoding = postMethod.getResponseHeader("Content-Encoding");
            // The header is read as a substring match, so "x-gzip" also triggers unpacking; with
            // no body or no such header the stream is read as sent.
            if (body != null && encoding != null && encoding.getValue().contains("gzip")) {
                body = new GZIPInputStream(body);
            }
            // A missing body reads as an empty string, so an error with no body still yields a
            // message.
            String reply = body == null ? "" : new String(body.readAllBytes(), replyEncoding);
            // The status is checked only after the body is read, so the exception text carries
            // what the backend said, for example "...status 500: <fault/>".
            if (status != HttpStatus.SC_OK) {
                throw new IOException("The backend answered with HTTP status " + status + ": " + reply);
            }
            return reply;
        } finally {
            // Releasing in finally hands the connection back to the manager even when reading or
            // the status check throws; the body must be fully read before this point.
            postMethod.releaseConnection();
        }
    }
}
