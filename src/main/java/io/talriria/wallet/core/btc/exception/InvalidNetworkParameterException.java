/*
 * Checked exception with no state of its own; each constructor hands its arguments straight to
 * Exception.
 */
package io.talriria.wallet.core.btc.exception;

public class InvalidNetworkParameterException extends Exception {

    /**
     * Leaves both the message and the cause null.
     */
    public InvalidNetworkParameterException() {

    }

    /**
     * With writableStackTrace false no stack trace is recorded, and with enableSuppression false
     * any addSuppressed call is ignored.
     */
    public InvalidNetworkParameterException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public InvalidNetworkParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidNetworkParameterException(String message) {
        super(message);
    }

    public InvalidNetworkParameterException(Throwable cause) {
        super(cause);
    }
}
