/*
 * A pending HTTP endpoint call, known by its continuation id, that the timeout manager can expire.
 * On timeout it pops the callback waiting on the endpoint session for that id and hands it a
 * CallbackTimeoutException naming the timeout and id.
 */
package com.peldelia.esb.internal.http.model;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.internal.model.CallbackTimeoutException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.runtime.context.ContextManager;
import com.peldelia.esb.model.AbstractTimeoutResource;

/**
 * An HTTP endpoint's call waiting for its answer; on timeout its callback is told so.
 */
public class HttpEndpointContextItem extends AbstractTimeoutResource {

    private static final ILogger logger = LoggerFactory.getInstance().getLogger(HttpEndpointContextItem.class);

    public HttpEndpointContextItem(String cid) {
        super(cid);
    }

    public void handleTimeout() {
        // The reply path pops from the same session, so whichever of reply and timeout comes first
        // takes the callback, and the other finds null and does nothing.
        ICallback callback = ContextManager.getInstance().getEndpointSession(continuationId).pop();
        if (callback != null) {
            try {
                // Failures from the callback are logged here and go no further, so handleTimeout
                // itself does not throw.
                callback.handleReplyThrowable(new CallbackTimeoutException(
                        "The http endpoint got no answer in " + getTimeout() + " ms, cid [" + continuationId + "]."));
            } catch (Exception e) {
                logger.error("handle callback timeout error", e);
            }
        }
    }
}
