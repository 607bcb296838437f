/*
 * Builds a message payload around a typed body, setting message headers, protocol headers and
 * single system headers in place on one payload. Each setter returns the builder for chaining, and
 * build returns that payload.
 */
package com.peldelia.esb.message;

import com.peldelia.esb.message.impl.DefaultMessagePayload;

/**
 * Builds a message payload around a body.
 */
public class TipMessageBuilder<T> {

    private final DefaultMessagePayload payload;

    private TipMessageBuilder(T body) {
        payload = new DefaultMessagePayload(body);
    }

    public static <T> TipMessageBuilder<T> withPayload(T body) {
        return new TipMessageBuilder<T>(body);
    }

    public TipMessageBuilder<T> setMessageHeaders(Object messageHeaders) {
        payload.setMessageHeaders(messageHeaders);
        return this;
    }

    public TipMessageBuilder<T> setProtocolHeaders(Object protocolHeaders) {
        payload.setProtocolHeaders(protocolHeaders);
        return this;
    }

    public TipMessageBuilder<T> setSystemHeader(String name, Object value) {
        // Adds to the payload's live system header map, so setting the same name twice keeps the
        // last value.
        payload.getSystemHeaders().put(name, value);
        return this;
    }

    /**
     * Returns the same payload every time, so setters called after build still change it.
     */
    public ITipMessagePayload build() {
        return payload;
    }
}
