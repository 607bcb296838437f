/*
 * Holds one request's continuation id, property map and payload, serving both as a transport
 * context and as an endpoint context. The id and map are fixed at construction, while the payload
 * can be swapped, so a transport can replace the message before an endpoint reads it.
 */
package com.peldelia.esb.internal.runtime.context;

import com.peldelia.esb.internal.model.endpoint.IEndpointContext;
import com.peldelia.esb.internal.model.message.IContextPayload;
import com.peldelia.esb.internal.model.transport.ITransportContext;

import java.util.Map;

/**
 * The context of one request, as a transport and as an endpoint see it.
 */
public class TipContext implements ITransportContext, IEndpointContext {

    private final String continuationId;

    /**
     * The map given to the constructor is kept as is, not copied, so the caller and both views
     * share its entries.
     */
    private final Map<String, Object> properties;

    private IContextPayload message;

    public TipContext(String continuationId, Map<String, Object> properties, IContextPayload message) {
        this.continuationId = continuationId;
        this.properties = properties;
        // The message may be replaced later through setMessage; the id and map may not.
        this.message = message;
    }

    public String getContinuationId() {
        return continuationId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        // Answers null both for an absent name and for a name mapped to null.
        return properties.get(name);
    }

    public void addProperty(String name, Object value) {
        // Writes into the shared map, so the property is visible through getProperties as well.
        properties.put(name, value);
    }

    public IContextPayload getMessage() {
        return message;
    }

    public void setMessage(IContextPayload message) {
        this.message = message;
    }
}
