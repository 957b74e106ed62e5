/*
 * Checked exception that adds no fields or behaviour; every constructor forwards its arguments to
 * Exception unchanged.
 */
package io.talriria.wallet.core.btc.exception;

public class RequestAlreadySignedException extends Exception {

    public RequestAlreadySignedException() {

    }

    public RequestAlreadySignedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public RequestAlreadySignedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestAlreadySignedException(String message) {
        super(message);
    }

    /**
     * Throwable's single-cause constructor sets the message to cause.toString() when the cause is
     * non-null, and to null otherwise.
     */
    public RequestAlreadySignedException(Throwable cause) {
        super(cause);
    }
}
