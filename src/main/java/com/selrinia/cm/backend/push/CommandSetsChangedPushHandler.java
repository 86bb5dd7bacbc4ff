/*
 * Handles a command-sets-changed push for a card. For each command set listed in the message it
 * asks the session for that set by name and version and waits for it. It then adds the set names
 * to the intent that CardPushHandler builds, so receivers learn which sets changed.
 */
package com.selrinia.cm.backend.push;

import android.content.Context;
import android.content.Intent;

import com.selrinia.cm.Session;
import com.selrinia.cm.backend.push.model.CommandSetsChangedMessage;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

class CommandSetsChangedPushHandler extends CardPushHandler<CommandSetsChangedMessage> {

	public CommandSetsChangedPushHandler(String action) {
		super(action, CommandSetsChangedMessage.class);
	}

	@Override
	protected void handleCardMessage(Context ctxt, CommandSetsChangedMessage message, Card card) throws InterruptedException, ExecutionException {
		final Session session = Session.getSession(ctxt);
		for (CommandSet cs : message.getCommandSets()) {
			// Each get() blocks in turn, so the sets load one after another; a failure throws
			// ExecutionException, handleMessage returns false and no broadcast is sent.
			session.getCommandSet(card, cs.getName(), cs.getVersion(), false).get();
		}
	}

	@Override
	protected Intent createCardActionIntent(Context ctxt, CommandSetsChangedMessage message, Card card) {
		// Names keep the message's order, e.g. sets A and B give [A, B]; versions are not
		// included.
		final ArrayList<String> commandSetNames = CollectionUtils.map(message.getCommandSets(), new ArrayList<String>(), new CollectionUtils.UnaryFunction<CommandSet, String>() {

			@Override
			public String run(CommandSet value) {
				return value.getName();
			}

		});

		return super.createCardActionIntent(ctxt, message, card)
				.putStringArrayListExtra("com.selrinia.intent.extra.COMMAND_SET_NAMES", commandSetNames);
	}

}
