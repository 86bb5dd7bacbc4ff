/*
 * Treats a card-added push like any card push, but only when the card named by its "card" link is
 * not yet in the session cache.
 */
package com.selrinia.cm.backend.push;

import android.content.Context;

import com.selrinia.cm.Session;
import com.selrinia.cm.backend.push.model.Message;

import java.util.concurrent.ExecutionException;

class CardAddedPushHandler extends CardPushHandler<Message> {

	public CardAddedPushHandler(String action) {
		super(action, Message.class);
	}

	@Override
	protected boolean checkIfMessageShouldBeHandled(Context ctxt, Message message) throws InterruptedException, ExecutionException {
		// get() blocks for the cache lookup; a failure surfaces as ExecutionException, which
		// CardPushHandler turns into false.
		return !Session.getSession(ctxt).isCardInCache(message.getLink(CardPushHandler.REL_CARD)).get();
	}

}
