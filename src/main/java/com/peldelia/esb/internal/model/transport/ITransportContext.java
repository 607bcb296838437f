package com.peldelia.esb.internal.model.transport;

import com.peldelia.esb.internal.model.message.IContextPayload;

/**
 * A request as the transport receives it: its continuation id, properties and payload.
 */
public interface ITransportContext {

    String getContinuationId();

    /**
     * In TipContext, a property never added reads as null.
     */
    Object getProperty(String name);

    /**
     * In TipContext, adding a name again replaces its value.
     */
    void addProperty(String name, Object value);

    IContextPayload getMessage();

    void setMessage(IContextPayload message);
}
