package com.selrinia.cm.ui.card;

import android.content.Intent;
import android.os.Bundle;

import com.selrinia.cm.Intents;
import com.selrinia.cm.Session;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.ui.ItemComponent;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public interface CardComponent extends ItemComponent<Card> {

    /**
     * Called when an intent carrying information or commands related to a card is
     * received.
     *
     * @param actionIntent The received intent
     * @param matchesCard Indicates if the intent matches the card being watched
     */
    void onCardAction(Intent actionIntent, boolean matchesCard);

    /**
     * Base card component implementation that handles data initialization.
     */
    class Delegate implements CardActionReceiver.OnCardActionListener {

        private final CardComponent mComponent;
        /**
         * The delegate is its own listener, so every card broadcast passes through onCardAction
         * below before it reaches the component.
         */
        private final CardActionReceiver mCardActionReceiver = new CardActionReceiver(this);

        public Delegate(CardComponent component) {
            mComponent = component;
        }

        @Override
        public final void onCardAction(Intent actionIntent) {
            // The intent is compared with the component's own card arguments. Intents for other
            // cards are still forwarded, with matchesCard set to false.
            boolean match = Intents.CardBundle.isSame(mComponent.getArgs(),
                    actionIntent.getExtras());
            mComponent.onCardAction(actionIntent, match);
        }

        /**
         * Callback to register to receive card action.
         *
         * @see #onCardAction(Intent)
         */
        public void onStart() {
            // Pair with onStop, because unregistering without a prior registration throws.
            mCardActionReceiver.register(mComponent.getContext());
        }

        /**
         * Callback to stop receiving card action.
         *
         * @see #onCardAction(Intent)
         */
        public void onStop() {
            mCardActionReceiver.unregister(mComponent.getContext());
        }

        /**
         * @see ItemComponent#getItem(Bundle)
         */
        public final Promise<Card> getItem(Bundle args) {
            // A bundle without a card URI rejects the promise instead of throwing, so callers see
            // the error through the promise.
            String cardUri = Intents.CardBundle.getUri(args);
            if (cardUri != null) {
                return Session.getSession(mComponent.getContext())
                        .getCard(cardUri, false);
            } else {
                return JQ.reject(new IllegalStateException("Invalid card bundle"));
            }
        }
    }
}
