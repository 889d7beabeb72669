// Stand-in for the web services the processors call (other programs): one HTTP server on loopback.
// /xml answers a POSTed XML document with that same document. /soap serves SOAP RPC, through
// Apache SOAP's own server classes, for one service, urn:stand-in, whose method echo takes the
// literal-XML element doc and returns it; an unknown service or method answers with a SOAP Fault.
// Usage: StandInService <port>
package example;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.RPCRouter;
import org.apache.soap.server.ServiceManager;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInService {
    public static final String SERVICE = "urn:stand-in";
    static final DeploymentDescriptor DESCRIPTOR = new DeploymentDescriptor();
    static {
        DESCRIPTOR.setID(SERVICE);
        DESCRIPTOR.setProviderType(DeploymentDescriptor.PROVIDER_JAVA);
        DESCRIPTOR.setServiceClass(StandInService.class.getName());
        DESCRIPTOR.setMethods(new String[] {"echo"});
    }

    public Element echo(Element doc) {
        return doc;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xml", exchange -> answer(exchange, 200, exchange.getRequestBody().readAllBytes()));
        ServiceManager services = new ServiceManager(null, null) {
            public DeploymentDescriptor query(String id) throws SOAPException {
                if (!SERVICE.equals(id))
                    throw new SOAPException(Constants.FAULT_CODE_SERVER_BAD_TARGET_OBJECT_URI, "no service " + id);
                return DESCRIPTOR;
            }
        };
        server.createContext("/soap", exchange -> soap(exchange, services));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in service on http://localhost:" + server.getAddress().getPort() + "/");
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void soap(HttpExchange exchange, ServiceManager services) throws IOException {
        SOAPContext requestContext = new SOAPContext();
        SOAPContext responseContext = new SOAPContext();
        Response response;
        int status = 200;
        try {
            Envelope envelope = Envelope.unmarshall(ExampleHost.parse(new InputSource(exchange.getRequestBody())).getDocumentElement());
            Call call = RPCRouter.extractCallFromEnvelope(services, envelope, requestContext);
            if (!RPCRouter.validCall(DESCRIPTOR, call))
                throw new SOAPException(Constants.FAULT_CODE_CLIENT, "no method " + call.getMethodName());
            response = RPCRouter.invoke(DESCRIPTOR, call, new StandInService(), requestContext, responseContext);
        } catch (Exception e) {
            SOAPException fault = e instanceof SOAPException ? (SOAPException) e : new SOAPException(Constants.FAULT_CODE_CLIENT, e.toString());
            response = new Response(null, null, new Fault(fault), null, null, null, responseContext);
            status = 500;
        }
        StringWriter envelope = new StringWriter();
        response.buildEnvelope().marshall(envelope, new SOAPMappingRegistry(), responseContext);
        answer(exchange, status, envelope.toString().getBytes("UTF-8"));
    }
}
