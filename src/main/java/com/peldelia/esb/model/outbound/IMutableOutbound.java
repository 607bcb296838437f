package com.peldelia.esb.model.outbound;

import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.module.biz.IBusinessService;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * The mutable outbound object.
 */
public interface IMutableOutbound extends IOutbound {

	/**
	 * Sets the BusinessService related to this outbound.
	 * 
	 * @param businessService
	 *            The BusinessService object.
	 */
	void setBusinessService(IBusinessService businessService);

	/**
	 * Determines whether this OutboundAdapter can run as a gateway or as sync
	 * or async outbound adapter.
	 * 
	 * @param isGateway
	 *            Whether this OutboundAdapter can run as a gateway or not.
	 */
	void setGateway(boolean isGateway);

	/**
	 * Sets the error channel which receive error message from outside of ESB
	 * system.
	 * 
	 * @param channel
	 *            The MessageChannel object.
	 */
	void setIncomingErrorChannel(MessageChannel channel);

	/**
	 * Sets the reply channel which receive result messages from outside of ESB
	 * system.
	 * 
	 * @param channel
	 *            The MessageChannel object.
	 */
	void setIncomingReplyChannel(MessageChannel channel);

	/**
	 * Sets the request channel which receive message from outside of ESB system.
	 * 
	 * @param channel
	 *            The MessageChannel object.
	 */
	void setIncomingRequestChannel(MessageChannel channel);

	/**
	 * Sets the error channel to send error message to outside of ESB system.
	 * 
	 * @param channel
	 *            The MessageChannel object.
	 */
	void setOutgoingErrorChannel(MessageChannel channel);

	/**
	 * Sets the reply channel to send result messages to outside of ESB system.
	 * 
	 * @param channel
	 *            The MessageChannel object.
	 */
	void setOutgoingReplyChannel(MessageChannel channel);

	/**
	 * Sets the request channel to send messages to outside of ESB system.
	 * 
	 * @param channel
	 *            The MessageChannel object.
	 */
	void setOutgoingRequestChannel(MessageChannel channel);

	/**
	 * Gets the interceptor chain manager which hold a collection of interceptor
	 * chains.
	 * 
	 * @return The interceptor chain manager.
	 */
	IInterceptorChainManager<Message<?>, IOutbound> getInterceptorChainManager();

	/**
	 * Sets the packer class name.
	 * 
	 * @param packerClassName
	 *            The packer class name.
	 */
	void setMessagePackerClassName(String packerClassName);

}
