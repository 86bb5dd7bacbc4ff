/*
 * Turns the wallet events that the EventService base class dispatches into notifications: four
 * card events post a notification, three are ignored, and an expired token is passed on to
 * AuthExpirationHandler. Each card notification uses the hash of the card URI as its id, so a
 * later event for the same card replaces the earlier notification. Tapping it opens StartActivity
 * with the card's URI as an extra.
 */
package com.selrinia.access.event;

import android.content.Intent;

import com.selrinia.access.R;
import com.selrinia.access.ui.StartActivity;
import com.selrinia.access.ui.utils.AuthExpirationHandler;
import com.selrinia.access.ui.utils.Notifications;
import com.selrinia.cm.EventService;
import com.selrinia.cm.Intents;
import com.selrinia.cm.backend.wallet.model.Card;

import java.util.concurrent.Future;

import se.code77.jq.Value;

/**
 * The app's handling of card and sign-in events in the background: it tells the user, through a
 * notification per key, what a key needs; a tap opens the app on it.
 */
public class AccessEventService extends EventService {

    private Future<Void> notify(Card card, int textRes) {
        // The intent carries only the card URI. FLAG_ACTIVITY_NEW_TASK is needed because a
        // service, not an activity, starts StartActivity.
        Intent open = new Intent(this, StartActivity.class).putExtras(Intents.CardBundle.from(card))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A card without a name gets an empty string in the message text, never "null".
        String name = card.getName() != null ? card.getName().getValue() : "";
        // The id comes from the card URI, so the install, failure and approval messages for one
        // card share one slot, and each new one overwrites the one before.
        Notifications.show(this, card.getUri().hashCode(), getString(R.string.app_name), getString(textRes, name), open);
        return Value.VOID;
    }

    @Override
    protected Future<Void> onCardApprovalNeeded(Card card) {
        return notify(card, R.string.notify_key_offered);
    }

    @Override
    protected Future<Void> onCardDeviceNeeded(Card card) {
        return notify(card, R.string.notify_key_needs_device);
    }

    @Override
    protected Future<Void> onInstallPassiveCard(Card card) {
        return notify(card, R.string.notify_key_install_card);
    }

    @Override
    protected Future<Void> onCardInstalled(Card card, int version, boolean success) {
        return notify(card, success ? R.string.notify_key_installed : R.string.notify_key_install_failed);
    }

    /**
     * These three events change nothing the user must act on, so they finish at once and post
     * nothing.
     */
    @Override
    protected Future<Void> onCardDeviceSelected(Card card) {
        return Value.VOID;
    }

    @Override
    protected Future<Void> onCardApprovalStatusUpdated(Card card) {
        return Value.VOID;
    }

    @Override
    protected Future<Void> onCardValidityUpdated(Card card) {
        return Value.VOID;
    }

    @Override
    protected Future<Void> onAuthTokenExpired() {
        // Records the refused token, then shows or hides the sign-in notification to match.
        AuthExpirationHandler.setAuthTokenExpired(this);
        return Value.VOID;
    }
}
