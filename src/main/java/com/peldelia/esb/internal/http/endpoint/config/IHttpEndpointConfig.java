package com.peldelia.esb.internal.http.endpoint.config;

import com.peldelia.esb.config.ISupportVarConfig;

/**
 * The connection settings of an HTTP endpoint.
 */
public interface IHttpEndpointConfig extends ISupportVarConfig {

    /**
     * Stays zero until a load succeeds and is positive from then on.
     */
    int getConnectionTimeOut();

    int getSendTimeOut();

    int getRetrytimes();

    String getRequestEncoding();
}
