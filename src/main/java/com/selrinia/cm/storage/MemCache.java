/*
 * Holds the current value of type T as a promise, guarded by synchronized methods. get rejects
 * until set or load has stored a promise. load keeps the previous promise as a fallback in case
 * the new one fails.
 */
package com.selrinia.cm.storage;

import android.util.Log;

import com.selrinia.cm.annotation.Internal;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

@Internal
public class MemCache<T> {

    private static final String TAG = "MemCache";

    private Promise<T> mLoadedData;

    public MemCache() {
        clear();
    }

    public synchronized Promise<T> get() {
        if (mLoadedData != null) {
            return mLoadedData;
        }

        return JQ.reject(new IllegalStateException("Cache not loaded"));
    }

    public synchronized Promise<T> set(T data) {
        mLoadedData = JQ.resolve(data);
        return mLoadedData;
    }

    public synchronized void load(Promise<T> value) {
        final Promise<T> previousValue = mLoadedData;

        value.then(data -> Value.VOID);
        mLoadedData = value.fail(e -> {
            Log.w(TAG, "Load failed, reverting to previous data", e);

            // A previous promise that is still pending also counts as usable here; only a rejected
            // one, or none, lets the error propagate.
            if (previousValue != null && !previousValue.isRejected()) {
                return previousValue;
            } else {
                throw e;
            }
        });
    }

    public synchronized void clear() {
        mLoadedData = null;
    }
}
