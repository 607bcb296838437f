/*
 * Null-safe string emptiness checks, a membership test over a string array and the bus's default
 * encoding name.
 */
package com.peldelia.esb.common.util;

/**
 * Small string helpers shared by the bus.
 */
public class Util {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean contains(String[] values, String value) {
        for (String current : values) {
            // A null entry matches only a null value, so contains(new String[] {null}, null) is
            // true; a null array makes the loop throw NullPointerException.
            if (current == null ? value == null : current.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static String getDefaultEncoding() {
        return "UTF-8";
    }
}
