/*
 * Presents an error as a message payload while keeping the request's metadata: the error text is
 * returned as the body, and every header and other-body accessor forwards to the wrapped original
 * payload.
 */
package com.peldelia.esb.model.inbound.impl;

import com.peldelia.esb.message.ITipMessagePayload;

import java.util.Map;

import org.springframework.messaging.Message;

/**
 * 错误消息载荷，包装原始消息载荷并以错误信息作为消息体
 * 
 * 
 */
public class FaultMessagePayload implements ITipMessagePayload {

	private ITipMessagePayload originPayload;

	private String errorMessage;

	public FaultMessagePayload(ITipMessagePayload originPayload, String errorMessage) {
		this.originPayload = originPayload;
		this.errorMessage = errorMessage;
	}

	public FaultMessagePayload(Message<?> message, String errorMessage) {
		// Throws ClassCastException when the message payload is not an ITipMessagePayload.
		this.originPayload = (ITipMessagePayload) message.getPayload();
		this.errorMessage = errorMessage;
	}

	public Object getSystemHeader(String headerName) {
		return originPayload.getSystemHeader(headerName);
	}

	public Map<String, Object> getSystemHeaders() {
		return originPayload.getSystemHeaders();
	}

	public Object getProtocolHeaders() {
		return originPayload.getProtocolHeaders();
	}

	public <T> T getMessageHeaders(Class<T> type) {
		return originPayload.getMessageHeaders(type);
	}

	public Object getMessageHeaders() {
		return originPayload.getMessageHeaders();
	}

	/**
	 * The typed body accessor always returns null; only the untyped getMessagePayload exposes the
	 * error text.
	 */
	public <T> T getMessagePlayload(Class<T> type) {

		return null;
	}
	
	public Object getMessagePayload() {
		return errorMessage;
	}

	/**
	 * Extra bodies come from the original payload, so they survive into the fault.
	 */
	public Map<String, Object> getOtherBodys() {
		return originPayload.getOtherBodys();
	}

	public Object getOtherBody(String name) {
		return originPayload.getOtherBody(name);
	}

	public <T> T getOtherBody(String name, Class<T> type) {
		return originPayload.getOtherBody(name, type);
	}

}
