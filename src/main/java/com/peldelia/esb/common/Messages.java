/*
 * Looks up a message pattern by key in a bundle loaded once with the class, then fills its
 * numbered placeholders from the arguments.
 */
package com.peldelia.esb.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the bus's messages from the bundle com/peldelia/esb/common/messages.properties.
 */
public class Messages {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peldelia.esb.common.messages");

    public static String format(String key, Object[] arguments) {
        // A key absent from the bundle makes getString throw MissingResourceException; a pattern's
        // {0} takes arguments[0].
        return MessageFormat.format(bundle.getString(key), arguments);
    }
}
