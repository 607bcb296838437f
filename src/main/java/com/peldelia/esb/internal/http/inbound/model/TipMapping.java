package com.peldelia.esb.internal.http.inbound.model;

/**
 * The URI pattern a proxy service is served under.
 */
public class TipMapping {

    /**
     * Stored as given; callers add a leading slash when it is missing.
     */
    private final String uriPattern;

    public TipMapping(String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public String getUriPattern() {
        return uriPattern;
    }
}
