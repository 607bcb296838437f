package com.peldelia.esb.internal.model.endpoint;

import com.peldelia.esb.internal.model.message.IContextPayload;

import java.util.Map;

/**
 * A request as an endpoint sends it on: its continuation id, properties and payload.
 */
public interface IEndpointContext {

    String getContinuationId();

    /**
     * In TipContext this is the live properties map, not a copy.
     */
    Map<String, Object> getProperties();

    IContextPayload getMessage();
}
