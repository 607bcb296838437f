/*
 * Joins HttpTransport to a started proxy service and a fake next service, checking that replies
 * travel back to the transport's callback. The fake next service listens on biz.flowProxy's
 * incoming request channel. It answers on whatever channel the REPLY_CHANNEL header names and
 * copies the request headers, so the continuation id carries through. The test waits for the
 * callback's payload for a SOAP POST and for a WSDL GET.
 */
package com.peldelia.esb.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.esb.internal.http.transport.model.impl.HttpTransport;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.runtime.context.TipContext;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.message.TipMessageBuilder;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.ESBMessageChannel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.support.MessageBuilder;

class TransportToInboundTest {

    /**
     * Returns a future the callback completes, with the reply's payload on success or with the
     * Throwable on failure, so callers can wait with get and a timeout.
     */
    static CompletableFuture<Object> call(HttpTransport transport, String cid, String body, Map<String, Object> headers) {
        CompletableFuture<Object> answer = new CompletableFuture<Object>();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("$tip_request.uri", "/echo");
        DefaultMessagePayload payload = new DefaultMessagePayload(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        payload.setProtocolHeaders(headers);
        transport.call(new TipContext(cid, properties, payload), new ICallback() {
            public void handleReply(Object reply) {
                // The reply is expected to be an ITipMessagePayload; its inner payload is the
                // answer text or the WSDL.
                answer.complete(((ITipMessagePayload) reply).getMessagePayload());
            }

            public void handleReplyThrowable(Throwable t) {
                answer.complete(t);
            }
        });
        return answer;
    }

    @Test
    void theReplyToARequestAndTheWsdlReachTheCaller() throws Exception {
        ESBMessageChannel nextService = new ESBMessageChannel(ChannelUtil.getIncomingRequestChannel("biz.flowProxy"));
        // Copying the request headers keeps the continuation id on the answer, so the reply to t1
        // still carries t1.
        nextService.subscribe(request -> ChannelRepository.getInstance()
                .getChannel((String) request.getHeaders().get(Constants.REPLY_CHANNEL))
                .send(MessageBuilder.withPayload(TipMessageBuilder.withPayload("answer to "
                        + request.getHeaders().get(Constants.SOAP_OPERATION)).build())
                        .copyHeaders(request.getHeaders()).build()));
        // Registered by its name, so the channel repository can return it for that name.
        ChannelRepository.getInstance().registerChannel(nextService.getName(), nextService);
        // This transport is made with new rather than loaded from a definition, and serves only
        // the proxy registered below.
        HttpTransport transport = new HttpTransport();
        transport.registerProxyService(Proxies.start(Proxies.create("flowProxy", "/echo", Proxies.wsdlDir(), true, null, "echo")));

        assertEquals("answer to echo",
                call(transport, "t1", Proxies.envelope("echo"), Proxies.http("POST", "urn:echo", "")).get(5, TimeUnit.SECONDS));
        // The lower-case wsdl parameter is expected to ask for the WSDL just as WSDL does; the
        // five-second get bounds the wait.
        Object wsdl = call(transport, "t2", "", Proxies.http("GET", null, "", "wsdl")).get(5, TimeUnit.SECONDS);
        assertTrue(((String) wsdl).contains("location=\"http://bus.local:8080/echo\""), String.valueOf(wsdl));
    }
}
