/*
 * Registers an HttpEndpointConfig, loaded at once from the given location, with the config manager
 * whenever a suffix ends with endpoint_http_conn.
 */
package com.peldelia.esb.internal.http.endpoint.config.impl;

import com.peldelia.esb.config.ISupportVarConfig;
import com.peldelia.esb.internal.runtime.config.impl.AbstractConfigHandler;

/**
 * Endpoint config handle.
 */
public class HttpEndpointConfigHandler extends AbstractConfigHandler {

	/**
	 * {@inheritDoc}
	 */
	public void handleConfig(String moduleId, String location) {
		ISupportVarConfig config = new HttpEndpointConfig(location);
		getConfigManager().registerConfig(moduleId, location, config);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMatched(String suffix) {
		// Uses endsWith, so any suffix ending in this text matches.
		if(suffix.endsWith("endpoint_http_conn")){
        	return true;
        }
        return false;
	}

}
