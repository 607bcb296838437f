package com.peldelia.esb.model.channel;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * Sends messages to channels.
 */
public class MessageChannelTemplate {

    /**
     * @return whether the channel took the message
     */
    public boolean send(Message<?> message, MessageChannel channel) {
        // A null channel throws NullPointerException; the send uses no timeout.
        return channel.send(message);
    }
}
