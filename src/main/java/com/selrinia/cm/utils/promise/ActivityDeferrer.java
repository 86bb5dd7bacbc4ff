/*
 * Bridges an activity's outcome back to the code that started it, using a promise. startDeferred
 * stores a deferred under a new integer id and puts that id into the launch intent. The started
 * activity ends by calling finishResolved or finishRejected, which look up the id from its own
 * intent, settle the deferred and finish the activity. A process-wide lifecycle callback rejects
 * any deferred whose activity is destroyed for good without having settled it. Each path removes
 * the id from the shared map before settling, so a deferred is settled at most once.
 */
package com.selrinia.cm.utils.promise;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selrinia.account.util.CancelledException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

/**
 * Starts an activity and hands its result back as a promise. Results stay in memory (they need not
 * be Parcelable); an activity that is destroyed without a result rejects with CancelledException.
 */
public final class ActivityDeferrer {

    private static final String EXTRA_DEFERRED_ID = "com.selrinia.intent.extra.DEFERRED_ID";
    /**
     * incrementAndGet starts the ids at 1, so the -1 default used in take never matches a stored
     * deferred.
     */
    private static final AtomicInteger sNextId = new AtomicInteger();
    /**
     * Guarded by locking on the map itself, because it is written by the caller of startDeferred
     * and read from activity callbacks.
     */
    private static final Map<Integer, JQ.Deferred<Object>> sDeferreds = new HashMap<>();
    /**
     * Guarded by the class lock that the synchronized watchActivities holds.
     */
    private static boolean sWatching;

    private ActivityDeferrer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Promise<T> startDeferred(Context context, Intent intent, Class<T> resultType) {
        // Registers the lifecycle callback the first time only; later calls return at once.
        watchActivities(context);
        final JQ.Deferred<Object> deferred = JQ.defer();
        final int id = sNextId.incrementAndGet();
        synchronized (sDeferreds) {
            sDeferreds.put(id, deferred);
        }
        intent.putExtra(EXTRA_DEFERRED_ID, id);
        if (!(context instanceof Activity)) {
            // Android requires a new task when an activity is started from a context that is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The double cast changes the promise's type parameter without a check, so the value the
        // activity passes to finishResolved must really be a T.
        return (Promise<T>) (Promise<?>) deferred.promise;
    }

    public static void finishResolved(Activity activity, Object result) {
        // Taken before finish(), so that onActivityDestroyed later finds nothing and does not
        // reject a promise that has already settled.
        JQ.Deferred<Object> deferred = take(activity);
        if (deferred != null) {
            deferred.resolve(result);
        }
        activity.finish();
    }

    public static void finishRejected(Activity activity, Exception reason) {
        JQ.Deferred<Object> deferred = take(activity);
        if (deferred != null) {
            deferred.reject(reason);
        }
        activity.finish();
    }

    private static JQ.Deferred<Object> take(Activity activity) {
        // An activity not launched by startDeferred has no id extra and gets -1, so remove returns
        // null and the finish methods just finish it.
        int id = activity.getIntent().getIntExtra(EXTRA_DEFERRED_ID, -1);
        synchronized (sDeferreds) {
            return sDeferreds.remove(id);
        }
    }

    private static synchronized void watchActivities(Context context) {
        if (sWatching) {
            return;
        }
        sWatching = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // A configuration change keeps the deferred for the new instance.
                if (!activity.isChangingConfigurations()) {
                    // Removing the entry here also keeps a later finishResolved call from settling
                    // the promise twice.
                    JQ.Deferred<Object> deferred = take(activity);
                    if (deferred != null) {
                        deferred.reject(new CancelledException("Activity closed"));
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
