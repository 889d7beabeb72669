// Stand-in for Apache Cocoon 1.x's Formatter (the host, served by no registry): only the member the processors call.
package org.apache.cocoon.formatter;

import java.io.Writer;
import java.util.Dictionary;

import org.w3c.dom.Document;

public interface Formatter {
    void format(Document document, Writer writer, Dictionary parameters) throws Exception;
}
