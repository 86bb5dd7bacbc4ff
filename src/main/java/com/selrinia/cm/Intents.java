/*
 * Keeps the app's broadcasts inside the app. Outgoing intents are limited to this package, and on
 * API 33 and later receivers are registered as not exported. CardBundle is the one extra format
 * for card broadcasts: it carries just the card URI, so receivers look the card up themselves, as
 * MainActivity does through Session.
 */
package com.selrinia.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.selrinia.cm.backend.wallet.model.Card;

/**
 * Broadcasts that stay inside the app: they are sent to this package only, and receivers are not
 * exported.
 */
public final class Intents {

    private Intents() {
    }

    public static Intent createInternalIntent(Context context, String action) {
        return createInternalIntent(context, new Intent(action));
    }

    public static Intent createInternalIntent(Context context, Intent intent) {
        // Changes the given intent in place and returns that same instance.
        return intent.setPackage(context.getPackageName());
    }

    public static Intent createCardActionIntent(Context context, String action, Card card) {
        // Only the URI goes into the extras; the card's other data is not sent.
        return createInternalIntent(context, action).putExtras(CardBundle.from(card));
    }

    public static Intent registerInternalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from TIRAMISU on. Earlier releases fall back to the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    /**
     * The extras that name a card.
     */
    public static final class CardBundle {

        private static final String EXTRA_CARD_URI = "com.selrinia.intent.extra.CARD_URI";

        private CardBundle() {
        }

        public static Bundle from(Card card) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_CARD_URI, card.getUri());
            return bundle;
        }

        @Nullable
        public static String getUri(@Nullable Bundle bundle) {
            // Gives null for a null bundle or one without the URI extra.
            return bundle != null ? bundle.getString(EXTRA_CARD_URI) : null;
        }

        public static boolean isSame(@Nullable Bundle a, @Nullable Bundle b) {
            String uri = getUri(a);
            // Two bundles that both lack a URI do not count as the same card; the result is false.
            return uri != null && uri.equals(getUri(b));
        }
    }
}
