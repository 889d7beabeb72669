package pelneRen;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CocoonSOAPTest {
    @Test
    public void repliesWithTheRootElementTheServiceReturned() throws Exception {
        String url = "<Url>" + Drive.url("/soap") + "</Url>";
        String request = Drive.order(url + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>echo</Method>");
        String reply = Drive.process(CocoonSOAP.class, request);
        // echo returns its doc element, so Response holds the order minus its WebServiceHeader.
        assertTrue(reply, reply.endsWith("<Reply><Request>" + request + "</Request><Response><order>" + Drive.ITEMS + "</order></Response></Reply>"));
    }

    @Test
    public void errorsComeBackAsErrorDocuments() throws Exception {
        String url = "<Url>" + Drive.url("/soap") + "</Url>";
        String reply = Drive.process(CocoonSOAP.class, Drive.order(url + "<Method>echo</Method>"));
        // Missing header fields fail before any call, as a bare Error root.
        assertTrue(reply, reply.matches(".*\\?><Error>[^<]*\\.buildQuery no TargetObjectURI attribute</Error>"));
        reply = Drive.process(CocoonSOAP.class, Drive.order(url + "<TargetObjectURI>urn:stand-in</TargetObjectURI>"));
        assertTrue(reply, reply.matches(".*\\?><Error>[^<]*\\.buildQuery no Method attribute</Error>"));
        reply = Drive.process(CocoonSOAP.class, Drive.order(url + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>reverse</Method>"));
        // reverse is not deployed, so the service answers with a Client Fault, reported inside
        // Response.
        assertTrue(reply, reply.matches(".*</Request><Response><Error>Fault: SOAP-ENV:Client [^<]*reverse[^<]*</Error></Response></Reply>"));
    }
}
