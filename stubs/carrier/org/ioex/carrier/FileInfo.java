// Stand-in for the carrier SDK (org.ioex.carrier): what a node knows about one file transfer.
package org.ioex.carrier;

public class FileInfo {
    private final FileTransmissionDirection direction;

    FileInfo(FileTransmissionDirection direction) {
        this.direction = direction;
    }

    public FileTransmissionDirection getDirection() {
        return direction;
    }
}
