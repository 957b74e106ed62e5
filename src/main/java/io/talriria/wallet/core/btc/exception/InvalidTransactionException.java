/*
 * Checked exception carrying only what Exception stores, so every caller must catch it or declare
 * it.
 */
package io.talriria.wallet.core.btc.exception;

public class InvalidTransactionException extends Exception {

    /**
     * Message and cause both stay null here.
     */
    public InvalidTransactionException() {

    }

    /**
     * False for writableStackTrace skips filling in the stack trace, and false for
     * enableSuppression drops suppressed exceptions.
     */
    public InvalidTransactionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public InvalidTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTransactionException(String message) {
        super(message);
    }

    public InvalidTransactionException(Throwable cause) {
        super(cause);
    }
}
