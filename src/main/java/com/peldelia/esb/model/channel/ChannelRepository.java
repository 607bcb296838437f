/*
 * Keeps one process-wide name-to-channel map, reached through getInstance, where routers and
 * endpoints find channels by the names carried in message headers.
 */
package com.peldelia.esb.model.channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.messaging.MessageChannel;

/**
 * The channels of the running bus by name.
 */
public class ChannelRepository {

    private static final ChannelRepository instance = new ChannelRepository();

    private final Map<String, MessageChannel> channels = new ConcurrentHashMap<String, MessageChannel>();

    public static ChannelRepository getInstance() {
        return instance;
    }

    public void registerChannel(String name, MessageChannel channel) {
        channels.put(name, channel);
    }

    public void unregisterChannel(String name) {
        channels.remove(name);
    }

    public MessageChannel getChannel(String name) {
        // ConcurrentHashMap rejects null keys, so a null name gets null here rather than an
        // exception; registering a name again replaces its channel.
        return name == null ? null : channels.get(name);
    }
}
