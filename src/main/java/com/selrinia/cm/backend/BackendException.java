/*
 * Exception carrying the HTTP status code and the request of a failed backend call, so callers can
 * test the status and log method and URL.
 */
package com.selrinia.cm.backend;

import okhttp3.Request;

public class BackendException extends Exception {

    /**
     * Marked transient, so Java serialization of the exception leaves the request out.
     */
    private final transient Request mRequest;
    private final int mStatusCode;

    BackendException(Request request, int statusCode, String message) {
        super(message);
        mRequest = request;
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "BackendException: HTTP " + mStatusCode + " (" + getMessage() + ") for "
                + mRequest.method() + " " + mRequest.url();
    }
}
