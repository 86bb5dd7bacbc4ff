package com.selrinia.cm.ui.card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.selrinia.cm.Intents;

/**
 * Listens to card related broadcasts and calls a specifed listener with
 * the received intent.
 */
public final class CardActionReceiver extends BroadcastReceiver {

    /**
     * One filter is shared by all receivers and lists every card action forwarded to the listener.
     */
    private static final IntentFilter INTENT_FILTER = createIntentFilter();

    @NonNull
    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selrinia.intent.action.CARD_ADDED");
        filter.addAction("com.selrinia.intent.action.CARD_UPDATED");
        filter.addAction("com.selrinia.intent.action.CARD_TRANSACTIONS_CHANGED");
        filter.addAction("com.selrinia.intent.action.CARD_COMMAND_SETS_CHANGED");
        filter.addAction("com.selrinia.intent.action.CARD_COMMAND_SET_RUNNING");
        filter.addAction("com.selrinia.intent.action.CARD_COMMAND_SET_TASK_COMPLETED");
        return filter;
    }

    private final OnCardActionListener mListener;

    /**
     * Constructs a receiver and calls the specified listener when a card related intent
     * is received.
     *
     * @param listener Listener that receives card action intents.
     */
    public CardActionReceiver(OnCardActionListener listener) {
        mListener = listener;
    }

    /**
     * Every matching broadcast is forwarded unchanged. Deciding whether it concerns a particular
     * card is left to the listener.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        mListener.onCardAction(intent);
    }

    /**
     * Registers the receiver on the specified context.
     *
     * @param context Context.
     */
    public final void register(Context context) {
        // Each register call must be paired with unregister on the same context.
        Intents.registerInternalReceiver(context, this, INTENT_FILTER);
    }

    /**
     * Unregisters the receiver from the specified context.
     *
     * @param context Context.
     */
    public final void unregister(Context context) {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // currently registered, so call this only after register.
        context.unregisterReceiver(this);
    }

    public interface OnCardActionListener {
        /**
         * Called when a card action intent has been received.
         *
         * @param intent Intent.
         */
        void onCardAction(Intent intent);
    }
}
