/*
 * Treats a backend error with HTTP status 419 or 401 as an expired login: it broadcasts an
 * internal auth-token-expired intent that carries the exception.
 */
package com.selrinia.cm.utils;

import android.content.Context;
import android.content.Intent;

import com.selrinia.cm.Intents;
import com.selrinia.cm.backend.BackendHelper;

import java.net.HttpURLConnection;

public class AuthUtils {
    private static final int HTTP_AUTHENTICATION_TIMEOUT = 419;

    public static boolean handleInvalidToken(Context context, Exception exc) {
        if(BackendHelper.isHttpError(exc, HTTP_AUTHENTICATION_TIMEOUT) ||
                BackendHelper.isHttpError(exc, HttpURLConnection.HTTP_UNAUTHORIZED)) {
            context.sendBroadcast(Intents.createInternalIntent(
                    context,
                    new Intent("com.selrinia.intent.action.AUTH_TOKEN_EXPIRED")
                    .putExtra("com.selrinia.intent.extra.EXCEPTION", exc)
            ));

            // True tells the caller the error was consumed, while false leaves it to other
            // handling.
            return true;
        } else {
            return false;
        }
    }
}
