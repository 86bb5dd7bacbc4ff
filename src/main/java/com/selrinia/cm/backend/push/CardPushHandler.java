/*
 * Base handling for pushes about one card. The final handleMessage fixes the order: run the check
 * hook, fetch the card by the message's "card" link, run handleCardMessage, then broadcast an
 * intent named after the action. Subclasses change behaviour only through these three hooks.
 */
package com.selrinia.cm.backend.push;

import android.content.Context;
import android.content.Intent;

import com.selrinia.cm.Intents;
import com.selrinia.cm.Session;
import com.selrinia.cm.auth.AuthException;
import com.selrinia.cm.backend.push.model.Message;
import com.selrinia.cm.backend.wallet.model.Card;

import java.util.concurrent.ExecutionException;

class CardPushHandler<M extends Message> extends PushHandler<M> {

	public static final String REL_CARD = "card";

	public CardPushHandler(String action) {
		this(action, (Class<M>)Message.class);
	}

	protected CardPushHandler(String action, Class<M> messageClass) {
		super(action, messageClass);
	}

	@Override
	public final boolean handleMessage(Context ctxt, M message) throws InterruptedException {
		try {
			if (checkIfMessageShouldBeHandled(ctxt, message)) {
				// get() blocks until the session returns the card, so this must run off the main
				// thread, as FcmJobIntentService does.
				final Card card = Session.getSession(ctxt).getCard(message.getLink(REL_CARD), true).get();
				handleCardMessage(ctxt, message, card);
				// Sent only after handleCardMessage returns, so receivers see the subclass's work
				// already done.
				ctxt.sendBroadcast(createCardActionIntent(ctxt, message, card));
			}
			// A message the check declines still counts as handled and returns true; only an
			// AuthException or a failed future gives false.
			return true;
		}
		catch (AuthException e) {
			// Not logged in; the message stays unhandled
		}
		catch (ExecutionException e) {
			// The message could not be handled
		}
		return false;
	}

	protected Intent createCardActionIntent(Context ctxt, M message, Card card) {
		// For example, action CARD_UPDATED becomes "com.selrinia.intent.action.CARD_UPDATED".
		// UPDATED_FIELDS may be null.
		return Intents.createCardActionIntent(ctxt, "com.selrinia.intent.action." + message.action, card)
				.putStringArrayListExtra("com.selrinia.intent.extra.UPDATED_FIELDS", message.updatedFields);
	}

	/**
	 * Accepts every message by default; exceptions thrown by an override are caught in
	 * handleMessage like fetch failures.
	 */
	protected boolean checkIfMessageShouldBeHandled(Context ctxt, M message) throws InterruptedException, ExecutionException {
		return true;
	}

	protected void handleCardMessage(Context ctxt, M message, Card card) throws InterruptedException, ExecutionException {
	}

}
