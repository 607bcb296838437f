/*
 * Runs the bus end to end from the example folder. An echo backend on a free port stands in for
 * the remote service. The example configuration is copied into a temporary directory with its
 * backend port rewritten, and the server starts on a free port. The test asks for the WSDL, posts
 * a known and an unknown SOAP operation, and edits two configuration files on disk, waiting for
 * the endpoint to take the new values. It then stops the backend and the server.
 */
package com.peldelia.esb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.esb.internal.http.endpoint.model.impl.HttpClientEndpoint;
import com.peldelia.esb.model.module.ModuleState;
import com.peldelia.stub.EchoBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EsbServerTest {

    HttpClient client = HttpClient.newHttpClient();

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a SOAP 1.1 envelope whose body element is the operation name in namespace urn:echo.
     * Because the backend sends back the bytes it got, a good call's reply equals this same
     * string.
     */
    static String envelope(String operation) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<e:" + operation + " xmlns:e=\"urn:echo\">hello bus</e:" + operation + "></soap:Body></soap:Envelope>";
    }

    HttpRequest.Builder post(int port, String operation) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/echo"))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"urn:" + operation + "\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope(operation)));
    }

    @Test
    void servesTheExampleEndToEnd(@TempDir Path dir) throws Exception {
        HttpServer backend = EchoBackend.start(0);
        // Only top-level files get the port rewrite: the example's port 9090 is replaced by the
        // port the backend really got, since it was started on port 0.
        for (File file : new File("example").listFiles()) {
            if (file.isFile()) {
                Files.writeString(dir.resolve(file.getName()), Files.readString(file.toPath())
                        .replace("port=\"9090\"", "port=\"" + backend.getAddress().getPort() + "\""));
            }
        }
        Files.createDirectories(dir.resolve("echo"));
        for (File file : new File("example/echo").listFiles()) {
            Files.copy(file.toPath(), dir.resolve("echo").resolve(file.getName()));
        }
        EsbServer esb = EsbServer.start(dir.toFile(), 0);
        int port = esb.getPort();

        HttpResponse<String> wsdl = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/echo?wsdl")));
        assertEquals(200, wsdl.statusCode());
        // The served WSDL is expected to point at the bus's own port, not at the address written
        // in the file.
        assertTrue(wsdl.body().contains("location=\"http://localhost:" + port + "/echo\""), wsdl.body());
        HttpResponse<String> echo = send(post(port, "echo"));
        assertEquals(200, echo.statusCode());
        assertEquals(envelope("echo"), echo.body());
        // An operation the WSDL does not define is expected to come back as HTTP 500 with a SOAP
        // fault in the body.
        HttpResponse<String> unknown = send(post(port, "nothing"));
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("<soap:Fault>"), unknown.body());

        HttpClientEndpoint endpoint = (HttpClientEndpoint) esb.getCommonModule().getEndpoint("echoEndpoint");
        Path conn = dir.resolve("echo.endpoint_http_conn");
        Files.writeString(conn, Files.readString(conn).replace(">5000<", ">7000<"));
        // Moves the modification time 2 s ahead, so a check based on last-modified times sees a
        // newer file even if the write fell in the same timestamp tick as the copy.
        conn.toFile().setLastModified(System.currentTimeMillis() + 2000);
        Path vars = dir.resolve("echo.variables");
        Files.writeString(vars, Files.readString(vars).replace("30000", "20000"));
        vars.toFile().setLastModified(System.currentTimeMillis() + 2000);
        // Polls up to 50 times at 100 ms, about 5 s, and stops early once both new values are
        // seen; the asserts below then report whichever value did not arrive.
        for (int i = 0; i < 50 && (endpoint.getConnectionTimeOut() != 7000 || endpoint.getTimeOut() != 20000); i++) {
            Thread.sleep(100);
        }
        assertEquals(7000, endpoint.getConnectionTimeOut());
        assertEquals(20000, endpoint.getTimeOut());

        backend.stop(0);
        // With the backend stopped, forwarding the same request is expected to end in HTTP 500.
        assertEquals(500, send(post(port, "echo")).statusCode());
        esb.stop();
        // Stopping the server is expected to leave both the business and the common module
        // unloaded.
        assertEquals(ModuleState.UNLOADED_STATE, esb.getBusinessModule().getState());
        assertEquals(ModuleState.UNLOADED_STATE, esb.getCommonModule().getState());
    }
}
