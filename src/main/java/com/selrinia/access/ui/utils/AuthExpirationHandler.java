package com.selrinia.access.ui.utils;

import android.content.Context;
import android.content.Intent;

import com.selrinia.access.R;
import com.selrinia.access.ui.StartActivity;
import com.selrinia.cm.auth.AuthManager;

/**
 * Tells the user when the sign-in has run out. The backend refused the access token held at the
 * time of AUTH_TOKEN_EXPIRED; while that token (or none) is all the app has, a notification leads
 * to the start screen, which signs out so that the user signs in again. Once a new token is held the notification goes away.
 */
public final class AuthExpirationHandler {

    private static final String PREFS = "auth_expiration";
    private static final String KEY_REFUSED_TOKEN = "refused_token";

    private AuthExpirationHandler() {
    }

    public static void setAuthTokenExpired(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_REFUSED_TOKEN, String.valueOf(currentToken(context))).apply();
        updateAuthExpired(context);
    }

    private static String currentToken(Context context) {
        return AuthManager.isAuthenticated(context) ? String.valueOf(AuthManager.getSession(context).getAccessToken()) : null;
    }

    public static void updateAuthExpired(Context context) {
        String refused = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFUSED_TOKEN, null);
        String current = currentToken(context);
        // Expired while a refused token is stored and either no token or that same token is held.
        // Any other token clears the record and hides the notification.
        boolean expired = refused != null && (current == null || refused.equals(current));
        if (expired) {
            Notifications.show(context, Notifications.ID_SIGN_IN, context.getString(R.string.auth_expired_title),
                    context.getString(R.string.auth_expired_text),
                    new Intent(context, StartActivity.class).setAction(StartActivity.ACTION_SIGN_OUT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_REFUSED_TOKEN).apply();
            Notifications.hide(context, Notifications.ID_SIGN_IN);
        }
    }
}
