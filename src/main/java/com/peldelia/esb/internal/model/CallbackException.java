package com.peldelia.esb.internal.model;

/**
 * A call on the bus failed, or its answer could not be handed on.
 */
public class CallbackException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public CallbackException(String message) {
        super(message);
    }
}
