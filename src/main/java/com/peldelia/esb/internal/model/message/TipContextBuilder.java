/*
 * Builds the payload a transport or endpoint context carries, by wrapping a body and setting
 * message headers, protocol headers and ESB headers on it. Each setter changes the payload in
 * place and returns the builder for chaining.
 */
package com.peldelia.esb.internal.model.message;

import com.peldelia.esb.message.impl.DefaultMessagePayload;

import java.util.Map;

/**
 * Builds the payload a transport or endpoint context carries.
 */
public class TipContextBuilder {

    private final DefaultMessagePayload payload;

    private TipContextBuilder(Object body) {
        payload = new DefaultMessagePayload(body);
    }

    public static TipContextBuilder withPayload(Object body) {
        return new TipContextBuilder(body);
    }

    public TipContextBuilder setMessageHeaders(Object messageHeaders) {
        payload.setMessageHeaders(messageHeaders);
        return this;
    }

    public TipContextBuilder setProtocolHeaders(Object protocolHeaders) {
        payload.setProtocolHeaders(protocolHeaders);
        return this;
    }

    public TipContextBuilder copyESBHeaders(Map<String, Object> headers) {
        // Copies each entry into the payload's ESB header map, overwriting same-named keys; a null
        // map throws NullPointerException.
        payload.getESBHeaders().putAll(headers);
        return this;
    }

    /**
     * Returns the same payload every time, so calling a setter after build changes the payload
     * already handed out.
     */
    public IContextPayload build() {
        return payload;
    }
}
