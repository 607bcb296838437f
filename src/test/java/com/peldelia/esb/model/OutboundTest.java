/*
 * Runs a business service with one gateway outbound: requests on the service's incoming request
 * channel go to the endpoint "ep", stamped with service and outbound ids, a reply address pointing
 * back at the service, and the outbound's extension properties as system headers. Replies and
 * errors then return to the caller's channels by continuation id, and outbounds can also be added
 * in bulk.
 */
package com.peldelia.esb.model;

import static com.peldelia.esb.model.Channels.body;
import static com.peldelia.esb.model.Channels.collect;
import static com.peldelia.esb.model.Channels.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.module.biz.impl.DefaultBusinessService;
import com.peldelia.esb.model.outbound.IOutbound;
import com.peldelia.esb.model.outbound.impl.DefaultOutbound;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

class OutboundTest {

    @Test
    void sendsToTheEndpointAndRoutesReplyAndErrorBack() {
        List<Message<?>> replies = collect("in.reply");
        List<Message<?>> errors = collect("in.error");
        List<Message<?>> endpoint = collect(ChannelUtil.getIncomingRequestChannel("ep"));
        DefaultBusinessService service = new DefaultBusinessService();
        service.setId("biz");
        service.setEndpointId("ep");
        DefaultOutbound outbound = new DefaultOutbound();
        outbound.setId("out");
        outbound.setGateway(true);
        // Each extension property becomes a system header of the sent payload, as the "url" check
        // below shows.
        outbound.setExtProperties(Map.of("url", "echo"));
        outbound.setBusinessService(service);
        // Registers the service's incoming channels under their "biz" names, which the outbound
        // puts in the forwarded reply header.
        MessageChannel[] c = Channels.of("biz");
        outbound.setIncomingRequestChannel(c[0]);
        outbound.setIncomingReplyChannel(c[1]);
        outbound.setIncomingErrorChannel(c[2]);
        outbound.setOutgoingRequestChannel(c[3]);
        outbound.setOutgoingReplyChannel(c[4]);
        outbound.setOutgoingErrorChannel(c[5]);
        service.addOutbound(outbound);
        service.start();

        c[0].send(request("req", "c1", "in.reply", "in.error"));
        c[0].send(request("req2", "c2", "in.reply", "in.error"));
        assertEquals(2, endpoint.size());
        Message<?> sent = endpoint.get(0);
        assertEquals("biz", sent.getHeaders().get("BusinessServiceId"));
        assertEquals("out", sent.getHeaders().get("OutboundId"));
        assertEquals("biz.incoming.reply", sent.getHeaders().get(Constants.REPLY_CHANNEL));
        assertEquals("echo", ((ITipMessagePayload) sent.getPayload()).getSystemHeader("url"));

        c[1].send(request("answer", "c1", null, null));
        // An unknown continuation id matches no pending request and is dropped, so the reply count
        // stays at one.
        c[1].send(request("stray", "unknown", null, null));
        c[2].send(request("failure", "c2", null, null));
        assertEquals(1, replies.size());
        assertEquals("answer", body(replies.get(0)));
        assertEquals(1, errors.size());
        assertEquals("failure", body(errors.get(0)));

        // A request without continuation id is answered on its error channel, not its request channel.
        c[0].send(MessageBuilder.fromMessage(request("no id", null, "in.reply", "in.error"))
                .setHeader(Constants.REQUEST_CHANNEL, "in.request").build());
        assertEquals(2, errors.size());
        service.stop();

        DefaultOutbound more = new DefaultOutbound();
        more.setId("more");
        // The bulk add keeps the existing "out" entry and adds "more", keyed by id.
        service.addOutbounds(new HashMap<String, IOutbound>(Map.of("more", more)));
        assertEquals(Set.of("out", "more"), service.getOutbounds().keySet());
    }
}
