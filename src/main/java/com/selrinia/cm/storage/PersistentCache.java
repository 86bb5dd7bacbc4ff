/*
 * Combines a Source, an in-memory MemCache and an optional FileStorage into one cache.
 * Construction loads the file into memory. get fetches from the source when nothing has been
 * fetched or a refresh is forced, then writes the result to the file and loads it into memory.
 */
package com.selrinia.cm.storage;

import android.util.Log;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.utils.TypedType;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

@Internal
public abstract class PersistentCache<T> {

    protected static final String TAG = "PersistentCache";

    protected final MemCache<T> mMemCache;
    protected final FileStorage<T> mFileStorage;

    /**
     * Promise of the last source fetch; null until the first get, and again after invalidate or
     * clear.
     */
    protected Promise<T> mFetchedData;

    private final Source<T> mSource;

    protected PersistentCache(MemCache<T> memCache, FileStorage<T> fileStorage, Source<T> source) {
        mMemCache = memCache;
        mFileStorage = fileStorage;
        mSource = source;

        init();
    }

    /*
     *
     *  Private
     *
     */

    private void init() {
        if (mFileStorage != null) {
            mMemCache.load(mFileStorage.read());
        }
    }

    /*
     *
     *  Protected
     *
     */

    protected boolean isDataFetched() {
        // A pending fetch counts as fetched, so repeated gets while one is in flight reuse it
        // rather than fetching again.
        return (mFetchedData != null && !mFetchedData.isRejected());
    }

    protected Promise<Void> store(Promise<T> value) {
        // Writes only after the value resolves; a rejected value rejects the returned promise and
        // leaves the file untouched.
        return value.then(data -> {
            if (mFileStorage != null) {
                return mFileStorage.write(data);
            }

            return Value.VOID;
        });
    }

    /*
     *
     *  Public
     *
     */

    public void invalidate() {
        Log.d(TAG, "Invalidating cache for source " + mSource.toString());
        // Only forces the next get to refetch; the memory and file copies stay.
        mFetchedData = null;
    }

    public Promise<T> get(boolean forceRefresh) {

        if (!isDataFetched() || forceRefresh) {
            Log.d(TAG, "Fetching data from source " + mSource.toString() + " (forceRefresh: " + forceRefresh + ")");

            mFetchedData = mSource.fetch();
            store(mFetchedData);
            mMemCache.load(mFetchedData);
        } else {
            Log.d(TAG, "Returning cached data for source " + mSource.toString());
        }

        // A forced refresh returns the raw fetch, so its failure reaches the caller. Otherwise the
        // MemCache promise is returned, which falls back to the earlier data when the fetch fails.
        return forceRefresh ? mFetchedData : mMemCache.get();
    }

    public Promise<Void> set(T data) {
        Log.d(TAG, "Setting cache data for source " + mSource.toString());

        return store(mMemCache.set(data));
    }

    public Promise<Void> clear() {
        Log.d(TAG, "Clearing cache for source " + mSource.toString());

        invalidate();
        mMemCache.clear();

        if (mFileStorage != null) {
            return mFileStorage.clear();
        } else {
            return JQ.resolve();
        }
    }

    /*
     *
     *  Source
     *
     */

    public static abstract class Source<T> {

        private final TypedType<T> mType;

        public Source(TypedType<T> type) {
            mType = type;
        }

        public final TypedType<T> getType() {
            return mType;
        }

        protected abstract Promise<T> fetch();

    }

}
