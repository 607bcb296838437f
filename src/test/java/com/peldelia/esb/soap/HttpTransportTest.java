/*
 * Exercises HttpTransport directly, without a server. The transport bean is loaded from a one-line
 * http:transport definition, proxy services are registered on it, and requests are handed in as
 * TipContext objects with a callback. A stub inbound completes a future with the context it
 * receives, so the test can inspect what the transport passed on. A call to an unknown URI, or to
 * a proxy without an inbound, is expected to reach the callback as a TIPRuntimeException.
 */
package com.peldelia.esb.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.esb.internal.common.exception.TIPRuntimeException;
import com.peldelia.esb.internal.http.endpoint.EndpointParserTest;
import com.peldelia.esb.internal.http.transport.model.impl.HttpTransport;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.transport.ITransportContext;
import com.peldelia.esb.internal.runtime.context.ContextManager;
import com.peldelia.esb.internal.runtime.context.TipContext;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.soap.inbound.model.WebServiceInbound;
import com.peldelia.esb.soap.inbound.model.WebServiceProxyService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class HttpTransportTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own transport and
     * registered proxies.
     */
    HttpTransport transport = EndpointParserTest.load("<http:transport id=\"tr\" server=\"srv\" desc=\"http in\"/>")
            .getBean("tr", HttpTransport.class);

    /**
     * Completed only by the stub inbound, so it stays incomplete when no inbound is reached.
     */
    CompletableFuture<ITransportContext> received = new CompletableFuture<ITransportContext>();

    WebServiceProxyService proxy(String id, String url, boolean withInbound) {
        WebServiceProxyService proxy = new WebServiceProxyService();
        proxy.setId(id);
        proxy.setURL(url);
        if (withInbound) {
            WebServiceInbound inbound = new WebServiceInbound() {
                @Override
                public void call(Object in, ICallback callback) {
                    // Captures the context and never calls the callback, so a request that reaches
                    // an inbound leaves call returning null.
                    received.complete((ITransportContext) in);
                }
            };
            inbound.setId(id + ".in");
            proxy.addInbound(inbound);
        }
        transport.registerProxyService(proxy);
        return proxy;
    }

    static Object call(HttpTransport transport, String uri, byte[] body, String contentType) {
        CompletableFuture<Object> failure = new CompletableFuture<Object>();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("$tip_request.uri", uri);
        properties.put("remote.addr", "127.0.0.1");
        DefaultMessagePayload payload = new DefaultMessagePayload(new ByteArrayInputStream(body));
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Content-Type", contentType);
        payload.setProtocolHeaders(headers);
        transport.call(new TipContext(uri, properties, payload), new ICallback() {
            public void handleReply(Object reply) {
                failure.complete(reply);
            }

            public void handleReplyThrowable(Throwable t) {
                failure.complete(t);
            }
        });
        // getNow(null) reads the outcome without waiting. Null means the callback had not run by
        // the time transport.call returned, which is how a dispatched request looks here; a
        // synchronous failure shows up as the Throwable.
        return failure.getNow(null);
    }

    @Test
    void handsTheRequestAsTextToTheProxyWhosePatternMatches() throws Exception {
        assertEquals("srv", transport.getServerId());
        assertEquals("http in", transport.getDesc());
        proxy("p", "echo", true);
        // The proxy was registered with url "echo" and is still found by "//echo", so a missing
        // slash on one side and a doubled one on the other are expected to match.
        assertTrue(transport.hasProxyService("//echo"));
        assertFalse(transport.hasProxyService("/other"));

        // The bytes are ISO-8859-1 and the header's charset is quoted. Reading "café" back shows
        // the payload was decoded with the declared charset and the quotes stripped; the ?wsdl
        // query does not stop the match.
        assertEquals(null, call(transport, "/echo?wsdl", "café".getBytes(StandardCharsets.ISO_8859_1),
                "text/xml; charset=\"ISO-8859-1\""));
        ITransportContext context = received.getNow(null);
        assertEquals("café", context.getMessage().getMessagePayload());
        // The inbound's protocol headers are expected to hold both the request properties, such as
        // remote.addr, and the payload's own headers, such as Content-Type.
        assertEquals("127.0.0.1", ((Map<?, ?>) context.getMessage().getProtocolHeaders()).get("remote.addr"));
        assertEquals("text/xml; charset=\"ISO-8859-1\"", ((Map<?, ?>) context.getMessage().getProtocolHeaders()).get("Content-Type"));
    }

    @Test
    void failsAnUnknownUriOrAProxyWithoutInbound() {
        proxy("empty", "/empty", false);
        assertInstanceOf(TIPRuntimeException.class, call(transport, "/nothing", new byte[0], "text/xml"));
        assertInstanceOf(TIPRuntimeException.class, call(transport, "/empty", new byte[0], "text/xml"));
        // TipContext here takes the URI as its id, so the session stack for "/nothing" is expected
        // to be empty after the failed call.
        assertNull(ContextManager.getInstance().getTransportSession("/nothing").pop());
    }
}
