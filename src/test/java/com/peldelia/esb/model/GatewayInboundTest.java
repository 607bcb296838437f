/*
 * Tests a gateway inbound that forwards requests to the next service and later matches answers
 * back to the caller by continuation id. Each test builds a started inbound wired to six new
 * channels, with collectors registered on the caller's reply and error channels and on the "biz"
 * service's incoming request channel. The cases cover header rewriting and system headers on
 * forward, one-time routing of replies and errors, the error answer for a missing id or an expired
 * wait, choosing a packer by class name, and request interceptors.
 */
package com.peldelia.esb.model;

import static com.peldelia.esb.model.Channels.body;
import static com.peldelia.esb.model.Channels.collect;
import static com.peldelia.esb.model.Channels.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.message.TipMessageBuilder;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.inbound.impl.AbstractStandardInbound;
import com.peldelia.esb.model.module.biz.impl.AbstractProxyService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

class GatewayInboundTest {

    /** Packs a request by marking its body. */
    public static class MarkingPacker implements IMessagePacker<IBasicObject> {

        /**
         * Unpacking passes the message through; only packing changes the body.
         */
        public ITipMessagePayload unpack(ITipMessagePayload message, IBasicObject context) {
            return message;
        }

        public ITipMessagePayload pack(ITipMessagePayload message, IBasicObject context) {
            // Builds a new payload from the prefixed body, so system headers of the incoming
            // payload are not carried over.
            return TipMessageBuilder.withPayload("packed:" + message.getMessagePayload()).build();
        }
    }

    /**
     * Field initializers run for each test instance, so every test gets new collectors registered
     * under these names.
     */
    List<Message<?>> replies = collect("caller.reply");
    List<Message<?>> errors = collect("caller.error");
    List<Message<?>> next = collect(ChannelUtil.getIncomingRequestChannel("biz"));

    /**
     * Wires an inbound as a running bus would: a proxy service, next service "biz", gateway mode,
     * the given packer class name and wait timeout, and the six channels from Channels.of, whose
     * incoming three are registered; start comes last, once every channel is set.
     */
    AbstractStandardInbound inbound(String id, long timeout, String packer) {
        AbstractStandardInbound inbound = new AbstractStandardInbound() {
            public void call(Object in, ICallback callback) {
            }

            @Override
            protected long getMessageContextTimeout() {
                return timeout;
            }
        };
        AbstractProxyService proxy = new AbstractProxyService() {
        };
        proxy.setId("proxy");
        inbound.setId(id);
        inbound.setProxyService(proxy);
        inbound.setNextService("biz");
        inbound.setGateway(true);
        inbound.setMessagePackerClassName(packer);
        MessageChannel[] c = Channels.of(id);
        inbound.setIncomingRequestChannel(c[0]);
        inbound.setIncomingReplyChannel(c[1]);
        inbound.setIncomingErrorChannel(c[2]);
        inbound.setOutgoingRequestChannel(c[3]);
        inbound.setOutgoingReplyChannel(c[4]);
        inbound.setOutgoingErrorChannel(c[5]);
        inbound.start();
        return inbound;
    }

