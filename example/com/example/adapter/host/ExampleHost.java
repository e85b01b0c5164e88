package com.example.adapter.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import com.example.adapter.ExampleListener;
import com.example.adapter.inbound.ExampleAS2Receiver;
import com.example.adapter.inbound.ExampleODataReceiver;
import com.example.adapter.inbound.ExampleRESTReceiver;
import com.example.adapter.inbound.ExampleSOAPReceiver;
import com.example.adapter.poll.ExamplePoller;
import com.example.adapter.rest.ExampleRESTMessageHandler;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.CloudEndpointFactoryImpl;
import oracle.cloud.connector.impl.CloudEndpointImpl;
import oracle.cloud.connector.impl.CloudInvocationContextImpl;
import oracle.cloud.connector.impl.DefaultLoggingServiceImpl;
import oracle.cloud.connector.impl.poll.WorkScanner;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.cloud.connector.impl.soap.WebCreatorModule;
import oracle.cloud.connector.impl.soap.WebCreatorModuleFactory;
import oracle.tip.adapter.cloud.AdminExecutor;
import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;
import oracle.tip.adapter.sa.impl.fw.jca.work.WorkManagerImpl;

import weblogic.application.UpdateListener;
import weblogic.j2ee.descriptor.wl.CustomModuleBean;
import weblogic.servlet.internal.WebServer;

/**
 * The host, as far as the example needs one: it deploys the example adapter's inbound endpoints
 * (SOAP, REST, OData, AS2) on the local server (port: -Dweblogic.stub.port, default any free
 * port), prints their URLs, polls a folder and stays up until stopped. Arguments: the folder of
 * the sample files (default example/host) and the folder to poll (default example/poll/inbox).
 */
public final class ExampleHost {

