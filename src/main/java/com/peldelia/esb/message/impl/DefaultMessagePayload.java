/*
 * Carries one message through the bus: a body fixed at construction, protocol and message headers
 * that setters may replace with any object, and two live maps, system headers and named other
 * bodies. The getters hand out those maps themselves, not copies, so callers add entries by
 * putting into them, as the outbound does with its url. ESB headers and system headers are one map
 * under two names.
 */
package com.peldelia.esb.message.impl;

import com.peldelia.esb.internal.model.message.IContextPayload;
import com.peldelia.esb.message.ITipMessagePayload;

import java.util.HashMap;
import java.util.Map;

/**
 * The one payload class of the bus, seen by messages as an ITipMessagePayload and by contexts as an
 * IContextPayload.
 */
public class DefaultMessagePayload implements ITipMessagePayload, IContextPayload {

    private final Object payload;

    /**
     * Starts as an empty map but is typed Object, so after setProtocolHeaders it holds whatever
     * the caller passed, null included.
     */
    private Object protocolHeaders = new HashMap<String, Object>();

    private Object messageHeaders = new HashMap<String, Object>();

    private Map<String, Object> systemHeaders = new HashMap<String, Object>();

    private Map<String, Object> otherBodys = new HashMap<String, Object>();

    public DefaultMessagePayload(Object payload) {
        this.payload = payload;
    }

    public void setProtocolHeaders(Object protocolHeaders) {
        this.protocolHeaders = protocolHeaders;
    }

    public void setMessageHeaders(Object messageHeaders) {
        this.messageHeaders = messageHeaders;
    }

    public Object getSystemHeader(String headerName) {
        return systemHeaders.get(headerName);
    }

    public Map<String, Object> getSystemHeaders() {
        return systemHeaders;
    }

    public Object getESBHeader(String name) {
        return getSystemHeader(name);
    }

    public Map<String, Object> getESBHeaders() {
        return systemHeaders;
    }

    public Object getProtocolHeaders() {
        return protocolHeaders;
    }

    public <T> T getMessageHeaders(Class<T> type) {
        // Class.cast lets null through and throws ClassCastException when the value is of another
        // type; getMessagePlayload and getOtherBody(name, type) behave the same way.
        return type.cast(messageHeaders);
    }

    public Object getMessageHeaders() {
        return messageHeaders;
    }

    public <T> T getMessagePlayload(Class<T> type) {
        return type.cast(payload);
    }

    public Object getMessagePayload() {
        return payload;
    }

    public Map<String, Object> getOtherBodys() {
        return otherBodys;
    }

    public Object getOtherBody(String name) {
        return otherBodys.get(name);
    }

    public <T> T getOtherBody(String name, Class<T> type) {
        return type.cast(otherBodys.get(name));
    }
}
