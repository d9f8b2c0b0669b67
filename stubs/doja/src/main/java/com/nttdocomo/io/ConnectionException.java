// Stand-in for the phone's DoJa runtime (com.nttdocomo.io.ConnectionException).
package com.nttdocomo.io;

import java.io.IOException;

public class ConnectionException extends IOException {
    /** Status of a reply whose HTTP code is not 2xx. */
    public static final int HTTP_ERROR = 1;
    /** Status of a connection that could not be made. */
    public static final int NO_RESOURCES = 2;

    private final int status;

    public ConnectionException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
