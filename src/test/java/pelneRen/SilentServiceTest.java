package pelneRen;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class SilentServiceTest {
    // the system accepts the connections; nothing ever answers them
    @Test(timeout = 15000)
    public void aServiceThatNeverAnswersGivesAnErrorWithinTimeToComplete() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            String header = "<Url>http://localhost:" + silent.getLocalPort() + "/</Url><TimeToComplete>500</TimeToComplete>";
            String reply = Drive.process(CocoonNetwork.class, Drive.order(header));
            assertTrue(reply, reply.matches(".*</Request><Response><Error>[^<]*</Error></Response></Reply>"));
            reply = Drive.process(CocoonSOAP.class, Drive.order(header + "<TargetObjectURI>urn:stand-in</TargetObjectURI><Method>echo</Method>"));
            assertTrue(reply, reply.matches(".*</Request><Response><Error>[^<]*</Error></Response></Reply>"));
        }
    }
}
