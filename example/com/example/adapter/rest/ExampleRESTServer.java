/*
 * Runs a small HTTP server on the loopback interface that answers JSON objects posted to
 * /api/orders. main binds the server and registers handle. handle parses the body with Jackson,
 * prints the method, URI and object, adds "status":"accepted", and replies 201 with the result as
 * JSON.
 */
package com.example.adapter.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A tiny JSON service on localhost for the example REST adapter: POST /api/orders answers 201 with
 * the posted order and "status":"accepted". Usage: ExampleRESTServer [port] (0 or none: a free port).
 */
public class ExampleRESTServer {

    public static void main(String[] args) throws Exception {
        // A port of 0 lets the system pick a free port. The port actually chosen is read back from
        // the bound address when it is printed.
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The context matches every path that starts with /api/orders and every HTTP method,
        // because handle checks neither.
        server.createContext("/api/orders", ExampleRESTServer::handle);
        server.start();
        System.out.println("Example REST server listening on http://localhost:" + server.getAddress().getPort() + "/api");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode order;
        try (InputStream in = exchange.getRequestBody()) {
            order = (ObjectNode) mapper.readTree(in);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + order);
        order.put("status", "accepted");
        byte[] reply = mapper.writeValueAsBytes(order);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the exact byte count of the reply, so the body is sent with a fixed
        // Content-Length rather than chunked.
        exchange.sendResponseHeaders(201, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
