/*
 * Drives an anonymous endpoint through its request channel and checks where its answers go: a
 * reply lands on the channel named in the request's reply header and an error on the one named in
 * its error header, both keeping the request's continuation id. Errors arrive wrapped in a
 * FaultMessagePayload.
 */
package com.peldelia.esb.model;

import static com.peldelia.esb.model.Channels.body;
import static com.peldelia.esb.model.Channels.collect;
import static com.peldelia.esb.model.Channels.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.peldelia.esb.internal.model.CallbackException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.endpoint.IEndpointContext;
import com.peldelia.esb.model.channel.ESBMessageChannel;
import com.peldelia.esb.model.endpoint.AbstractEndpoint;
import com.peldelia.esb.model.inbound.impl.FaultMessagePayload;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;

class EndpointBridgeTest {

    @Test
    void callsTheEndpointAndSendsItsAnswerToTheNamedChannels() {
        List<Message<?>> replies = collect("out.reply");
        List<Message<?>> errors = collect("out.error");
        AbstractEndpoint endpoint = new AbstractEndpoint() {
            public void call(IEndpointContext context, ICallback callback) {
                try {
                    Object body = context.getMessage().getMessagePayload();
                    if ("fail".equals(body)) {
                        callback.handleReplyThrowable(new IllegalStateException("backend down"));
                    } else {
                        callback.handleReply(body + " from " + context.getContinuationId());
                    }
                } catch (CallbackException e) {
                    // The callback's checked exception is rethrown unchecked because call, as
                    // overridden here, declares no checked exception.
                    throw new IllegalStateException(e);
                }
            }
        };
        // This request channel is not registered in the repository; the test sends on it directly.
        endpoint.setRequestChannel(new ESBMessageChannel("ep.incoming.request"));

        // The lists are read right after send, so delivery to the collectors is expected to finish
        // within the send call.
        endpoint.getRequestChannel().send(request("hi", "c1", "out.reply", "out.error"));
        endpoint.getRequestChannel().send(request("fail", "c2", "out.reply", "out.error"));

        assertEquals("hi from c1", body(replies.get(0)));
        assertEquals("c1", replies.get(0).getHeaders().get(Constants.CONTINUATION_ID));
        FaultMessagePayload fault = assertInstanceOf(FaultMessagePayload.class, errors.get(0).getPayload());
        // The fault text is the exception's class name and message, the form Throwable.toString
        // produces.
        assertEquals("java.lang.IllegalStateException: backend down", fault.getMessagePayload());
        assertEquals("c2", errors.get(0).getHeaders().get(Constants.CONTINUATION_ID));
    }
}
