/*
 * Drives started proxy services through their request channels with forged HTTP requests, reading
 * results from the collected caller.reply and caller.error channels. It covers GET requests for
 * the WSDL and its imported schema, and POST dispatch by SOAPAction or by body element depending
 * on sensitivity. It also covers the cache that maps a WSDL file and a SOAPAction to an operation.
 */
package com.peldelia.esb.soap;

import static com.peldelia.esb.model.Channels.body;
import static com.peldelia.esb.model.Channels.collect;
import static com.peldelia.esb.soap.Proxies.envelope;
import static com.peldelia.esb.soap.Proxies.http;
import static com.peldelia.esb.soap.Proxies.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.soap.inbound.model.SoapActionCache;
import com.peldelia.esb.soap.inbound.model.WebServiceProxyService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.wsdl.WSDLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.messaging.Message;

class SoapDispatchTest {

    /**
     * Fields start afresh for each test instance and collect before anything is sent, so no reply
     * or error is missed.
     */
    List<Message<?>> replies = collect("caller.reply");
    List<Message<?>> errors = collect("caller.error");

    @Test
    void answersTheWsdlCutToTheServiceAndPortAndItsImports(@TempDir Path dir) throws Exception {
        WebServiceProxyService proxy = Proxies.start(Proxies.create("wsdlProxy", "/echo", Proxies.wsdlDir(), true, null, "echo"));
        proxy.getRequstChannel().send(request("", http("GET", null, "", "WSDL"), "w1"));
        proxy.getRequstChannel().send(request("", http("GET", null, "/echo-types.xsd"), "w2"));
        Map<String, Object> versioned = http("GET", null, "/echo.wsdl");
        versioned.put("$http_protocol", "HTTP/1.1");
        // The third request, for /echo.wsdl, has its protocol header changed to HTTP/1.1.
        proxy.getRequstChannel().send(request("", versioned, "w3"));

        String wsdl = (String) body(replies.get(0));
        assertTrue(wsdl.contains("location=\"http://bus.local:8080/echo\""), wsdl);
        assertTrue(wsdl.contains("schemaLocation=\"http://bus.local:8080/echo/echo-types.xsd\""), wsdl);
        // Only the service and port chosen for the proxy are expected to remain, so the other
        // port, the other service and the ping operation are cut out.
        assertFalse(wsdl.contains("OtherPort") || wsdl.contains("OtherService"), wsdl);
        assertFalse(wsdl.contains("urn:ping"), wsdl);
        assertEquals(Files.readString(Proxies.wsdlDir().resolve("echo-types.xsd")), body(replies.get(1)));
        // With HTTP/1.1 as the protocol, the address is expected to start with HTTP in upper case:
        // the part before the slash is used unchanged.
        assertTrue(((String) body(replies.get(2))).contains("location=\"HTTP://bus.local:8080/echo\""));
        // An import path that climbs out of the WSDL folder is expected to fail with
        // WSDLException.
        assertThrows(WSDLException.class, () -> proxy.getWSDLBean().getNewWSDLImportContent("http://x/echo", "../echo.xsd"));

        // A port the WSDL doesn't have is answered with a fault naming it.
        Path noPort = Files.createDirectories(dir.resolve("echo"));
        for (String file : new String[] { "echo.wsdl", "echo-types.xsd" }) {
            Files.copy(Proxies.wsdlDir().resolve(file), noPort.resolve(file));
        }
        // .wsdlProperties names the WSDL, the service and the port; echo.wsdl has no port NoPort,
        // so the WSDL request is expected to end as an error reply naming it.
        Files.writeString(noPort.resolve(".wsdlProperties"), "wsdlName=echo.wsdl\nservice=EchoService\nport=NoPort\n");
        Proxies.start(Proxies.create("noPortProxy", "/none", noPort, true, null, "echo"))
                .getRequstChannel().send(request("", http("GET", null, "", "WSDL"), "w4"));
        assertTrue(((String) body(errors.get(0))).contains("NoPort"));
    }

    @Test
    void sendsAPostToTheInboundOfItsOperationOrAnswersAFault() {
        // Collected before the proxy starts, so every message on biz.postProxy's incoming request
        // channel is kept.
        List<Message<?>> next = collect(ChannelUtil.getIncomingRequestChannel("biz.postProxy"));
        WebServiceProxyService proxy = Proxies.start(Proxies.create("postProxy", "/echo", Proxies.wsdlDir(), true, null, "echo"));
        // p1 carries a quoted SOAPAction for echo, p2 has no SOAPAction and must be matched by its
        // body element, and p3 asks for ping, which this sensitive proxy has no inbound for.
        proxy.getRequstChannel().send(request(envelope("echo"), http("POST", "\"urn:echo\"", ""), "p1"));
        proxy.getRequstChannel().send(request(envelope("echo"), http("POST", null, ""), "p2"));
        proxy.getRequstChannel().send(request(envelope("ping"), http("POST", "urn:ping", ""), "p3"));

        // Two requests reach the next service, and ping is answered with a soap:Server fault on
        // the error channel under its own continuation id.
        assertEquals(2, next.size());
        assertEquals("echo", next.get(0).getHeaders().get(Constants.SOAP_OPERATION));
        assertEquals("p2", next.get(1).getHeaders().get(Constants.CONTINUATION_ID));
        assertEquals(1, errors.size());
        assertTrue(((String) body(errors.get(0))).contains("<faultcode>soap:Server</faultcode>"));
        assertEquals("p3", errors.get(0).getHeaders().get(Constants.CONTINUATION_ID));

        List<Message<?>> loose = collect(ChannelUtil.getIncomingRequestChannel("biz.looseProxy"));
        // The same ping request on a proxy with sensitive false is passed on with operation ping,
        // even though only echo was declared.
        Proxies.start(Proxies.create("looseProxy", "/loose", Proxies.wsdlDir(), false, null, "echo"))
                .getRequstChannel().send(request(envelope("ping"), http("POST", "urn:ping", ""), "p4"));
        assertEquals("ping", loose.get(0).getHeaders().get(Constants.SOAP_OPERATION));
    }

    @Test
    void cachesSoapActionsItFoundAndMissed(@TempDir Path dir) throws Exception {
        // A copy in the temporary folder can be edited without touching the test resource.
        Path wsdl = Files.copy(Proxies.wsdlDir().resolve("echo.wsdl"), dir.resolve("echo.wsdl"));
        assertEquals("echo", SoapActionCache.get(wsdl.toString(), "urn:echo"));
        // A SOAPAction the WSDL lacks comes back unchanged: urn:later gives urn:later.
        assertEquals("urn:later", SoapActionCache.get(wsdl.toString(), "urn:later"));
        Files.writeString(wsdl, Files.readString(wsdl).replace("urn:echo\"", "urn:later\""));
        // After the edit, urn:echo is gone from the file and urn:later belongs to echo, yet both
        // answers stay as before: hits and misses alike are kept for that path and not read again.
        assertEquals("echo", SoapActionCache.get(wsdl.toString(), "urn:echo"));
        assertEquals("urn:later", SoapActionCache.get(wsdl.toString(), "urn:later"));
    }
}
