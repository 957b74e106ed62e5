/*
 * Checked exception holding only a message and a cause; any method that throws it must declare it
 * or catch it.
 */
package io.talriria.wallet.core.btc.exception;

public class SigningTransactionFailedException extends Exception {

    public SigningTransactionFailedException() {

    }

    public SigningTransactionFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Keeps the given message as is and records the cause for getCause; either may be null.
     */
    public SigningTransactionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SigningTransactionFailedException(String message) {
        super(message);
    }

    public SigningTransactionFailedException(Throwable cause) {
        super(cause);
    }
}
