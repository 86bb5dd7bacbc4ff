/*
 * Adapts Google Play Services tasks to JQ promises so that Firebase instance-ID calls can be
 * chained: wrapTask bridges a Task's callbacks to a deferred, and the token and delete helpers
 * build on it or on a JQ worker.
 */
package com.selrinia.cm.utils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.CancellationException;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

/**
 * Some utility methods related to the Google Mobile Services API.
 */
public class GmsUtils {
	private GmsUtils() {}

	public static <T> Promise<T> wrapTask(Task<T> task) {
		return JQ.defer(
				deferred -> {
					// Cancellation becomes a rejection carrying a CancellationException, so
					// callers handle failure and cancel through the same rejection path.
					task.addOnSuccessListener(deferred::resolve)
						.addOnFailureListener(deferred::reject)
						.addOnCanceledListener(() -> deferred.reject(new CancellationException("Task cancelled")));
				});
	}
	
	public static Promise<String> getInstanceIdToken() {
		return wrapTask(FirebaseInstanceId.getInstance().getInstanceId()).then(instanceIdResult -> Value.wrap(instanceIdResult.getToken()));
	}
	
	public static Promise<Void> deleteInstanceIdToken() {
		// Wrapped in JQ.work so the call's outcome arrives as a Promise; returning null resolves
		// the Void promise.
		return JQ.work(() -> {
			FirebaseInstanceId.getInstance().deleteInstanceId();
			return null;
		});
	}
}
