/*
 * Keeps the configuration shared by inbounds: three incoming and three outgoing Spring message
 * channels, a gateway flag, the owning proxy service, the next service's id and type, and an
 * interceptor chain manager. Every setter only stores its argument and every getter returns it
 * unchanged, with no validation, so the channels and the proxy service stay null until a caller
 * sets them. Subclasses read these values when wiring handlers and forwarding messages.
 */
package com.peldelia.esb.model.inbound.impl;

import com.peldelia.esb.model.BasicObject;
import com.peldelia.esb.model.DefaultInterceptorChainManager;
import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.inbound.IMutableInbound;
import com.peldelia.esb.model.module.biz.IProxyService;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public abstract class AbstractInbound extends BasicObject implements IMutableInbound {

	private MessageChannel outgoingRequestChannel;

	private MessageChannel incomingReplyChannel;

	private MessageChannel incomingErrorChannel;

	private MessageChannel outgoingReplyChannel;

	private MessageChannel outgoingErrorChannel;

	private MessageChannel incomingRequestChannel;

	/**
	 * False until setGateway is called; AbstractStandardInbound uses it to decide whether reply
	 * and error traffic is routed back through this inbound.
	 */
	private boolean isGateway;

	private IProxyService proxyService;

	/**
	 * Created once per instance and never replaced, since no setter exists; callers register
	 * interceptors on the chains this manager returns.
	 */
	private IInterceptorChainManager<Message<?>, IInbound> interceptorChainManager = new DefaultInterceptorChainManager<Message<?>, IInbound>();

	/**
	 * Id of the service that messages go to after this inbound; no format is checked here.
	 */
	private String nextService;

	private String nextServiceType;

	@Override
	public boolean isGateway() {
		return isGateway;
	}

	@Override
	public void setGateway(boolean isGateway) {
		this.isGateway = isGateway;
	}

	@Override
	public void setProxyService(IProxyService proxyService) {
		this.proxyService = proxyService;
	}

	@Override
	public IProxyService getProxyService() {
		return this.proxyService;
	}

	@Override
	public MessageChannel getIncomingErrorChannel() {
		return this.incomingErrorChannel;
	}

	@Override
	public void setIncomingErrorChannel(MessageChannel channel) {
		this.incomingErrorChannel = channel;
	}

	@Override
	public MessageChannel getIncomingReplyChannel() {
		return this.incomingReplyChannel;
	}

	@Override
	public void setIncomingReplyChannel(MessageChannel channel) {
		this.incomingReplyChannel = channel;
	}

	@Override
	public MessageChannel getIncomingRequestChannel() {
		return this.incomingRequestChannel;
	}

	@Override
	public void setIncomingRequestChannel(MessageChannel channel) {
		this.incomingRequestChannel = channel;
	}

	@Override
	public MessageChannel getOutgoingErrorChannel() {
		return this.outgoingErrorChannel;
	}

	@Override
	public void setOutgoingErrorChannel(MessageChannel channel) {
		this.outgoingErrorChannel = channel;
	}

	@Override
	public MessageChannel getOutgoingReplyChannel() {
		return this.outgoingReplyChannel;
	}

	@Override
	public void setOutgoingReplyChannel(MessageChannel channel) {
		this.outgoingReplyChannel = channel;
	}

	@Override
	public MessageChannel getOutgoingRequestChannel() {
		return this.outgoingRequestChannel;
	}

	@Override
	public void setOutgoingRequestChannel(MessageChannel channel) {
		this.outgoingRequestChannel = channel;
	}

	/**
	 * Returns the same manager on every call, so interceptors added through it last for the life
	 * of the inbound.
	 */
	@Override
	public IInterceptorChainManager<Message<?>, IInbound> getInterceptorChainManager() {
		return this.interceptorChainManager;
	}

	@Override
	public String getNextServiceType() {
		return nextServiceType;
	}

	@Override
	public void setNextServiceType(String nextServiceType) {
		this.nextServiceType = nextServiceType;
	}

	@Override
	public String getNextService() {
		return nextService;
	}

	@Override
	public void setNextService(String nextService) {
		this.nextService = nextService;
	}

}
