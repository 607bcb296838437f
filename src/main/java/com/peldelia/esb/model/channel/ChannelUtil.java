/*
 * Builds channel names by joining a service or transport id and a kind with a dot.
 */
package com.peldelia.esb.model.channel;

/**
 * Names of the channels of a service: its id and the channel's kind.
 */
public class ChannelUtil {

    public static final String INCOMING_REQUEST = "incoming.request";
    public static final String INCOMING_REPLY = "incoming.reply";
    public static final String INCOMING_ERROR = "incoming.error";
    public static final String OUTGOING_REQUEST = "outgoing.request";
    public static final String OUTGOING_REPLY = "outgoing.reply";
    public static final String OUTGOING_ERROR = "outgoing.error";

    /**
     * For id "orders" and INCOMING_REQUEST this gives "orders.incoming.request"; a null id becomes
     * the text "null" in the name.
     */
    public static String getChannelName(String id, String kind) {
        return id + "." + kind;
    }

    public static String getIncomingRequestChannel(String id) {
        return getChannelName(id, INCOMING_REQUEST);
    }

    public static String getDispatcherRequestChannel(String id) {
        return getChannelName(id, "dispatcher.request");
    }

    public static String getDispatcherReplyChannel(String id) {
        return getChannelName(id, "dispatcher.reply");
    }
}
