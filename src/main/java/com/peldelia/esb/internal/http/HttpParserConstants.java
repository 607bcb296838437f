package com.peldelia.esb.internal.http;

/**
 * Names of the elements of the HTTP namespace.
 */
public interface HttpParserConstants {

    /**
     * Local element names the namespace handler registers its parsers under.
     */
    String ENDPOINT_ELEMENT = "endpoint";

    String TRANSPORT_ELEMENT = "transport";
}
