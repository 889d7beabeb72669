// Stand-in for Apache Cocoon 1.x's Processor (the host, served by no registry): only the members the processors implement.
package org.apache.cocoon.processor;

import java.util.Dictionary;

import org.apache.cocoon.framework.Director;
import org.w3c.dom.Document;

public interface Processor {
    void init(Director director);
    boolean hasChanged(Object context);
    Document process(Document document, Dictionary parameters);
}