    @Test
    void forwardsARequestAndRoutesItsReplyAndErrorBack() {
        // 500000 keeps any pending request from timing out during the test.
        AbstractStandardInbound inbound = inbound("in1", 500000, null);
        inbound.getIncomingRequestChannel().send(request("hello", "c1", "caller.reply", "caller.error"));
        inbound.getIncomingRequestChannel().send(request("again", "c2", "caller.reply", "caller.error"));

        assertEquals(2, next.size());
        Message<?> forwarded = next.get(0);
        assertEquals("hello", body(forwarded));
        assertEquals("c1", forwarded.getHeaders().get(Constants.CONTINUATION_ID));
        // The forwarded request's reply and error headers now name the inbound's own incoming
        // channels, so answers come back through it rather than straight to the caller.
        assertEquals("in1.incoming.reply", forwarded.getHeaders().get(Constants.REPLY_CHANNEL));
        assertEquals("in1.incoming.error", forwarded.getHeaders().get(Constants.ERROR_CHANNEL));
        ITipMessagePayload payload = (ITipMessagePayload) forwarded.getPayload();
        assertEquals("proxy", payload.getSystemHeader(Constants.PROXY_SERVICE_ID));
        assertEquals("in1", payload.getSystemHeader(Constants.INBOUND_ID));

        // Answers carry only the continuation id; the inbound sends them on to the caller's
        // channels it kept for c1 and c2.
        inbound.getIncomingReplyChannel().send(request("answer", "c1", null, null));
        inbound.getIncomingErrorChannel().send(request("failure", "c2", null, null));
        // A second answer for c1 finds nothing pending, so the reply count stays at one.
        inbound.getIncomingReplyChannel().send(request("late", "c1", null, null));

        assertEquals(1, replies.size());
        assertEquals("answer", body(replies.get(0)));
        assertEquals(1, errors.size());
        assertEquals("failure", body(errors.get(0)));
        inbound.stop();
    }

    @Test
    void answersOnTheErrorChannelWithoutContinuationIdOrReply() throws Exception {
        // A 100 ms timeout lets the second request below expire quickly; the packer name is empty.
        AbstractStandardInbound inbound = inbound("in2", 100, "");
        // Without continuation id the request is answered on the caller's error channel at once
        // and nothing is forwarded.
        inbound.getIncomingRequestChannel().send(request("no id", null, "caller.reply", "caller.error"));
        assertEquals(1, errors.size());
        assertEquals(0, next.size());

        // c3 is never answered, so after about 100 ms the inbound sends a timeout error, possibly
        // from another thread, which await waits for.
        inbound.getIncomingRequestChannel().send(request("lost", "c3", "caller.reply", "caller.error"));
        Channels.await(errors, 2);
        // The timeout error's payload is a plain string, not a wrapped message payload.
        assertEquals("The message in inbound has time out.", errors.get(1).getPayload());
        inbound.stop();
    }

    @Test
    void packsWithTheNamedPackerAndFallsBackForAWrongName() {
        inbound("in3", 500000, MarkingPacker.class.getName())
                .getIncomingRequestChannel().send(request("a", "c4", "caller.reply", "caller.error"));
        // An unloadable class name falls back to a packer that leaves the body as it is, as the
        // "b" assertion shows.
        inbound("in4", 500000, "no.such.Packer")
                .getIncomingRequestChannel().send(request("b", "c5", "caller.reply", "caller.error"));
        assertEquals("packed:a", body(next.get(0)));
        assertEquals("b", body(next.get(1)));
    }

    @Test
    void runsInterceptorsAndStopsWhenOneAfterSaysNo() {
        List<String> calls = new ArrayList<String>();
        AbstractStandardInbound inbound = inbound("in5", 500000, null);
        inbound.getInterceptorChainManager().getInterceptorChain(IBasicObject.INTERCEPTOR_REQUEST)
                .addInterceptor(new IInterceptor4Service<Message<?>, IInbound>() {
                    public int beforeHandle(Message<?> msg, IInbound inb) {
                        calls.add("before " + body(msg));
                        // Returning BLOCK here does not stop the request: the expected calls show
                        // afterHandle still runs and "go" is forwarded.
                        return BLOCK;
                    }

                    public int afterHandle(Message<?> msg, IInbound inb) {
                        calls.add("after " + body(msg));
                        // Only the after result decides: "stop" gets BLOCK and is not forwarded,
                        // so next holds one message.
                        return "stop".equals(body(msg)) ? BLOCK : CONTINUE;
                    }

                    public boolean isOpen() {
                        return true;
                    }

                    public void open() {
                    }

                    public void close() {
                    }
                });
        inbound.getIncomingRequestChannel().send(request("go", "c6", "caller.reply", "caller.error"));
        inbound.getIncomingRequestChannel().send(request("stop", "c7", "caller.reply", "caller.error"));

        assertEquals(List.of("before go", "after go", "before stop", "after stop"), calls);
        assertEquals(1, next.size());
    }
}
