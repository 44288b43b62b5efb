// Stand-in for the carrier SDK (org.ioex.carrier): which way a file goes, seen from one node.
package org.ioex.carrier;

public enum FileTransmissionDirection {
    Send,
    Receive
}
