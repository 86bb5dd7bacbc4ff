package com.selrinia.account.backend;

/**
 * ErrorHelper is a class used to identify different errors returned by the Backend API.
 * The class is provided with the model used to identify common error codes.
 *
 */

public abstract class ErrorHelper {

    /**
     * Same -1 that parseError puts in the code when the body is not JSON.
     */
    public static final int NO_REPLY = -1;
    public static final int HTTP_NOT_AUTHORIZED = 401;
    public static final int HTTP_TOKEN_EXPIRED = 419;
    /**
     * Shares 401 with HTTP_NOT_AUTHORIZED, so the code alone cannot tell the two apart; the
     * endpoint called decides.
     */
    public static final int EMAIL_EXISTS = 401;
    public static final int UNKNOWN_USER = 408;
    public static final int INVALID_CODE = 405;
    public static final int EMAIL_NOT_APPROVED = 410;
    public static final int INVALID_EMAIL_FORMAT = 409;
    public static final int INVALID_PASSWORD = 406;
    public static final int INVALID_CREDENTIALS = 407;
    public static final int RECAPTCHA_FAILED = 600;

}
