package com.peldelia.esb.model.channel;

/**
 * A channel of the bus, known by its name in the ChannelRepository.
 */
public interface IESBMessageChannel {

    /**
     * AbstractStandardInbound writes this name into the reply and error channel headers, so it
     * must match the repository name.
     */
    String getName();
}
