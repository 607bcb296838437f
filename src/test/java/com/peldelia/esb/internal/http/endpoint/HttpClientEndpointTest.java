/*
 * Tests HttpClientEndpoint against HTTP servers run inside the test. Each test registers a
 * connection config under the module endpoints through HttpEndpointConfigHandler, starts an
 * endpoint on that config id and the backend's port, and sends through call. The tests cover
 * concurrent calls keeping their own URL, a dynamic endpoint reference, following config and
 * variable changes, a timeout, a refused connection, and a destroyed endpoint.
 */
package com.peldelia.esb.internal.http.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.VariableConfigurationTest;
import com.peldelia.esb.config.impl.VariableConfiguration;
import com.peldelia.esb.internal.http.endpoint.client.IHttpMessageSender;
import com.peldelia.esb.internal.http.endpoint.client.impl.TipHttpTemplate;
import com.peldelia.esb.internal.http.endpoint.config.impl.HttpEndpointConfigHandler;
import com.peldelia.esb.internal.http.endpoint.model.impl.HttpClientEndpoint;
import com.peldelia.esb.internal.model.CallbackTimeoutException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.runtime.context.TipContext;
import com.peldelia.esb.message.dynamic.HttpDynamicEndpointRef;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The shared connection manager is shut by the last test, so the tests run in name order. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class HttpClientEndpointTest {

    @TempDir
    Path dir;

    /**
     * A new backend is made for each test instance and stopped after each test; the last test
     * replaces it midway, so the field is not final.
     */
    HttpServer backend = backend();

    /** A backend on localhost that answers "echo:" with the path and the body, after 1.5 s for "slow". */
    static HttpServer backend() {
        try {
            // Port 0 lets the system pick a free port, which tests read back through getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    try {
                        // The delay lets a test run past the endpoint's connection timeout.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] reply = ("echo:" + exchange.getRequestURI().getPath() + ":" + body).getBytes(StandardCharsets.UTF_8);
                // The length is sent up front because the whole reply is already built.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void stopBackend() {
        backend.stop(0);
    }

    /**
     * Builds and starts an endpoint on localhost; each test handles its connection config before
     * calling this.
     */
    HttpClientEndpoint endpoint(String configId, int port) {
        HttpClientEndpoint endpoint = new HttpClientEndpoint();
        endpoint.setHost("localhost");
        endpoint.setPort(String.valueOf(port));
        endpoint.setConfigId(configId);
        endpoint.start();
        return endpoint;
    }

    /**
     * The url header becomes the request path, as the echoed /svc shows. Both callback methods
     * complete the future normally, so failures are checked by the type of its value.
     */
    static CompletableFuture<Object> call(HttpClientEndpoint endpoint, String cid, String url, Object body, Object dynamicRef) {
        CompletableFuture<Object> answer = new CompletableFuture<Object>();
        DefaultMessagePayload payload = new DefaultMessagePayload(body);
        payload.getSystemHeaders().put("url", url);
        payload.getSystemHeaders().put("$tip_dynamic_endpoint_reference", dynamicRef);
        endpoint.call(new TipContext(cid, payload.getESBHeaders(), payload), new ICallback() {
            public void handleReply(Object reply) {
                answer.complete(reply);
            }

            public void handleReplyThrowable(Throwable t) {
                answer.complete(t);
            }
        });
        return answer;
    }

    @Test
    void callsAtOnceEachPostToTheirOwnUrl() throws Exception {
        EndpointConfigs.write(dir.resolve("both.endpoint_http_conn"), "both", "none", "3000", "4000", "1", "UTF-8", "UTF-8");
        // Connection timeout 3000, timeout 4000, one retry, no variable parent.
        new HttpEndpointConfigHandler().handleConfig("endpoints", dir.resolve("both.endpoint_http_conn").toString());
        HttpClientEndpoint endpoint = endpoint("both", backend.getAddress().getPort());
        CountDownLatch firstNamed = new CountDownLatch(1);
        CountDownLatch secondNamed = new CountDownLatch(1);
        // The first call, its URL set, waits until the second call has set its own URL and sent.
        endpoint.setHttpTemplate(new TipHttpTemplate(new IHttpMessageSender[] { endpoint }) {
            // Counts down on its first use and parks that caller for up to 5 s; any later use
            // releases it.
            public void setRequestEncoding(String requestEncoding) {
                super.setRequestEncoding(requestEncoding);
                if (firstNamed.getCount() > 0) {
                    firstNamed.countDown();
                    try {
                        secondNamed.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    secondNamed.countDown();
                }
            }
        });

        // The first call runs on a pool thread and hands back its inner future, so the main thread
        // can go on while that call is parked.
        CompletableFuture<CompletableFuture<Object>> first = CompletableFuture.supplyAsync(() -> call(endpoint, "c6", "first", "1", null));
        // Once this returns, the first call is parked with its URL already set.
        firstNamed.await(5, TimeUnit.SECONDS);
        // The second call runs on the main thread and releases the first.
        assertEquals("echo:/second:2", call(endpoint, "c7", "second", "2", null).get(5, TimeUnit.SECONDS));
        // The first call still posts to /first with body 1, though the second ran in between.
        assertEquals("echo:/first:1", first.get(5, TimeUnit.SECONDS).get(5, TimeUnit.SECONDS));
    }

    @Test
    void postsToTheBackendWithItsConfigAndFollowsConfigChanges() throws Exception {
        Path vars = Files.writeString(dir.resolve("clientVars.variables"),
                VariableConfigurationTest.vars("clientVars", "int", "retries", "2"));
        // A variable config with only a local file; its name, clientVars, is the parent named by
        // the connection config below.
        VariableConfiguration varConfig = new VariableConfiguration(VariableConfigFactory.createVariableConfig(vars.toString()), null);
        ConfigurationManagerFactory.getConfigurationManager().registerConfig("endpoints", vars.toString(), varConfig);
        Path conn = EndpointConfigs.write(dir.resolve("client.endpoint_http_conn"), "client", "clientVars", "3000", "4000",
                "${retries}", "UTF-8", "UTF-8");
        new HttpEndpointConfigHandler().handleConfig("endpoints", conn.toString());
        HttpClientEndpoint endpoint = endpoint("client", backend.getAddress().getPort());
        assertEquals(3000, endpoint.getConnectionTimeOut());
        assertEquals(4000, endpoint.getTimeOut());
        // retryTimes ${retries} resolves to 2 through clientVars.
        assertEquals(2, endpoint.getRetryTimes());

        assertEquals("echo:/svc:<a/>", call(endpoint, "c1", "svc", "<a/>", null).get(5, TimeUnit.SECONDS));
        HttpServer other = backend();
        try {
            HttpDynamicEndpointRef ref = new HttpDynamicEndpointRef("localhost", String.valueOf(other.getAddress().getPort()), "dyn");
            // The dynamic reference's host, port and path win over the endpoint's own port and the
            // url header svc.
            assertEquals("echo:/dyn:<b/>", call(endpoint, "c2", "svc", "<b/>", ref).get(5, TimeUnit.SECONDS));
        } finally {
            other.stop(0);
        }

        EndpointConfigs.write(conn, "client", "clientVars", "3500", "4000", "${retries}", "UTF-8", "UTF-8");
        // The rewritten connection file is reread through the config registered under the id
        // client, and the endpoint's connection timeout follows.
        ConfigurationManagerFactory.getConfigurationManager().getSupportVarConfigById("client").update();
        Files.writeString(vars, VariableConfigurationTest.vars("clientVars", "int", "retries", "5"));
        // Rereading the variable file changes the resolved retries to 5 without touching the
        // connection config.
        varConfig.updateLocalVariable();
        assertEquals(3500, endpoint.getConnectionTimeOut());
        assertEquals(5, endpoint.getRetryTimes());
    }

    @Test
    void reportsATimeoutARefusedConnectionAndAShutManager() throws Exception {
        // Connection timeout 300 ms and timeout 5000 ms; only the first is shorter than the
        // backend's 1.5 s delay for slow.
        EndpointConfigs.write(dir.resolve("quick.endpoint_http_conn"), "quick", "none", "300", "5000", "1", "UTF-8", "UTF-8");
        new HttpEndpointConfigHandler().handleConfig("endpoints", dir.resolve("quick.endpoint_http_conn").toString());
        HttpClientEndpoint endpoint = endpoint("quick", backend.getAddress().getPort());

        // The call is made from another thread and joined, which gives the inner future holding
        // the outcome.
        CompletableFuture<Object> slow = CompletableFuture.supplyAsync(() -> call(endpoint, "c3", "slow", "x", null)).join();
        assertInstanceOf(CallbackTimeoutException.class, slow.get(5, TimeUnit.SECONDS));

        // Nothing listens on the port once the backend is stopped, so the next call ends in a
        // ConnectException.
        backend.stop(0);
        assertInstanceOf(ConnectException.class, call(endpoint, "c4", "svc", "x", null).get(5, TimeUnit.SECONDS));

        // After destroy, a new endpoint on the same config fails with IllegalStateException even
        // though a backend is running again.
        endpoint.destroy();
        // Assigning the field makes the after-each step stop this new server.
        backend = backend();
        HttpClientEndpoint after = endpoint("quick", backend.getAddress().getPort());
        assertInstanceOf(IllegalStateException.class, call(after, "c5", "svc", "x", null).get(5, TimeUnit.SECONDS));
    }
}
