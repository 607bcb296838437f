package com.peldelia.esb.message;

import java.util.Map;

/**
 * Payload of a message on the bus: the body, the protocol and message headers it came with, the
 * bus's own system headers and any further named bodies.
 */
public interface ITipMessagePayload {

    Object getSystemHeader(String headerName);

    Map<String, Object> getSystemHeaders();

    Object getProtocolHeaders();

    <T> T getMessageHeaders(Class<T> type);

    Object getMessageHeaders();

    <T> T getMessagePlayload(Class<T> type);

    Object getMessagePayload();

    /**
     * Named bodies besides the main one; in DefaultMessagePayload this is a live map.
     */
    Map<String, Object> getOtherBodys();

    Object getOtherBody(String name);

    <T> T getOtherBody(String name, Class<T> type);
}
