package com.peldelia.esb.common.util;

import java.io.UnsupportedEncodingException;

/**
 * Turns encoded bytes into text.
 */
public class EncodingUtil {

    /**
     * Decodes the bytes in their charset; with no charset given, in the target charset.
     */
    public static String convertByCharset(byte[] bytes, String fromCharset, String toCharset)
            throws UnsupportedEncodingException {
        // A null or empty fromCharset falls back to toCharset; an unknown charset name throws
        // UnsupportedEncodingException.
        return new String(bytes, Util.isNotNullOrEmpty(fromCharset) ? fromCharset : toCharset);
    }
}
