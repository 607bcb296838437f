/*
 * Checks the life cycle of the two module kinds: load runs the given loader to build the parts,
 * start moves the module to running and registers and subscribes the channels of its parts, and
 * stop unregisters and unsubscribes them and leaves the module unloaded. The business module test
 * covers a proxy service with a gateway and a plain inbound plus a business service with an
 * outbound; the common module test covers a transport and an endpoint, including the transport's
 * packer.
 */
package com.peldelia.esb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.endpoint.IEndpointContext;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.channel.ESBMessageChannel;
import com.peldelia.esb.model.endpoint.AbstractEndpoint;
import com.peldelia.esb.model.inbound.impl.AbstractStandardInbound;
import com.peldelia.esb.model.module.ModuleState;
import com.peldelia.esb.model.module.biz.impl.AbstractProxyService;
import com.peldelia.esb.model.module.biz.impl.DefaultBusinessService;
import com.peldelia.esb.model.module.impl.BusinessModule;
import com.peldelia.esb.model.module.impl.CommonModule;
import com.peldelia.esb.model.outbound.impl.DefaultOutbound;
import com.peldelia.esb.model.transport.impl.AbstractStandardTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

class ModuleTest {

    /** A packer that marks what it packs. */
    public static class MarkingPacker extends DefaultMessagePacker {
        /**
         * Only pack is overridden; unpacking keeps the DefaultMessagePacker behaviour.
         */
        public ITipMessagePayload pack(ITipMessagePayload message, IBasicObject context) {
            return new DefaultMessagePayload("packed:" + message.getMessagePayload());
        }
    }

    /**
     * The repository is a process-wide singleton, so names registered here stay visible to other
     * tests until a stop removes them.
     */
    ChannelRepository repository = ChannelRepository.getInstance();

    AbstractStandardInbound inbound(String id, boolean gateway) {
        AbstractStandardInbound inbound = new AbstractStandardInbound() {
            public void call(Object in, ICallback callback) {
            }
        };
        inbound.setId(id);
        inbound.setGateway(gateway);
        // Channels are built unregistered so the assertions below show what the module's start
        // registers.
        MessageChannel[] c = Channels.of(id, false);
        inbound.setIncomingRequestChannel(c[0]);
        inbound.setIncomingReplyChannel(c[1]);
        inbound.setIncomingErrorChannel(c[2]);
        return inbound;
    }

    @Test
    void businessModuleStartsItsServicesAndRegistersTheirChannels() {
        AtomicInteger loads = new AtomicInteger();
        // The loader is counted to show that a second load after stop does not run it again.
        BusinessModule module = new BusinessModule(null, "biz-module", (m, resources) -> {
            loads.incrementAndGet();
            AbstractProxyService proxy = new AbstractProxyService() {
            };
            proxy.setId("proxy");
            proxy.addInbound(inbound("gw", true));
            proxy.addInbound(inbound("plain", false));
            m.addProxyService(proxy);
            DefaultBusinessService service = new DefaultBusinessService();
            service.setId("biz");
            DefaultOutbound outbound = new DefaultOutbound();
            outbound.setId("out");
            MessageChannel[] c = Channels.of("biz", false);
            outbound.setIncomingRequestChannel(c[0]);
            service.addOutbound(outbound);
            m.addBusinessService(service);
        });
        module.load(List.of("biz.ws"));
        assertEquals(ModuleState.LOADED_STATE, module.getState());

        module.start();
        assertEquals(ModuleState.RUNNING_STATE, module.getState());
        // For the gateway inbound start registers the reply channel too; for the plain one only
        // the request channel is registered, as the next two lines check.
        assertNotNull(repository.getChannel("gw.incoming.reply"));
        assertNotNull(repository.getChannel("plain.incoming.request"));
        assertNull(repository.getChannel("plain.incoming.reply"));
        assertNotNull(repository.getChannel("biz.incoming.request"));
        // The outbound subscribes once to its service's incoming request channel.
        assertEquals(1, ((ESBMessageChannel) repository.getChannel("biz.incoming.request")).getSubscriberCount());

        // Kept because after stop the repository no longer hands out this channel, yet its
        // subscriber count must still be checked.
        ESBMessageChannel bizRequest = (ESBMessageChannel) repository.getChannel("biz.incoming.request");

        module.stop();
        assertEquals(ModuleState.UNLOADED_STATE, module.getState());
        assertNull(repository.getChannel("gw.incoming.reply"));
        assertNull(repository.getChannel("plain.incoming.request"));
        assertNull(repository.getChannel("biz.incoming.request"));
        assertEquals(0, bizRequest.getSubscriberCount());

        // Loading again after stop neither calls the loader nor leaves the unloaded state.
        module.load(List.of("biz.ws"));
        assertEquals(1, loads.get());
        assertEquals(ModuleState.UNLOADED_STATE, module.getState());
    }

    @Test
    void commonModuleStartsTransportsAndEndpointsAndRegistersTheirChannels() throws Throwable {
        AbstractEndpoint endpoint = new AbstractEndpoint() {
            public void call(IEndpointContext context, ICallback callback) {
            }
        };
        endpoint.setId("ep");
        endpoint.setRequestChannel(new ESBMessageChannel("ep.incoming.request"));
        AbstractStandardTransport transport = new AbstractStandardTransport() {
            public void handleReply(Message<?> message) {
            }

            public void handleError(Message<?> message) {
            }

            public void call(Object in, ICallback callback) {
            }
        };
        transport.setId("tr");
        transport.setGateway(true);
        transport.setRequestChannel(new ESBMessageChannel("tr.request"));
        transport.setReplyChannel(new ESBMessageChannel("tr.reply"));
        transport.setErrorChannel(new ESBMessageChannel("tr.error"));
        // Given by class name, so the transport must create the packer from it; the send below
        // shows it was used.
        transport.setMessagePackerClassName(MarkingPacker.class.getName());
        CommonModule module = new CommonModule(null, "common", (m, resources) -> {
            m.addTransport(transport);
            m.addEndpoint(endpoint);
        });
        module.load(List.of("common.xml"));
        module.start();

        assertEquals(ModuleState.RUNNING_STATE, module.getState());
        // Start registers the very channel objects the parts hold, not copies.
        assertSame(endpoint.getRequestChannel(), repository.getChannel("ep.incoming.request"));
        assertSame(transport.getReplyChannel(), repository.getChannel("tr.reply"));
        // Start subscribes one handler to the transport's reply channel; stop removes it again, as
        // checked at the end.
        assertEquals(1, ((ESBMessageChannel) transport.getReplyChannel()).getSubscriberCount());
        List<Message<?>> sent = new ArrayList<Message<?>>();
        ((ESBMessageChannel) transport.getRequestChannel()).subscribe(sent::add);
        transport.send(Channels.request("body", "c", null, null));
        // The body was packed on the way out by the marking packer.
        assertEquals("packed:body", Channels.body(sent.get(0)));

        module.stop();
        assertEquals(ModuleState.UNLOADED_STATE, module.getState());
        assertEquals(0, ((ESBMessageChannel) transport.getReplyChannel()).getSubscriberCount());
    }
}
