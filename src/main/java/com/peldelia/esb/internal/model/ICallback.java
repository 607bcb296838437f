package com.peldelia.esb.internal.model;

/**
 * Receives the answer of a call made on the bus: the reply, or the failure.
 */
public interface ICallback {

    /**
     * Implementations may throw CallbackException when the reply cannot be passed on.
     */
    void handleReply(Object reply) throws CallbackException;

    void handleReplyThrowable(Throwable t) throws CallbackException;
}
