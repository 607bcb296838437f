package com.peldelia.esb.model.outbound;

import com.peldelia.esb.model.IBasicObject;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.IMessageSender;
import com.peldelia.esb.model.module.biz.IBusinessService;

import org.springframework.messaging.MessageChannel;

/**
 * Represents an outbound of a business service.
 */
public interface IOutbound extends IBasicObject, IManageableObject {

	/**
	 * Gets the BusinessService which refers to current Outbound.
	 * 
	 * @return The BusinessService object.
	 */
	IBusinessService getBusinessService();

	/**
	 * Determines whether this Outbound can run as a gateway or as sync or async
	 * outbound.
	 * 
	 * @return Whether this Outbound can run as a gateway or not.
	 */
	boolean isGateway();

	/**
	 * Gets the channel of the destination to which the outbound
	 * component will send messages after handling them.
	 * 
	 * @return The error messageChannel object.
	 */
	MessageChannel getOutgoingErrorChannel();

	/**
	 * Gets the channel of the destination to which the outbound
	 * component will send messages after handling them.
	 * 
	 * @return The reply messageChannel object.
	 */
	MessageChannel getOutgoingReplyChannel();

	/**
	 * Gets the channel of the destination to which the outbound
	 * component will send messages after handling them.
	 * 
	 * @return The request messageChannel object.
	 */
	MessageChannel getOutgoingRequestChannel();

	/**
	 * Gets the channel from which the outbound component will receive request
	 * messages.
	 * 
	 * @return The messageChannel object.
	 */
	MessageChannel getIncomingRequestChannel();

	/**
	 * Gets the channel from which the outbound component will receive reply
	 * messages.
	 * 
	 * @return The messageChannel object.
	 */
	MessageChannel getIncomingReplyChannel();

	/**
	 * Gets the channel from which the outbound component will receive error
	 * messages.
	 * 
	 * @return The messageChannel object.
	 */
	MessageChannel getIncomingErrorChannel();

	/**
	 * Gets the message sender for current outbound.
	 * 
	 * @return The message sender object.
	 */
	IMessageSender getMessageSender();

	/**
	 * Gets the packer class name.
	 * 
	 * @return The packer class name.
	 */
	String getMessagePackerClassName();

}
