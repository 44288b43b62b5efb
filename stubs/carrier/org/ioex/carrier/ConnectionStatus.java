// Stand-in for the carrier SDK (org.ioex.carrier): whether a node or a friend is online.
package org.ioex.carrier;

public enum ConnectionStatus {
    Connected,
    Disconnected
}
