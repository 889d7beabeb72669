/*
 * Checks that CocoonNetwork and CocoonSOAP both stop waiting on a service once TimeToComplete, 500
 * ms here, runs out, and report it as an Error inside Response while keeping the Request. The
 * JUnit timeouts turn a processor that hangs into a failed test rather than a stuck build.
 */
package pelneRen;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SilentServiceTest {
    // the system accepts the connections; nothing ever answers them
    @Test(timeout = 15000)
    public void aServiceThatNeverAnswersGivesAnErrorWithinTimeToComplete() throws Exception {
        // Accept is never called, yet connects still complete through the socket's backlog; the
        // socket stays open for both calls and closes after them.
        try (ServerSocket silent = new ServerSocket(0)) {
            String header = "<Url>http://localhost:" + silent.getLocalPort() + "/</Url><TimeToComplete>500</TimeToComplete>";
            String reply = Drive.process(CocoonNetwork.class, Drive.order(header));
            assertTrue(reply, reply.matches(".*</Request><Response><Error>[^<]*</Error></Response></Reply>"));
            reply = Drive.process(CocoonSOAP.class, Drive.order(header + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>echo</Method>"));
            assertTrue(reply, reply.matches(".*</Request><Response><Error>[^<]*</Error></Response></Reply>"));
        }
    }

    // the service answers a byte every 100 ms for 10 s: no single read waits past TimeToComplete
    @Test(timeout = 30000)
    public void aServiceSlowerThanTimeToCompleteGivesAnErrorWithinIt() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool runs each exchange on its own thread, so the SOAP request is not queued
        // behind the first handler, which keeps writing for about 10 s after CocoonNetwork gives
        // up.
        ExecutorService answering = Executors.newCachedThreadPool();
        slow.setExecutor(answering);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    body.write(' ');
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        });
        slow.start();
        try {
            String header = "<Url>http://localhost:" + slow.getAddress().getPort() + "/</Url><TimeToComplete>500</TimeToComplete>";
            long start = System.currentTimeMillis();
            String reply = Drive.process(CocoonNetwork.class, Drive.order(header));
            // The 5000 ms bound is far below the 10 s the body takes, so a processor that reads to
            // the end fails here even though the 30 s JUnit timeout would not trip.
            assertTrue(reply, reply.endsWith("doesn't answer</Error></Response></Reply>") && System.currentTimeMillis() - start < 5000);
            start = System.currentTimeMillis();
            reply = Drive.process(CocoonSOAP.class, Drive.order(header + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>echo</Method>"));
            assertTrue(reply, reply.endsWith("doesn't answer</Error></Response></Reply>") && System.currentTimeMillis() - start < 5000);
        } finally {
            // shutdownNow interrupts handlers still sleeping, and their caught
            // InterruptedException ends the write loop.
            slow.stop(0);
            answering.shutdownNow();
        }
    }
}
