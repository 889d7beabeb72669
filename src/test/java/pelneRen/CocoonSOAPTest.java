package pelneRen;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import example.StandInService;

public class CocoonSOAPTest {
    static HttpServer service;
    static String url;

    @BeforeClass
    public static void startService() throws Exception {
        service = StandInService.start(0);
        url = "<Url>http://localhost:" + service.getAddress().getPort() + "/soap</Url>";
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @Test
    public void repliesWithTheRootElementTheServiceReturned() throws Exception {
        String request = Drive.order(url + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>echo</Method>");
        String reply = Drive.process(CocoonSOAP.class, request);
        assertTrue(reply, reply.endsWith("<Reply><Request>" + request + "</Request><Response><order>" + Drive.ITEMS + "</order></Response></Reply>"));
    }

    @Test
    public void errorsComeBackAsErrorDocuments() throws Exception {
        String reply = Drive.process(CocoonSOAP.class, Drive.order(url + "<Method>echo</Method>"));
        assertTrue(reply, reply.matches(".*\\?><Error>[^<]*\\.buildQuery no TargetObjectURI attribute</Error>"));
        reply = Drive.process(CocoonSOAP.class, Drive.order(url + "<TargetObjectURI>urn:stand-in</TargetObjectURI>"));
        assertTrue(reply, reply.matches(".*\\?><Error>[^<]*\\.buildQuery no Method attribute</Error>"));
        reply = Drive.process(CocoonSOAP.class, Drive.order(url + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>reverse</Method>"));
        assertTrue(reply, reply.matches(".*</Request><Response><Error>Fault: SOAP-ENV:Client [^<]*reverse[^<]*</Error></Response></Reply>"));
    }
}
