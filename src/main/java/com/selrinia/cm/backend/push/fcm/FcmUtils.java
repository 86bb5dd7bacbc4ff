/*
 * Keeps the backend's host record in step with the device's push token. addHost fetches the token
 * and registers a new host with an FCM callback. updateHost compares the session host's callback
 * with one built from the token and sends an update only when they differ. Both chains end in
 * notifyHostRegistered, which sends a local HOST_REGISTERED broadcast whenever a host comes back.
 */
package com.selrinia.cm.backend.push.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinia.cm.Session;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Host;
import com.selrinia.cm.utils.GmsUtils;

import java.util.Objects;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class FcmUtils {

	private static final String TAG = "FcmUtils";

	private FcmUtils() {
	}

	private static Host.Callback createCallback(String token) {
		return new Host.Callback(Host.Callback.Type.FCM, token);
	}

	private static Future<Host> notifyHostRegistered(Context ctxt, Host host) {
		// A null host, as when the callback was already current, resolves to null with no
		// broadcast.
		if (host != null) {
			LocalBroadcastManager.getInstance(ctxt).sendBroadcast(new Intent("com.selrinia.intent.action.HOST_REGISTERED"));
		}
		return Value.wrap(host);
	}

	public static Promise<Host> addHost(Context ctxt) {
		return GmsUtils.getInstanceIdToken().then(token -> {
			return WalletApi.Hosts.add(Host.create(ctxt).setCallback(createCallback(token))).call(ctxt);
		}).then(host -> notifyHostRegistered(ctxt, host));
	}

	static Promise<Host> updateHost(Context ctxt, String token) {
		// Without authentication the promise resolves to null at once, with no request and no
		// broadcast.
		if (AuthManager.isAuthenticated(ctxt)) {
			return Session.getSession(ctxt).getHost().then(host -> {
				final Host.Callback callback = createCallback(token);
				// A host with no callback never equals the new one, so it always gets updated;
				// matching callbacks skip the PUT.
				if (!Objects.equals(host.getCallback(), callback)) {
					return WalletApi.Hosts.update(host.mutate().setCallback(callback)).call(ctxt);
				}

				return null;
			}).then(host -> notifyHostRegistered(ctxt, host));
		}
		else {
			return JQ.resolve(null);
		}
	}

	public static Promise<Host> updateHost(Context ctxt) {
		return GmsUtils.getInstanceIdToken().then(token -> updateHost(ctxt, token));
	}

}
