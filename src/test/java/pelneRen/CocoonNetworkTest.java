package pelneRen;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class CocoonNetworkTest {
    @Test
    public void repliesWithTheRequestAndTheDocumentSentWithoutItsHeader() throws Exception {
        String request = Drive.order("<Url>" + Drive.url("/xml") + "</Url>");
        String reply = Drive.process(CocoonNetwork.class, request);
        assertTrue(reply, reply.endsWith("<Reply><Request>" + request + "</Request><Response><order>" + Drive.ITEMS + "</order></Response></Reply>"));
    }

    @Test
    public void errorsComeBackAsErrorDocuments() throws Exception {
        String reply = Drive.process(CocoonNetwork.class, "<order>" + Drive.ITEMS + "</order>");
        assertTrue(reply, reply.matches(".*\\?><Error>[^<]*\\.processQuery no WebServiceHeader</Error>"));
        reply = Drive.process(CocoonNetwork.class, Drive.order("<TimeToComplete>500</TimeToComplete>"));
        assertTrue(reply, reply.matches(".*\\?><Error>[^<]*\\.buildQuery no url attribute</Error>"));
        int closedPort;
        // Closing the socket when the block ends leaves a port the system just handed out, most
        // likely with nothing listening, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        reply = Drive.process(CocoonNetwork.class, Drive.order("<Url>http://localhost:" + closedPort + "/xml</Url>"));
        assertTrue(reply, reply.matches(".*</Request><Response><Error>java\\.net\\.ConnectException[^<]*</Error></Response></Reply>"));
    }
}
