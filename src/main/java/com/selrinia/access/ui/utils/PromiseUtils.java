package com.selrinia.access.ui.utils;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public final class PromiseUtils {

    private PromiseUtils() {
    }

    /**
     * Settles like the promise, but not before minMillis from now, so that a progress animation
     * stays on screen long enough to be seen.
     */
    public static <T> Promise<T> ensureDuration(Promise<T> promise, long minMillis) {
        // The deadline is fixed at the time of the call. With minMillis 500, a promise that
        // settles at 200 ms waits 300 ms more; one that settles at 700 ms waits 0.
        final long end = System.currentTimeMillis() + minMillis;
        final JQ.Deferred<T> deferred = JQ.defer();
        promise.then(value -> {
            JQ.resolve().delay(Math.max(0, end - System.currentTimeMillis())).then(v -> {
                deferred.resolve(value);
                return null;
            });
            return null;
        }, reason -> {
            // A rejection is held back by the same rule as a value.
            JQ.resolve().delay(Math.max(0, end - System.currentTimeMillis())).then(v -> {
                deferred.reject(reason);
                return null;
            });
            return null;
        });
        return deferred.promise;
    }
}
