package com.peldelia.components.variable;

/**
 * Stand-in for the variables component: a variables file could not be read.
 */
public class VariableException extends Exception {

    private static final long serialVersionUID = 1L;

    public VariableException(String message, Throwable cause) {
        super(message, cause);
    }
}
