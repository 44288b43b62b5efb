// Stand-in for the carrier SDK (org.ioex.carrier): the checked error its calls throw.
package org.ioex.carrier.exceptions;

public class IOEXException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public IOEXException(int errorCode, String message) {
        super(message + " (0x" + Integer.toHexString(errorCode) + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
