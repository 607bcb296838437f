/*
 * Read-only view of a transport: its named message receivers, owning module, three channels,
 * gateway flag, receiver query and interceptor chain manager. The type parameter ties the receiver
 * query and the interceptor chains to the kind of message the transport carries.
 */
package com.peldelia.esb.model.transport;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.IMessageReceiverQuery;
import com.peldelia.esb.model.module.ICommonModule;

import java.util.Map;
import java.util.Set;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public interface ITransport<T> extends IBasicConcept, IManageableObject {
	
	Set<String> getMessageReceiverNames();
	
	Map<String, IMessageReceiver> getMessageReceivers();
	
	boolean hasMessageReceiver(String name);
	
	IMessageReceiver getMessageReceiver(String name);
	
	ICommonModule getModule();

	MessageChannel getReplyChannel();	
	
	MessageChannel getRequestChannel();	

	MessageChannel getErrorChannel();	
	
	/**
	 * Gateway transports listen on their reply and error channels once started; other transports
	 * only send.
	 */
	boolean isGateway();
	
	IMessageReceiverQuery<T> getMessageReceiverQuery();
	
	/**
	 * Chains are looked up by a type string; the standard transport uses separate request, reply
	 * and error chains.
	 */
	IInterceptorChainManager<Message<?>, ITransport< T >> getInterceptorChainManager();
	
}
