// Stand-in for Apache Cocoon 1.x's Configurable (the host, served by no registry).
package org.apache.cocoon.framework;

public interface Configurable {
    void init(Configurations conf);
}
