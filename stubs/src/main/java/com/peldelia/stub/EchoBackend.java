package com.peldelia.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for a real backend web service, for the README example: a SOAP service on localhost
 * that answers each POST with what it was sent.
 *
 * Usage: EchoBackend port
 */
public class EchoBackend {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, request.length);
            exchange.getResponseBody().write(request);
            exchange.close();
        });
        server.start();
        return server;
    }
}
