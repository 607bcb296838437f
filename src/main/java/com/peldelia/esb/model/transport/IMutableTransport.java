/*
 * Mutating side of a transport: it wires the owning module, the request, reply and error channels,
 * the gateway flag, the receiver query and the packer class name, and adds or removes named
 * message receivers.
 */
package com.peldelia.esb.model.transport;

import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.IMessageReceiverQuery;
import com.peldelia.esb.model.module.ICommonModule;

import org.springframework.messaging.MessageChannel;

public interface IMutableTransport extends ITransport {
	
	void setModule(ICommonModule module);
	
	/**
	 * Receivers are keyed by name, so registering a name that already exists replaces the earlier
	 * receiver.
	 */
	void registerMessageReceiver(String name, IMessageReceiver mr);
	
	void removeMessageReceivers();
	
	void unregisterMessageReceiver(String name);
	
	void setReplyChannel(MessageChannel replyChannel);
	
	void setRequestChannel(MessageChannel requestChannel);
	
	void setErrorChannel(MessageChannel errorChannel);
	
	void setGateway(boolean isGateway);
	
	void setMessageReceiverQuery(IMessageReceiverQuery query);

	/**
	 * Read when a standard transport starts, so it has to be set before start for a custom packer
	 * to be used.
	 */
	void setMessagePackerClassName(String messagePackerClassName);
}
