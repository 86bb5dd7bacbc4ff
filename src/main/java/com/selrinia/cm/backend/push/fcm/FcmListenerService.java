/*
 * Receives FCM callbacks: each incoming message is queued for background handling, and each new
 * token goes to FcmUtils to update the host record.
 */
package com.selrinia.cm.backend.push.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmListenerService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		FcmJobIntentService.enqueueWork(this, message);
	}

	@Override
	public void onNewToken(String token) {
		FcmUtils.updateHost(this, token);
	}

}
