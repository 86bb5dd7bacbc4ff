/*
 * Common base for push handlers: each holds the action string it answers and the Message class its
 * JSON must be parsed into, and defines handleMessage.
 */
package com.selrinia.cm.backend.push;

import android.content.Context;

import com.selrinia.cm.backend.push.model.Message;

abstract class PushHandler<M extends Message> {

	static final String TAG = "Push";

	private final String mAction;
	private final Class<M> mMessageClass;

	PushHandler(String action, Class<M> messageClass) {
		mAction = action;
		mMessageClass = messageClass;
	}

	public final String getAction() {
		return mAction;
	}

	public Class<M> getMessageClass() {
		return mMessageClass;
	}

	/**
	 * The returned flag becomes the result of Actions.handle.
	 */
	public abstract boolean handleMessage(Context ctxt, M message) throws InterruptedException;

}
