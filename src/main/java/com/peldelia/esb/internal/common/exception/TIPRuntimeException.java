package com.peldelia.esb.internal.common.exception;

/**
 * A failure known by its code; without a message, the code is the message.
 */
public class TIPRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TIPRuntimeException(String code) {
        this(code, code);
    }

    /**
     * Only the message is kept; the code is not stored and cannot be read back.
     */
    public TIPRuntimeException(String code, String message) {
        super(message);
    }
}
