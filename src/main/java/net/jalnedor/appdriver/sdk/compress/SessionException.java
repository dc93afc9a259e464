package net.jalnedor.appdriver.sdk.compress;

/**
 * Wraps a failure while a session is created, saved, read or sent.
 */
public class SessionException extends Exception {
    /**
     * Keeps the underlying failure as the cause, so callers can inspect it.
     */
    public SessionException(Throwable cause) {
        super(cause);
    }
}
