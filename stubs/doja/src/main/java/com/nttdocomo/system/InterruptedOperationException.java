// Stand-in for the phone's DoJa runtime (com.nttdocomo.system.InterruptedOperationException): a store operation
// that did not complete.
package com.nttdocomo.system;

public class InterruptedOperationException extends Exception {
    public InterruptedOperationException(String message) {
        super(message);
    }
}
