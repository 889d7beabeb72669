package pelneRen;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.cocoon.processor.Processor;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

import example.ExampleHost;
import example.StandInService;

// Drives a processor as the example host does and gives its result as XML text.
class Drive {
    static HttpServer service;
    static final String ITEMS = "<item qty=\"2\">apple</item><item qty=\"1\">pear</item>";

    static String process(Class<?> processor, String request) throws Exception {
        Processor created = ExampleHost.create(processor.getName());
        // Cocoon creates its processors when it starts, well before the first request: let the worker thread start
        Thread worker = created instanceof CocoonSOAP ? ((CocoonSOAP) created).wsi : ((CocoonNetwork) created).wsi;
        // Only WAITING ends this loop: a worker that is timed-waiting or has ended keeps it
        // spinning.
        while (worker.getState() != Thread.State.WAITING)
            Thread.sleep(1);
        StringWriter out = new StringWriter();
        ExampleHost.run(created, new InputSource(new StringReader(request)), out);
        return out.toString();
    }

    // the stand-in service, started once on a port the system picks
    static String url(String path) throws Exception {
        if (service == null)
            service = StandInService.start(0);
        return "http://localhost:" + service.getAddress().getPort() + path;
    }

    /**
     * The header text goes in unescaped, so it must be well-formed XML.
     */
    static String order(String header) {
        return "<order><WebServiceHeader>" + header + "</WebServiceHeader>" + ITEMS + "</order>";
    }
}
