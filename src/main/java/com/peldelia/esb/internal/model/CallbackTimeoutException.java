package com.peldelia.esb.internal.model;

/**
 * A call on the bus got no answer in time.
 */
public class CallbackTimeoutException extends CallbackException {

    private static final long serialVersionUID = 1L;

    /**
     * Callers catching CallbackException also catch this timeout case.
     */
    public CallbackTimeoutException(String message) {
        super(message);
    }
}
