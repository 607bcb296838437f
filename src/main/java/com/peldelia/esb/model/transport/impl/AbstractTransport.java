/*
 * Holds the state that transports share: named message receivers, owning module, request, reply
 * and error channels, gateway flag, receiver query, packer class name, server id, proxy services
 * keyed by id, and an interceptor chain manager created with the object. Apart from the
 * proxy-service lookups, all of it is plain field get and set; the one abstract step left to
 * subclasses is call, which handles an incoming request. The standard subclass reads the channels,
 * gateway flag and packer class name when it starts.
 */
package com.peldelia.esb.model.transport.impl;

import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.model.BasicConcept;
import com.peldelia.esb.model.DefaultInterceptorChainManager;
import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.IMessageReceiverQuery;
import com.peldelia.esb.model.module.ICommonModule;
import com.peldelia.esb.model.module.biz.IProxyService;
import com.peldelia.esb.model.transport.IMutableTransport;
import com.peldelia.esb.model.transport.ITransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public abstract class AbstractTransport<T> extends BasicConcept implements IMutableTransport {
	
	/**
	 * A plain HashMap without synchronization; a second registration under the same name replaces
	 * the first.
	 */
	private HashMap<String, IMessageReceiver> messageReceiverMap = new HashMap<String, IMessageReceiver>();

	private ICommonModule module;
	
	private MessageChannel requestChannel;
	
	private MessageChannel replyChannel;
	
	private MessageChannel errorChannel;

	@SuppressWarnings("rawtypes")
	private IInterceptorChainManager<Message<?>, ITransport> interceptorChainManager = new DefaultInterceptorChainManager<Message<?>, ITransport>();
	private boolean isGateway;
	private IMessageReceiverQuery query;

	/**
	 * The proxy services this transport serves, by id.
	 */
	private Map<String, IProxyService> proxyServices = new ConcurrentHashMap<String, IProxyService>();

	private String serverId;

	private String messagePackerClassName;

	/**
	 * Hands a request that came in on this transport to the proxy service it is meant for; the
	 * answer goes to the callback.
	 */
	public abstract void call(Object in, ICallback callback);

	/**
	 * An array rather than a set, so that subclasses extending the raw type still see strings.
	 */
	public String[] getProxyServiceNames() {
		// Returns a copy of the keys taken at call time; later registrations do not change an
		// array already returned.
		return proxyServices.keySet().toArray(new String[0]);
	}

	public IProxyService getProxyService(String name) {
		// ConcurrentHashMap rejects null keys, so a null name throws NullPointerException rather
		// than returning null.
		return proxyServices.get(name);
	}

	public void registerProxyService(IProxyService proxyService) {
		// Keyed by the service's id: a second service with the same id replaces the first, and a
		// null id throws NullPointerException.
		proxyServices.put(proxyService.getId(), proxyService);
	}

	public String getMessagePackerClassName() {
		return messagePackerClassName;
	}

	public void setMessagePackerClassName(String messagePackerClassName) {
		this.messagePackerClassName = messagePackerClassName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	@Override
	public Set<String> getMessageReceiverNames() {
		// Returns the live key view of the receiver map, so it reflects later changes and removing
		// a name from it removes that receiver.
		return messageReceiverMap.keySet();
	}
	
	public Map<String, IMessageReceiver> getMessageReceivers() {
		// Returns the map itself, not a copy, so callers can add or remove receivers directly.
		return messageReceiverMap;
	}
	
	public boolean hasMessageReceiver(String name) {
		return messageReceiverMap.containsKey(name);
	}
	
	public IMessageReceiver getMessageReceiver(String name) {
		return messageReceiverMap.get(name);
	}
	
	public void registerMessageReceiver(String name, IMessageReceiver mr) {
		messageReceiverMap.put(name, mr);
	}

	public void removeMessageReceivers() {
		messageReceiverMap.clear();
	}

	public void unregisterMessageReceiver(String name) {
		messageReceiverMap.remove(name);
	}
	
	public ICommonModule getModule() {
		return module;
	}

	public void setModule(ICommonModule module) {
		this.module = module;
	}
	
	public MessageChannel getErrorChannel() {
		return errorChannel;
	}
	public void setErrorChannel(MessageChannel errorChannel) {
		this.errorChannel = errorChannel;
	}

	public MessageChannel getRequestChannel() {
		return requestChannel;
	}

	public void setRequestChannel(MessageChannel requestChannel) {
		this.requestChannel = requestChannel;
	}
	
	public MessageChannel getReplyChannel() {
		return replyChannel;
	}

	public void setReplyChannel(MessageChannel replyChannel) {
		this.replyChannel = replyChannel;
	}
	
	@SuppressWarnings("rawtypes")
	public IInterceptorChainManager< Message<?>, ITransport> getInterceptorChainManager() {
		return interceptorChainManager;
	}

	public boolean isGateway() {
		return isGateway;
	}

	public void setGateway(boolean isGateway) {
		this.isGateway = isGateway;
	}

	public IMessageReceiverQuery getMessageReceiverQuery() {
		return query;
	}

	public void setMessageReceiverQuery(IMessageReceiverQuery query) {
		this.query = query;
	}
}
