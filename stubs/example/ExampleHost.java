// The example start. It does the part of the Cocoon 1.x host (served by no registry) for one request:
// creates the processor, initialises it, parses the request file, processes it and prints the result.
// Usage: ExampleHost <processor class> <request file>
package example;

import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cocoon.formatter.XMLFormatter;
import org.apache.cocoon.framework.Configurable;
import org.apache.cocoon.framework.Configurations;
import org.apache.cocoon.framework.Director;
import org.apache.cocoon.processor.Processor;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ExampleHost {
    public static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(source);
    }

    public static Processor create(String processorClass) throws Exception {
        Processor processor = (Processor) Class.forName(processorClass).getDeclaredConstructor().newInstance();
        if (processor instanceof Configurable)
            ((Configurable) processor).init(new Configurations());
        processor.init(new Director() {});
        return processor;
    }

    public static void run(Processor processor, InputSource request, Writer out) throws Exception {
        Hashtable parameters = new Hashtable();
        new XMLFormatter().format(processor.process(parse(request), parameters), out, parameters);
    }

    public static void main(String[] args) throws Exception {
        Processor processor = create(args[0]);
        Writer out = new OutputStreamWriter(System.out, "UTF-8");
        run(processor, new InputSource(new FileInputStream(args[1])), out);
        out.write(System.lineSeparator());
        out.flush();
    }
}