    /**
     * Context URIs are relative to the server root; deploy prefixes them with the server's host
     * and port.
     */
    private static final String SOAP_CONTEXT = "example/soap/echo";
    private static final String ODATA_CONTEXT = "example/odata";
    /** REST and AS2 endpoints must be under the flow form ic/api/integration/v1/flows/X/Y/Z. */
    private static final String REST_CONTEXT = "ic/api/integration/v1/flows/rest/ORDERS/1.0";
    private static final String AS2_CONTEXT = "ic/api/integration/v1/flows/as2/EXAMPLE/1.0";

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        Path samples = Paths.get(args.length > 0 ? args[0] : "example/host");
        Path inbox = Paths.get(args.length > 1 ? args[1] : "example/poll/inbox");
        // The module has to be started before any endpoint is created on it.
        WebCreatorModule module = startModule();
        String soap = deploySOAPEndpoint(module, samples);
        System.out.println("SOAP endpoint: " + soap + "  (WSDL: " + soap + "?wsdl)");
        String rest = deployRESTEndpoint(module, samples);
        System.out.println("REST endpoint: " + rest + "  (Swagger: " + rest + "/metadata/swagger)");
        String odata = deployODataEndpoint(module);
        System.out.println("OData endpoint: " + odata + "/airports('SFO')  (" + odata + "/$metadata)");
        String as2 = deployAS2Endpoint(module);
        System.out.println("AS2 endpoint: " + as2 + "/as2  (" + as2 + "/metadata)");
        startPolling(inbox);
        System.out.println("Polling " + inbox.toAbsolutePath() + " every 5 s (drop *.xml files there)");
        System.out.println("Press Ctrl+C to stop.");
        // Joining the current thread never returns, so the JVM stays up until the process is
        // killed.
        Thread.currentThread().join();
    }

    /** The module that creates the endpoints, taken through its lifecycle as the server does. */
    private static WebCreatorModule startModule() throws Exception {
        CustomModuleBean bean = new CustomModuleBean();
        bean.setUri("example-host");
        WebCreatorModule module = (WebCreatorModule) new WebCreatorModuleFactory().createModule(bean);
        module.init(null, null, UpdateListener.Registration.NOOP);
        module.prepare();
        module.activate();
        module.start();
        // These are the server's lifecycle steps in its order, with no application context, so
        // init gets nulls and a no-op update registration.
        module.adminToProduction();
        return module;
    }

    /**
     * Deploys the SOAP endpoint of echo.wsdl; its receiver hands each request to the integration
     * (ExampleListener). Returns the endpoint URL.
     */
    private static String deploySOAPEndpoint(WebCreatorModule module, Path samples) throws Exception {
        // There is no WSDL definition and no properties here; the receiver gets the WSDL as text
        // and as a file URI instead.
        CloudInvocationContextImpl context = new CloudInvocationContextImpl(null, new HashMap<>(), new HashMap<>());
        ExampleSOAPReceiver receiver = new ExampleSOAPReceiver(integration(context));
        Path wsdl = samples.resolve("echo.wsdl").toAbsolutePath();
        // echo.wsdl must exist in the samples folder, or startup fails here. It is read as UTF-8.
        receiver.setSOAPBindingWSDL(new String(Files.readAllBytes(wsdl), "UTF-8"));
        receiver.setExternalWSDL(wsdl.toUri());
        return deploy(module, SOAP_CONTEXT, receiver, context);
    }

    /**
     * Deploys the REST endpoint /orders/{id} (POST, JSON in and out, query parameter "expand") of
     * orders-rest.wsdl; its receiver translates each request to the XML of the WSDL's first schema
     * and hands it to the integration (ExampleListener), whose reply goes back as JSON. The endpoint
     * is unsecured. Returns the endpoint URL.
     */
    private static String deployRESTEndpoint(WebCreatorModule module, Path samples) throws Exception {
        // This is the named WSDL factory implementation; turning verbose off stops the reader from
        // printing progress messages.
        WSDLReader reader = WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl").newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        Definition wsdl = reader.readWSDL(samples.resolve("orders-rest.wsdl").toAbsolutePath().toUri().toString());
        // Arguments are key/value pairs. RequestElementName and ResponseElementName must be global
        // elements of the WSDL's first and second schemas, because the receiver builds their
        // QNames from those schemas' target namespaces.
        Map<String, String> ops = map("targetOperation", "execute", "HttpVerb", "POST", "ResourceURI", "/orders/{id}",
            "RequestMediaType", "application/json", "ResponseMediaType", "application/json", "QueryParameters", "expand",
            "RequestElementName", "order", "RequestElementNS", "http://example.com/orders",
            "ResponseElementName", "reply", "ResponseElementNS", "http://example.com/orders/reply",
            "CORSAllowedOrigin", "https://shop.example.com");
        CloudInvocationContextImpl context =
            new CloudInvocationContextImpl(wsdl, map("cloud.adapter.sdk.version", "21.2.1"), ops);
        // Schema 0 is the input and schema 1 the output. If the WSDL has a single schema,
        // outputSchema is null and replies go back as XML rather than JSON.
        context.setContextObject("inputSchema", ExampleRESTMessageHandler.schemaOf(wsdl, 0));
        context.setContextObject("outputSchema", ExampleRESTMessageHandler.schemaOf(wsdl, 1));
        // The flow name and version are the same as the ORDERS/1.0 tail of REST_CONTEXT.
        context.setContextObject("endpointProperties", map("flow.name", "ORDERS", "flow.version", "1.0"));
        ExampleRESTReceiver receiver = new ExampleRESTReceiver(integration(context));
        receiver.setInboundSecurityPolicyDisabled(true);
        // the identity that unsecured requests run as; without one they are answered 500
        AdminExecutor.setAdminSubject(new Subject());
        return deploy(module, REST_CONTEXT, receiver, context);
    }

    /**
     * Deploys the OData endpoint /airports(Code) (GET); its receiver wraps each request with its
     * key predicate and hands it to the integration (ExampleListener). Returns the endpoint URL.
     */
    private static String deployODataEndpoint(WebCreatorModule module) throws Exception {
        // The key property Code in the CSDL is the one that ResourceURI names in "(Code)".
        Map<String, String> ops = map("HttpVerb", "GET", "ResourceURI", "/airports(Code)", "ResponseMediaType",
            "application/json", "AllowedRequestMediaType", "application/json,application/xml", "targetOperation",
            "getAirport", "odataGeneratedCSDL", "<edmx:Edmx xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\" Version=\"4.0\">"
            + "<edmx:DataServices><Schema xmlns=\"http://docs.oasis-open.org/odata/ns/edm\" Namespace=\"Example\">"
            + "<EntityType Name=\"Airport\"><Key><PropertyRef Name=\"Code\"/></Key>"
            + "<Property Name=\"Code\" Type=\"Edm.String\"/></EntityType>"
            + "<EntityContainer Name=\"Airports\"><EntitySet Name=\"airports\" EntityType=\"Example.Airport\"/>"
            + "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>");
        Definition wsdl = WSDLFactory.newInstance().newDefinition();
        wsdl.setTargetNamespace("http://example.com/airports");
        CloudInvocationContextImpl context = new CloudInvocationContextImpl(wsdl, new HashMap<>(), ops);
        return deploy(module, ODATA_CONTEXT, new ExampleODataReceiver(integration(context)), context);
    }

    /**
     * Deploys the AS2 endpoint /as2 (POST), secured with the basic-auth policy: a request without
     * credentials is challenged. Its receiver hands each message to the integration
     * (ExampleListener). Returns the endpoint URL.
     */
    private static String deployAS2Endpoint(WebCreatorModule module) throws Exception {
        // This endpoint has no WSDL and keeps its security policy, unlike the REST endpoint, which
        // disables it.
        CloudInvocationContextImpl context = new CloudInvocationContextImpl(null, map("rest.inbound.security.configurable",
            "true", "security", "oracle/wss_http_token_service_policy"), map("HttpVerb", "POST", "ResourceURI", "/as2"));
        return deploy(module, AS2_CONTEXT, new ExampleAS2Receiver(integration(context)), context);
    }

    /**
     * Schedules the example poller on the folder: every 5 s it hands the next new *.xml file to the
     * integration (ExampleListener).
     */
    private static void startPolling(Path inbox) throws Exception {
        // the example host is the agent that scheduled polling asks for
        System.setProperty("cloud.cpi.agent.home", System.getProperty("cloud.cpi.agent.home", "."));
        // The shared scanner needs a work manager before any endpoint is registered.
        WorkScanner scanner = WorkScanner.getInstance();
        scanner.setup(new WorkManagerImpl("ExampleHost", null));
        // 5000 ms is the 5 s interval that main prints, so change both together. This listener is
        // separate from the ones that integration() creates.
        scanner.registerEndpoint(new CloudEndpointImpl(new ExampleListener()), new ExamplePoller(inbox.toFile()), "2", "5000");
    }

    /**
     * Arguments are key/value pairs, and a later duplicate key wins. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The integration's side: the endpoints through which receivers hand it their messages. */
    private static CloudEndpointFactoryImpl integration(CloudInvocationContext context) {
        // Each endpoint gets its own factory and listener. Receivers read their invocation context
        // from the context set here.
        CloudEndpointFactoryImpl endpoints = new CloudEndpointFactoryImpl();
        endpoints.setEndpoint(new CloudEndpointImpl(new ExampleListener()));
        endpoints.setCloudInvocationContext(context);
        return endpoints;
    }

    private static String deploy(WebCreatorModule module, String contextURI, BaseSOAPMessageReceiver receiver,
                                 CloudInvocationContext context) throws Exception {
        // The receiver and the endpoint context must share the same URI.
        receiver.setContextURI(contextURI);
        receiver.setLogger(new DefaultLoggingServiceImpl());
        CloudAdapterEndpointContext ctx = new CloudAdapterEndpointContext();
        ctx.setContextURI(contextURI);
        ctx.setCloudInvocationContext(context);
        ctx.setCloudMessageReceiver(receiver);
        ctx.setLogger(receiver.getLogger());
        // runs the receivers' post-response handlers (AS2)
        ctx.setWorkManager(new WorkManagerImpl(contextURI, null));
        ctx.setActivated(true);
        module.createEndPoint(ctx);
        // The host and port are those of the running web server, read only after the endpoint is
        // created.
        return "http://" + WebServer.getHost() + ":" + WebServer.getPort() + "/" + contextURI;
    }
}
