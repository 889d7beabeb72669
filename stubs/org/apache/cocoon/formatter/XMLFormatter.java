// Stand-in for Apache Cocoon 1.x's XMLFormatter (the host, served by no registry): writes the document as XML text.
package org.apache.cocoon.formatter;

import java.io.Writer;
import java.util.Dictionary;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLFormatter implements Formatter {
    public void format(Document document, Writer writer, Dictionary parameters) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
    }
}
