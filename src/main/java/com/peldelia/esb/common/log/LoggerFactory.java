/*
 * Wraps a java.util.logging Logger, named by the class's full name, in an ILogger: debug maps to
 * FINE, info to INFO, warn to WARNING and error to SEVERE. One shared factory builds a new wrapper
 * on each getLogger call, while Logger.getLogger hands back the same underlying logger for the
 * same name. Every level method funnels into one private log step.
 */
package com.peldelia.esb.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers backed by java.util.logging.
 */
public class LoggerFactory {

    private static final LoggerFactory instance = new LoggerFactory();

    public static LoggerFactory getInstance() {
        return instance;
    }

    public ILogger getLogger(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new ILogger() {

            public boolean isDebugEnabled() {
                // Debug is on when FINE messages would pass the logger's level, so callers can
                // skip building costly debug text.
                return logger.isLoggable(Level.FINE);
            }

            public void debug(Object message) {
                log(Level.FINE, message, null);
            }

            public void info(Object message) {
                log(Level.INFO, message, null);
            }

            public void warn(Object message) {
                log(Level.WARNING, message, null);
            }

            public void warn(Object message, Throwable t) {
                log(Level.WARNING, message, t);
            }

            public void error(Object message) {
                log(Level.SEVERE, message, null);
            }

            public void error(Object message, Throwable t) {
                log(Level.SEVERE, message, t);
            }

            private void log(Level level, Object message, Throwable t) {
                // With no throwable given but a Throwable as the message, the message is logged as
                // the thrown object too, so its stack trace shows; the text is then its toString.
                if (t == null && message instanceof Throwable) {
                    t = (Throwable) message;
                }
                // String.valueOf turns a null message into the text "null" instead of failing.
                logger.log(level, String.valueOf(message), t);
            }
        };
    }
}
