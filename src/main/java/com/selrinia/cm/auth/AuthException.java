package com.selrinia.cm.auth;

/**
 * Exception used by authentication classes when a user needs to be authenticated but is not.
 */
public class AuthException extends RuntimeException {
    /**
     * Unchecked, so it can be thrown from promise callbacks and lambdas without declaring it.
     */
    public AuthException(String message) {
        super(message);
    }
}
