package com.peldelia.esb.common.log;

/**
 * Logger used across the bus; a Throwable given as the message is logged with its stack trace.
 */
public interface ILogger {

    boolean isDebugEnabled();

    void debug(Object message);

    void info(Object message);

    void warn(Object message);

    /**
     * Use this overload when the message text and the exception are different objects.
     */
    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);
}
