/*
 * Checks what the concept factory builds from a proxy definition with two operations and a
 * registered thread pool. The URL, transport and sensitivity come from the parameters, and the
 * request and reply channels are named after the proxy. Each operation gets one gateway inbound
 * with its own incoming and outgoing channels. The request channel is expected to deliver on
 * another thread, and reply channels to route a message by its REQUEST_CHANNEL header.
 */
package com.peldelia.esb.soap;

import static com.peldelia.esb.model.Channels.collect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.ThreadPoolConfigTest;
import com.peldelia.esb.config.impl.ThreadPoolConfig;
import com.peldelia.esb.model.Channels;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.channel.IESBMessageChannel;
import com.peldelia.esb.soap.inbound.model.WebServiceInbound;
import com.peldelia.esb.soap.inbound.model.WebServiceProxyService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.messaging.Message;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

class ProxyServiceFactoryTest {

    @TempDir
    Path dir;

    /**
     * The proxy returns Spring channel types; the cast reaches the name the bus gave the channel.
     */
    static String name(Object channel) {
        return ((IESBMessageChannel) channel).getName();
    }

    @Test
    void makesTheProxyWithItsChannelsAndOneGatewayInboundPerDefinition() throws Exception {
        // Registers the pool under module "m" before the proxy is made, so the id dispatchPool can
        // be found when the factory builds the request channel.
        Path pool = Files.writeString(dir.resolve("dispatch.threadpool"),
                ThreadPoolConfigTest.pool("dispatchPool", "true", "4", "2", "30", "10", "CALLER_RUNS"));
        ConfigurationManagerFactory.getConfigurationManager().registerConfig("m", pool.toString(),
                new ThreadPoolConfig(pool.toString()));
        WebServiceProxyService proxy = Proxies.create("ps", "/echo", Proxies.wsdlDir(), false, "dispatchPool", "echo", "ping");

        assertEquals("/echo", proxy.getURL());
        assertEquals("httpTransport", proxy.getTransportId());
        assertFalse(proxy.isSensitive());
        assertEquals("ps.dispatcher.request", name(proxy.getRequstChannel()));
        assertEquals("ps.dispatcher.reply", name(proxy.getReplyChannel()));

        List<Message<?>> routed = collect("routed.target");
        // The reply channel is expected to forward to whichever channel the REQUEST_CHANNEL header
        // names, here routed.target.
        proxy.getReplyChannel().send(MessageBuilder.withPayload("x").setHeader(Constants.REQUEST_CHANNEL, "routed.target").build());
        assertEquals(1, routed.size());

        List<String> threads = new CopyOnWriteArrayList<String>();
        ((SubscribableChannel) proxy.getRequstChannel()).subscribe(m -> threads.add(Thread.currentThread().getName()));
        proxy.getRequstChannel().send(MessageBuilder.withPayload("y").build());
        Channels.await(threads, 1);
        // Delivery on a thread other than the test's shows the request channel is expected to hand
        // messages off asynchronously; Channels.await waits for that one entry.
        assertNotEquals(Thread.currentThread().getName(), threads.get(0));

        assertEquals(2, proxy.getInbounds().size());
        // Inbound ids follow the id.operation form, so operation echo of proxy ps is found as
        // ps.echo.
        WebServiceInbound inbound = (WebServiceInbound) proxy.getInbound("ps.echo");
        assertEquals("echo", inbound.getOperation());
        assertEquals("biz.ps", inbound.getNextService());
        assertTrue(inbound.isGateway());
        assertEquals(proxy, inbound.getProxyService());
        assertEquals("ps.echo.incoming.request", name(inbound.getIncomingRequestChannel()));
        assertEquals("ps.echo.incoming.error", name(inbound.getIncomingErrorChannel()));
        List<Message<?>> next = collect("outgoing.target");
        // The outgoing reply channel routes by the same REQUEST_CHANNEL header as the proxy's
        // reply channel.
        inbound.getOutgoingReplyChannel().send(MessageBuilder.withPayload("z").setHeader(Constants.REQUEST_CHANNEL, "outgoing.target").build());
        assertEquals(1, next.size());
    }
}
