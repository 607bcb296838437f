package com.peldelia.esb.soap.inbound.model;

import com.peldelia.esb.internal.model.CallbackException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.transport.ITransportContext;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.ESBMessageChannel;
import com.peldelia.esb.model.inbound.impl.AbstractStandardInbound;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * The gateway inbound of a web service proxy for one SOAP operation. A request from the transport
 * goes to the proxy's request channel, whose dispatcher picks the inbound of its operation; the
 * reply or the error comes back on short-lived channels named after the continuation id.
 */
public class WebServiceInbound extends AbstractStandardInbound implements IWebServiceInbound {

    private boolean sensitive = true;

    private String operation;

    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * The input must be an ITransportContext. The continuation id ties the request to its reply
     * and error channels, which are named after it.
     */
    public void call(Object in, ICallback callback) {
        ITransportContext context = (ITransportContext) in;
        String cid = context.getContinuationId();
        String replyChannel = ChannelUtil.getChannelName(cid, "reply");
        String errorChannel = ChannelUtil.getChannelName(cid, "error");
        // Both answer channels are registered before the request is sent, so an answer cannot
        // arrive before a channel exists for it.
        answerOn(replyChannel, errorChannel, false, callback);
        answerOn(errorChannel, replyChannel, true, callback);
        Message<?> message = MessageBuilder.withPayload(context.getMessage())
                .setHeader(Constants.CONTINUATION_ID, cid)
                .setHeader(Constants.REPLY_CHANNEL, replyChannel)
                .setHeader(Constants.ERROR_CHANNEL, errorChannel).build();
        ((IWebServiceProxyService) getProxyService()).getRequstChannel().send(message);
    }

    /**
     * Registers a channel that hands the first message it gets to the callback, as the reply or as
     * a failure, and then drops itself and its twin.
     */
    private void answerOn(final String name, final String twin, final boolean error, final ICallback callback) {
        ESBMessageChannel channel = new ESBMessageChannel(name);
        channel.subscribe(message -> {
            // The first message on either channel removes both channels, so later messages on
            // either name find no channel.
            ChannelRepository.getInstance().unregisterChannel(name);
            ChannelRepository.getInstance().unregisterChannel(twin);
            Object payload = message.getPayload();
            try {
                if (error) {
                    // A failure reaches the callback as text: the inner payload of an
                    // ITipMessagePayload, or the payload itself. A null body becomes "null".
                    Object body = payload instanceof ITipMessagePayload ? ((ITipMessagePayload) payload).getMessagePayload() : payload;
                    callback.handleReplyThrowable(new CallbackException(String.valueOf(body)));
                } else {
                    callback.handleReply(payload);
                }
            } catch (CallbackException e) {
                // A failing callback is only logged and never rethrown to the sender.
                logger.error("Error occured when hand the answer to the transport, cid ["
                        + message.getHeaders().get(Constants.CONTINUATION_ID) + "].", e);
            }
        });
        ChannelRepository.getInstance().registerChannel(name, channel);
    }
}
