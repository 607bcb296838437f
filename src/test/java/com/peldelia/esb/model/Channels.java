/*
 * Test helpers that build bus channels under the names the runtime uses, register them in the
 * shared ChannelRepository, build request messages carrying continuation, reply and error headers,
 * and wait for deliveries that arrive later on other threads.
 */
package com.peldelia.esb.model;

import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.channel.ChannelRouter;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.ESBMessageChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Channels for tests, named and routed as the bus names and routes them.
 */
public class Channels {

    /** Registers a channel under the name and returns the messages it receives. */
    public static List<Message<?>> collect(String name) {
        // Synchronized because some deliveries, such as timeout errors, may arrive on another
        // thread while the test is reading the list.
        List<Message<?>> received = Collections.synchronizedList(new ArrayList<Message<?>>());
        ESBMessageChannel channel = new ESBMessageChannel(name);
        channel.subscribe(received::add);
        ChannelRepository.getInstance().registerChannel(name, channel);
        return received;
    }

    /**
     * The six channels of a service: incoming request, reply and error, registered as the modules
     * register them, then outgoing request, reply and error, each carrying the router.
     */
    public static MessageChannel[] of(String id) {
        return of(id, true);
    }

    /**
     * With register false the three incoming channels stay out of the repository, so a module's
     * start can be checked for registering them itself.
     */
    public static MessageChannel[] of(String id, boolean register) {
        String[] kinds = { ChannelUtil.INCOMING_REQUEST, ChannelUtil.INCOMING_REPLY, ChannelUtil.INCOMING_ERROR,
                ChannelUtil.OUTGOING_REQUEST, ChannelUtil.OUTGOING_REPLY, ChannelUtil.OUTGOING_ERROR };
        MessageChannel[] channels = new MessageChannel[6];
        for (int i = 0; i < 6; i++) {
            ESBMessageChannel channel = new ESBMessageChannel(ChannelUtil.getChannelName(id, kinds[i]));
            // Indexes 0 to 2 are the incoming kinds and 3 to 5 the outgoing ones, in the order of
            // the kinds array.
            if (i < 3 && register) {
                ChannelRepository.getInstance().registerChannel(channel.getName(), channel);
            } else if (i >= 3) {
                channel.subscribe(new ChannelRouter());
            }
            channels[i] = channel;
        }
        return channels;
    }

    public static Message<?> request(Object body, String cid, String replyChannel, String errorChannel) {
        MessageBuilder<DefaultMessagePayload> builder = MessageBuilder.withPayload(new DefaultMessagePayload(body));
        // A null id leaves the header out entirely, which is how tests send a request without
        // continuation id; the reply and error names may also be null.
        if (cid != null) {
            builder.setHeader(Constants.CONTINUATION_ID, cid);
        }
        return builder.setHeader(Constants.REPLY_CHANNEL, replyChannel).setHeader(Constants.ERROR_CHANNEL, errorChannel).build();
    }

    public static Object body(Message<?> message) {
        return ((com.peldelia.esb.message.ITipMessagePayload) message.getPayload()).getMessagePayload();
    }

    /**
     * Polls every 50 ms at most 100 times, so it gives up after about five seconds without
     * failing; the caller's next assertion then reports the shortfall.
     */
    public static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
    }
}
