/*
 * Connects an endpoint to the bus: one handler subscribed on the request channel unwraps each
 * message into a TipContext holding the continuation id header and the payload's ESB headers, then
 * calls the subclass's call with a callback. The callback sends a reply or a fault to the channel
 * named in the request's headers, found in the shared ChannelRepository, and copies every request
 * header onto the answer, so the continuation id and channel names travel back.
 */
package com.peldelia.esb.model.endpoint;

import com.peldelia.esb.internal.model.CallbackException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.endpoint.IEndpointContext;
import com.peldelia.esb.internal.model.message.IContextPayload;
import com.peldelia.esb.internal.runtime.context.TipContext;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.message.TipMessageBuilder;
import com.peldelia.esb.model.BasicConcept;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.inbound.impl.FaultMessagePayload;

import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Turns each message on its request channel into an endpoint context and calls the endpoint with
 * it. The reply goes to the channel named by the message's reply channel header, a failure, as a
 * FaultMessagePayload, to the one named by its error channel header.
 */
public abstract class AbstractEndpoint extends BasicConcept implements IEndpoint {

    private MessageChannel requestChannel;

    private MessageChannel replyChannel;

    private MessageChannel errorChannel;

    private boolean gateway;

    /**
     * One handler instance for the endpoint's life, so unsubscribing on a channel change removes
     * the very object that was subscribed.
     */
    private final MessageHandler requestHandler = new Endpoint_RequestHandler();

    public abstract void call(IEndpointContext context, ICallback callback);

    public MessageChannel getRequestChannel() {
        return requestChannel;
    }

    /**
     * Drops the old subscription before taking the new channel, so the endpoint is fed by one
     * channel only; the argument must be a non-null SubscribableChannel.
     */
    public void setRequestChannel(MessageChannel requestChannel) {
        if (this.requestChannel != null) {
            ((SubscribableChannel) this.requestChannel).unsubscribe(requestHandler);
        }
        this.requestChannel = requestChannel;
        ((SubscribableChannel) requestChannel).subscribe(requestHandler);
    }

    public MessageChannel getReplyChannel() {
        return replyChannel;
    }

    public void setReplyChannel(MessageChannel replyChannel) {
        this.replyChannel = replyChannel;
    }

    public MessageChannel getErrorChannel() {
        return errorChannel;
    }

    public void setErrorChannel(MessageChannel errorChannel) {
        this.errorChannel = errorChannel;
    }

    public boolean isGateway() {
        return gateway;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    class Endpoint_RequestHandler implements MessageHandler {

        public void handleMessage(final Message<?> message) {
            // The payload must be an IContextPayload, such as DefaultMessagePayload, or this cast
            // throws ClassCastException.
            final IContextPayload payload = (IContextPayload) message.getPayload();
            String cid = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
            call(new TipContext(cid, payload.getESBHeaders(), payload), new ICallback() {

                public void handleReply(Object reply) throws CallbackException {
                    // The reply keeps the request's protocol headers, and each request system
                    // header is set on it as well.
                    TipMessageBuilder<Object> builder = TipMessageBuilder.withPayload(reply);
                    builder.setProtocolHeaders(payload.getProtocolHeaders());
                    for (Map.Entry<String, Object> header : payload.getESBHeaders().entrySet()) {
                        builder.setSystemHeader(header.getKey(), header.getValue());
                    }
                    answer(message, Constants.REPLY_CHANNEL, builder.build());
                }

                public void handleReplyThrowable(Throwable t) throws CallbackException {
                    // String.valueOf gives the throwable's toString, class name then message, as
                    // the fault text.
                    answer(message, Constants.ERROR_CHANNEL, new FaultMessagePayload(message, String.valueOf(t)));
                }
            });
        }
    }

    /**
     * A header that is absent or names no registered channel ends in CallbackException, thrown to
     * whoever called handleReply or handleReplyThrowable.
     */
    private void answer(Message<?> request, String channelHeader, ITipMessagePayload payload) throws CallbackException {
        String name = (String) request.getHeaders().get(channelHeader);
        MessageChannel channel = ChannelRepository.getInstance().getChannel(name);
        if (channel == null) {
            throw new CallbackException("No channel [" + name + "] to answer on.");
        }
        channel.send(MessageBuilder.withPayload(payload).copyHeaders(request.getHeaders()).build());
    }
}
