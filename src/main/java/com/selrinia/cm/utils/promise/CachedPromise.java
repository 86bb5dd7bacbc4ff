package com.selrinia.cm.utils.promise;

import com.selrinia.cm.task.AsyncCallable;

import se.code77.jq.Promise;

/**
 * Holds the promise of one load so that callers share it. A rejected load is not kept, so the next
 * get() loads again.
 */
public class CachedPromise<T> {

    private Promise<T> mPromise;

    public synchronized Promise<T> get(AsyncCallable<T> loader) {
        return get(loader, false);
    }

    /**
     * @param whileRunning true to share the promise only while it is pending: once settled, the
     *                     next get() loads anew.
     */
    public synchronized Promise<T> get(AsyncCallable<T> loader, boolean whileRunning) {
        // The held promise is reused unless there is none, it was rejected, or whileRunning is set
        // and it has settled. In the default mode a resolved value is kept until clear().
        if (mPromise != null && !mPromise.isRejected() && !(whileRunning && mPromise.isDone())) {
            return mPromise;
        }
        // The loader runs under the lock, so concurrent callers get one shared promise instead of
        // several loads.
        final Promise<T> promise = loader.call();
        mPromise = promise;
        return promise;
    }

    public synchronized void clear() {
        mPromise = null;
    }
}
