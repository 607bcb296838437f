/*
 * Test helpers that build a WebServiceProxyService through its concept factory and start it inside
 * a BusinessModule. They also forge the messages the HTTP side would send it: protocol headers, a
 * SOAP envelope, and a Spring message carrying continuation, reply and error channel headers.
 * Tests call create, then start, then send request(...) to the proxy's request channel and read
 * replies on caller.reply and errors on caller.error.
 */
package com.peldelia.esb.soap;

import com.peldelia.esb.core.def.InboundDef;
import com.peldelia.esb.core.def.ProxyServiceDef;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.module.impl.BusinessModule;
import com.peldelia.esb.soap.inbound.model.WebServiceProxyService;
import com.peldelia.esb.soap.inbound.model.WebServiceProxyServiceConceptFactory;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Proxy services for tests, made from definitions by the factory and started by a business
 * module, over the test WSDL folder wsdl/echo.
 */
public class Proxies {

    /**
     * Finds the folder through the classpath resource echo.wsdl, so it works wherever test
     * resources are copied; the URI round trip decodes escapes such as %20, and a malformed URI is
     * rethrown unchecked.
     */
    public static Path wsdlDir() {
        try {
            return Paths.get(Proxies.class.getResource("/wsdl/echo/echo.wsdl").toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static WebServiceProxyService create(String id, String url, Path wsdlDir, boolean sensitive, String poolId,
            String... operations) {
        ProxyServiceDef def = new ProxyServiceDef();
        def.setId(id);
        def.setTransport("httpTransport");
        // The resource path is the WSDL folder with ".ws" appended; for example, /x/wsdl/echo
        // becomes /x/wsdl/echo.ws.
        def.setResourcePath(wsdlDir + ".ws");
        def.getParameters().put("uri", url);
        def.getParameters().put("sensitive", String.valueOf(sensitive));
        // poolId may be null, which tests pass when they register no dispatcher thread pool.
        def.getParameters().put("dispatcherRequestChannelConfigId", poolId);
        for (String operation : operations) {
            InboundDef inbound = new InboundDef();
            // Each operation gets an inbound named id.operation, for example ps.echo, and every
            // inbound forwards to the next service biz.id.
            inbound.setId(id + "." + operation);
            inbound.getParameters().put("operation", operation);
            inbound.setNextService("biz." + id);
            // Inbounds are keyed by id, so an operation given twice leaves only one inbound.
            def.getInbounds().put(inbound.getId(), inbound);
        }
        return (WebServiceProxyService) new WebServiceProxyServiceConceptFactory(new HashMap<String, Object>())
                .createConcept(def);
    }

    public static WebServiceProxyService start(WebServiceProxyService proxy) {
        // The module gets a null first argument and a callback that adds this one proxy; load with
        // an empty resource list, then start, in that order, brings the proxy up.
        BusinessModule module = new BusinessModule(null, proxy.getId(), (m, resources) -> m.addProxyService(proxy));
        module.load(List.of());
        module.start();
        return proxy;
    }

    /** Protocol headers of an HTTP request, as the listener sets them. */
    public static Map<String, Object> http(String method, String soapAction, String pathInfo, String... parameters) {
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("$tip_method", method);
        headers.put("$http_protocol", "http");
        headers.put("Host", "bus.local:8080");
        headers.put("Content-Type", "text/xml; charset=UTF-8");
        if (soapAction != null) {
            headers.put("SOAPAction", soapAction);
        }
        headers.put("$tip_pathInfo", pathInfo);
        // Each query parameter name maps to an empty value; for example, "WSDL" gives {WSDL=""},
        // as a bare ?WSDL would.
        Map<String, String> query = new HashMap<String, String>();
        for (String parameter : parameters) {
            query.put(parameter, "");
        }
        headers.put("$tip_parameters", query);
        return headers;
    }

    public static String envelope(String element) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<t:" + element + " xmlns:t=\"urn:echo:types\">hi</t:" + element + "></soap:Body></soap:Envelope>";
    }

    public static Message<?> request(String body, Map<String, Object> protocolHeaders, String cid) {
        DefaultMessagePayload payload = new DefaultMessagePayload(body);
        payload.setProtocolHeaders(protocolHeaders);
        // caller.reply and caller.error are the channel names the tests collect from, so the
        // proxy's answers and faults can be read there.
        return MessageBuilder.withPayload(payload).setHeader(Constants.CONTINUATION_ID, cid)
                .setHeader(Constants.REPLY_CHANNEL, "caller.reply").setHeader(Constants.ERROR_CHANNEL, "caller.error").build();
    }
}
