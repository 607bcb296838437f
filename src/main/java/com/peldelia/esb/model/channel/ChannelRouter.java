/*
 * Forwards a message unchanged to the channel whose name it carries, found in the shared
 * repository.
 */
package com.peldelia.esb.model.channel;

import com.peldelia.esb.model.Constants;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.MessageHandler;

/**
 * Sends each message on to the repository channel named by its request channel header.
 */
public class ChannelRouter implements MessageHandler {

    public void handleMessage(Message<?> message) {
        String name = (String) message.getHeaders().get(Constants.REQUEST_CHANNEL);
        MessageChannel channel = ChannelRepository.getInstance().getChannel(name);
        // A missing header gives a null name, which the repository answers with null, so that case
        // also ends in this exception; the result of send is not checked.
        if (channel == null) {
            throw new MessageDeliveryException(message, "No channel [" + name + "] to route the message to.");
        }
        channel.send(message);
    }
}
