// Stand-in for Apache Cocoon 1.x's Configurations (the host, served by no registry): the processors only keep it.
package org.apache.cocoon.framework;

public class Configurations {
}
