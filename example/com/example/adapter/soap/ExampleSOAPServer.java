/*
 * Serves the example getOrder operation over SOAP 1.1 on localhost. Both main and callers that
 * need the server handle go through start, which binds and registers handle. handle reads the
 * whole request and pulls the first orderId in the orders namespace with a namespace-aware DOM
 * parser. An id made only of digits whose value is above zero gets 200 with a SHIPPED order; any
 * other id, or a body that fails to parse, gets 500 with a SOAP fault. Either body is wrapped in a
 * soap:Envelope and sent as UTF-8 XML.
 */
package com.example.adapter.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A tiny SOAP 1.1 service on localhost that answers the example operation getOrder at /orders:
 * an order whose id is a positive number is returned as SHIPPED, any other id gets a SOAP fault.
 * Usage: ExampleSOAPServer [port] (0 or none: a free port).
 */
public class ExampleSOAPServer {

    /**
     * This namespace is matched on the request's orderId and declared on every element the replies
     * write.
     */
    static final String NS = "http://example.com/orders";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
        HttpServer server = start(port);
        System.out.println("Example SOAP server listening on http://localhost:" + server.getAddress().getPort() + "/orders");
    }

    /** Starts the service on localhost; the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/orders", ExampleSOAPServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] request = in.readAllBytes();
            String orderId = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Without namespace awareness, the nodes carry no namespace URI, so
                // getElementsByTagNameNS below would match nothing.
                dbf.setNamespaceAware(true);
                Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
                // Only the first match is used, wherever it sits in the document, and its text is
                // trimmed.
                NodeList ids = doc.getElementsByTagNameNS(NS, "orderId");
                if (ids.getLength() > 0) {
                    orderId = ids.item(0).getTextContent().trim();
                }
            } catch (Exception e) {
                // not XML: answered with a fault below
            }
            int status;
            String body;
            // The digits-only check runs before Long.parseLong, so signs, spaces and letters never
            // reach it. For example, "42" gets 200, while "0", "-3", "abc" or no id at all get the
            // fault.
            if (orderId != null && orderId.matches("[0-9]+") && Long.parseLong(orderId) > 0) {
                status = 200;
                body = "<ord:getOrderResponse xmlns:ord=\"" + NS + "\"><ord:order><ord:orderId>" + orderId
                    + "</ord:orderId><ord:status>SHIPPED</ord:status></ord:order></ord:getOrderResponse>";
            } else {
                // SOAP 1.1 sends faults with HTTP status 500.
                status = 500;
                // A missing id prints as "null" through String.valueOf. Escaping & and < keeps the
                // echoed id as well-formed text inside the message element.
                body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown order</faultstring>"
                    + "<detail><ord:orderFault xmlns:ord=\"" + NS + "\"><ord:message>No order with id " + String.valueOf(orderId).replace("&", "&amp;").replace("<", "&lt;")
                    + "</ord:message></ord:orderFault></detail></soap:Fault>";
            }
            String envelope = "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
            // The length sent is the UTF-8 byte count rather than the string length, because an id
            // echoed in a fault may hold multi-byte characters.
            byte[] reply = envelope.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }
}
