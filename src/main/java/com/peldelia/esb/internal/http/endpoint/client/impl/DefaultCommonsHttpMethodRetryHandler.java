package com.peldelia.esb.internal.http.endpoint.client.impl;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;

/**
 * Retries a failed request up to the endpoint's retry times.
 */
public class DefaultCommonsHttpMethodRetryHandler extends DefaultHttpMethodRetryHandler {

    /**
     * With requestSentRetryEnabled true, a request may be retried even after it was fully sent.
     */
    public DefaultCommonsHttpMethodRetryHandler(int retryCount, boolean requestSentRetryEnabled) {
        super(retryCount, requestSentRetryEnabled);
    }
}
