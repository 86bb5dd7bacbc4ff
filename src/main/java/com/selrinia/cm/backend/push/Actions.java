/*
 * Routes a push message, given as JSON text, to the handler registered for its action. A static
 * map from action string to PushHandler is filled once when the class loads. handle parses the
 * text as a plain Message to read its action, reparses it into the handler's own message class
 * when that differs, and returns the handler's result. Unparseable text or no matching handler
 * gives false.
 */
package com.selrinia.cm.backend.push;

import android.content.Context;
import android.util.Log;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.push.model.Message;
import com.selrinia.cm.gson.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

@Internal
public class Actions {

	public static final String ACTION_CARD_ADDED = "CARD_ADDED";
	public static final String ACTION_CARD_UPDATED = "CARD_UPDATED";
	public static final String ACTION_CARD_TRANSACTIONS_CHANGED = "CARD_TRANSACTIONS_CHANGED";
	public static final String ACTION_CARD_COMMAND_SETS_CHANGED = "CARD_COMMAND_SETS_CHANGED";

	private static final String TAG = "Actions";
	/**
	 * Keyed by each handler's getAction(); a later handler with the same action would replace the
	 * earlier one.
	 */
	private static final Map<String, PushHandler> HANDLERS = new HashMap<>();

	static {
		add(new CardAddedPushHandler(ACTION_CARD_ADDED));
		add(new CardPushHandler(ACTION_CARD_UPDATED));
		add(new CardPushHandler(ACTION_CARD_TRANSACTIONS_CHANGED));
		add(new CommandSetsChangedPushHandler(ACTION_CARD_COMMAND_SETS_CHANGED));
	}

	private static void add(PushHandler pushHandler) {
		HANDLERS.put(pushHandler.getAction(), pushHandler);
	}

	@Blocking
	public final static boolean handle(Context ctxt, String jsonMessage) throws InterruptedException {
		try {
			final Gson gson = GsonHelper.getGson();
			final Message message = gson.fromJson(jsonMessage, Message.class);

			// A missing message, or a missing or unknown action, finds no handler and the method
			// returns false.
			PushHandler handler = message != null ? HANDLERS.get(message.action) : null;
			if (handler != null) {
				final Class<?> messageClass = handler.getMessageClass();
				// The first parse is reused when the handler wants plain Message;
				// CARD_COMMAND_SETS_CHANGED is parsed a second time as CommandSetsChangedMessage
				// so its command sets are read.
				return handler.handleMessage(ctxt, messageClass != Message.class ? (Message)gson.fromJson(jsonMessage, messageClass) : message);
			}
		}
		catch (JsonSyntaxException e) {
			Log.e(TAG, TAG + ".handle: Could not parse message", e);
		}
		return false;
	}

}
