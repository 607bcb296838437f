package com.peldelia.esb.internal.model.message;

import java.util.Map;

/**
 * The payload as a transport or endpoint context sees it; its ESB headers are the payload's system
 * headers.
 */
public interface IContextPayload {

    Object getESBHeader(String name);

    Map<String, Object> getESBHeaders();

    Object getMessagePayload();

    /**
     * Typed as Object; TransportContextUtils casts it to a Map before use.
     */
    Object getProtocolHeaders();

    Object getMessageHeaders();
}
