package com.peldelia.esb.model.endpoint;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IManageableObject;

import org.springframework.messaging.MessageChannel;

/**
 * An endpoint of the common module: it takes requests from its request channel and sends them out
 * of the bus.
 */
public interface IEndpoint extends IBasicConcept, IManageableObject {

    /**
     * AbstractEndpoint subscribes its request handler to this channel.
     */
    MessageChannel getRequestChannel();

    MessageChannel getReplyChannel();

    MessageChannel getErrorChannel();

    boolean isGateway();
}
