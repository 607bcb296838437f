/*
 * Static helpers that recognise a ${name} variable reference and strip its delimiters.
 */
package com.peldelia.esb.config;

import com.peldelia.esb.common.util.Util;

public class VarConfigUtil {
    public static boolean isVarConfig(String config) {
        if (Util.isNotNullOrEmpty(config) && config.trim().startsWith(ISupportVarConfig.VAR_START)) {
            return true;
        }
        return false;
    }

    /**
     * After trimming, drops the two leading and one trailing characters, so " ${db.url} " gives
     * "db.url"; the string is assumed to end with "}", and null or empty input returns "".
     */
    public static String getVarFullNameByConfig(String config) {
        if (Util.isNotNullOrEmpty(config)) {
            String trimmed = config.trim();
            return trimmed.substring(ISupportVarConfig.VAR_START.length(),
                    trimmed.length() - ISupportVarConfig.VAR_END.length());
        }

        return "";
    }
}
