package com.peldelia.esb.common;

/**
 * Stand-in for the licence check of the allowed concurrency: no licence is installed here, so it
 * always refuses.
 */
public class ImprimaturConcurrencyNumberValidator {

    public static boolean validate() {
        return false;
    }
}
