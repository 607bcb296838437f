/*
 * Forwards a reply or failure to the callback waiting on the transport session of one continuation
 * id. Each call pops that callback, so it is handed on at most once.
 */
package com.peldelia.esb.internal.http.model;

import com.peldelia.esb.internal.model.CallbackException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.runtime.context.ContextManager;

/**
 * Passes an answer on to the callback waiting on the transport session of its continuation id.
 */
public class HttpTransportCallback implements ICallback {

    private final String continuationId;

    public HttpTransportCallback(String continuationId) {
        this.continuationId = continuationId;
    }

    public void handleReply(Object reply) throws CallbackException {
        waiting().handleReply(reply);
    }

    public void handleReplyThrowable(Throwable t) throws CallbackException {
        waiting().handleReplyThrowable(t);
    }

    private ICallback waiting() throws CallbackException {
        // Popping removes the callback, and the session once it is empty, so a second reply for
        // the same id finds nothing unless another callback was pushed.
        ICallback callback = ContextManager.getInstance().getTransportSession(continuationId).pop();
        if (callback == null) {
            // A missing callback is reported to the caller instead of silently dropping the
            // answer.
            throw new CallbackException("No transport callback waits for cid [" + continuationId + "].");
        }
        return callback;
    }
}
