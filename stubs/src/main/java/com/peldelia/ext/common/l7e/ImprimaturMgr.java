package com.peldelia.ext.common.l7e;

/**
 * Stand-in for the licence manager: no licence is installed here, so no property is found.
 */
public class ImprimaturMgr {

    public static String getImprimaturPropertyValue(String name) {
        return null;
    }
}
