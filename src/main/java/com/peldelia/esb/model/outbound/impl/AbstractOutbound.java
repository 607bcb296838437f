/*
 * Holds the configuration shared by outbounds: the owning business service, six message channels
 * split into incoming and outgoing request, reply and error, a gateway flag, a proxy service and
 * an interceptor chain manager. Each value is a plain property with no checks; the channels and
 * service stay null until their setters run, so callers must set them before code that reads them.
 */
package com.peldelia.esb.model.outbound.impl;

import com.peldelia.esb.model.BasicObject;
import com.peldelia.esb.model.DefaultInterceptorChainManager;
import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.module.biz.IBusinessService;
import com.peldelia.esb.model.module.biz.IProxyService;
import com.peldelia.esb.model.outbound.IMutableOutbound;
import com.peldelia.esb.model.outbound.IOutbound;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public abstract class AbstractOutbound extends BasicObject implements IMutableOutbound {

	private IBusinessService businessService;
	
	/**
	 * Outgoing channels carry messages away from this outbound; the incoming ones deliver
	 * requests, replies and errors to it.
	 */
	private MessageChannel outgoingRequestChannel;
	private MessageChannel incomingReplyChannel; // incoming
	private MessageChannel incomingErrorChannel; // incoming
	private MessageChannel outgoingReplyChannel; // outgoing
	private MessageChannel outgoingErrorChannel; // outgoing
	private MessageChannel incomingRequestChannel; // incoming
	
	/**
	 * In AbstractStandardOutbound, true also subscribes handlers to the incoming reply and error
	 * channels and stores a per-request context for matching replies.
	 */
	private boolean isGateway;
	/**
	 * Not declared by IMutableOutbound, so it is reachable only through this class's own
	 * accessors.
	 */
	private IProxyService proxyService;
	
	private IInterceptorChainManager<Message<?>, IOutbound> interceptorChainManager;
	
	/**
	 * Built eagerly so getInterceptorChainManager never returns null and chains can be filled
	 * before start.
	 */
	public AbstractOutbound() {
		interceptorChainManager = new DefaultInterceptorChainManager<Message<?>, IOutbound>();
	}

	public boolean isGateway() {
		return isGateway;
	}

	public void setGateway(boolean isGateway) {
		this.isGateway = isGateway;
	}

	public void setProxyService(IProxyService proxyService) {
		this.proxyService = proxyService;
	}
	
	public IProxyService getProxyService() {
		return this.proxyService;
	}
	
	public MessageChannel getIncomingErrorChannel() {
		return incomingErrorChannel;
	}

	public void setIncomingErrorChannel(MessageChannel incomingErrorChannel) {
		this.incomingErrorChannel = incomingErrorChannel;
	}

	public MessageChannel getIncomingReplyChannel() {
		return incomingReplyChannel;
	}

	public void setIncomingReplyChannel(MessageChannel incomingReplyChannel) {
		this.incomingReplyChannel = incomingReplyChannel;
	}

	public MessageChannel getIncomingRequestChannel() {
		return incomingRequestChannel;
	}

	public void setIncomingRequestChannel(MessageChannel incomingRequestChannel) {
		this.incomingRequestChannel = incomingRequestChannel;
	}

	public MessageChannel getOutgoingErrorChannel() {
		return outgoingErrorChannel;
	}

	public void setOutgoingErrorChannel(MessageChannel outgoingErrorChannel) {
		this.outgoingErrorChannel = outgoingErrorChannel;
	}

	public MessageChannel getOutgoingReplyChannel() {
		return outgoingReplyChannel;
	}

	public void setOutgoingReplyChannel(MessageChannel outgoingReplyChannel) {
		this.outgoingReplyChannel = outgoingReplyChannel;
	}

	public MessageChannel getOutgoingRequestChannel() {
		return outgoingRequestChannel;
	}

	public void setOutgoingRequestChannel(MessageChannel outgoingRequestChannel) {
		this.outgoingRequestChannel = outgoingRequestChannel;
	}

	public IBusinessService getBusinessService() {
		return businessService;
	}

	public void setBusinessService(IBusinessService service) {
		this.businessService = service;
	}

	/**
	 * Returns the one instance made in the constructor, so changes to its chains apply to this
	 * outbound directly.
	 */
	public IInterceptorChainManager<Message<?>, IOutbound> getInterceptorChainManager() {
		return interceptorChainManager;
	}

}
