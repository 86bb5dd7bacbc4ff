/*
 * Moves push handling off the main thread. enqueueWork packs a received FCM RemoteMessage into an
 * intent and queues it as a JobIntentService job. onHandleWork later reads the "message" data
 * entry and passes that JSON text to Actions.handle, whose blocking calls are allowed on this
 * worker thread.
 */
package com.selrinia.cm.backend.push.fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.selrinia.cm.backend.push.Actions;
import com.google.firebase.messaging.RemoteMessage;

public class FcmJobIntentService extends JobIntentService {

	/**
	 * The same job id is used each time work for this service is enqueued.
	 */
	public static final int JOB_ID = 10000001;
	private static final String TAG = "FCM";
	private static final String EXTRA_REMOTE_MSG = "remoteMsg";

	static void enqueueWork(Context context, RemoteMessage remoteMsg) {
		final Intent work = new Intent();
		work.putExtra(EXTRA_REMOTE_MSG, remoteMsg);
		enqueueWork(context, FcmJobIntentService.class, JOB_ID, work);
	}

	@Override
	public void onHandleWork(@NonNull Intent intent) {
		Log.e(TAG, "onHandleWork");
		final RemoteMessage remoteMessage = intent.getExtras().getParcelable(EXTRA_REMOTE_MSG);
		final String message = remoteMessage.getData().get("message");
		try {
			Actions.handle(this, message);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag; the push is not handled further.
			Thread.currentThread().interrupt();
		}
	}
}
