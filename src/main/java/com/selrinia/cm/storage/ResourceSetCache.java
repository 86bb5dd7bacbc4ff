/*
 * Caches a set of RESTResources, keyed by URI, on top of PersistentCache. Whole-set gets return a
 * read-only view, while per-item calls read, add or remove entries in the set held by the MemCache
 * and then persist a copy. Item lookups use the cache once the set has been fetched; otherwise
 * they fetch the single item from the source and add it.
 */
package com.selrinia.cm.storage;

import android.util.Log;

import androidx.annotation.Nullable;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.model.RESTResource;
import com.selrinia.cm.gson.GsonHelper;
import com.selrinia.cm.utils.TypedType;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import se.code77.jq.Promise;
import se.code77.jq.Value;

@Internal
public class ResourceSetCache<T extends RESTResource> extends PersistentCache<Set<T>> {

    /**
     * Kept here with the narrower type so fetch(String) can be reached; the parent holds the same
     * object privately.
     */
    private final Source<T> mSource;

    public ResourceSetCache(Source<T> source, @Nullable File file) {
        super(new MemCache<>(),
                file != null ? new GsonFileStorage<>(GsonHelper.getGson(), source.getType(), file) : null,
                source);
        mSource = source;
    }

    public ResourceSetCache(Source<T> source) {
        this(source, null);
    }

    @Override
    public Promise<Set<T>> get(boolean forceRefresh) {
        // The view wraps the cached set itself, so later add or remove calls show through it.
        return super.get(forceRefresh).then(set -> Value.wrap(Collections.unmodifiableSet(set)));
    }

    /**
     * The file gets a copy of the set, so a later add or remove cannot change it while it is
     * written on a worker thread.
     */
    @Override
    protected Promise<Void> store(Promise<Set<T>> value) {
        return super.store(value.then(set -> Value.wrap(new LinkedHashSet<>(set))));
    }

    public Promise<Boolean> isInCache(String uri) {
        return mMemCache.get().then(set -> Value.wrap(findItem(set, uri) != null));
    }

    public Promise<T> get(String uri, boolean forceRefresh) {
        if (isDataFetched() && !forceRefresh) {
            return getCachedData(uri);
        }

        Log.d(TAG, "Fetching data for item " + uri + " (forceRefresh: " + forceRefresh + ")");

        Promise<T> fetchPromise = mSource.fetch(uri).then(data -> {
            add(data);
            return Value.wrap(data);
        });

        if (forceRefresh) {
            return fetchPromise;
        }

        // Without a forced refresh, a failed item fetch falls back to the cached set.
        return fetchPromise.fail(e -> getCachedData(uri));
    }

    private Promise<T> getCachedData(String uri) {
        return mMemCache.get().then(set -> {
            T item = findItem(set, uri);

            if (item != null) {
                return Value.wrap(item);
            }

            // A URI missing from the cached set triggers a forced fetch of that item, and that
            // fetch's failure is then returned.
            return get(uri, true);
        });
    }

    @Nullable
    protected T findItem(Set<T> set, String uri) {
        for (T data : set) {
            // Linear scan comparing URIs with equals; the first match wins.
            if (data.getUri().equals(uri)) {
                return data;
            }
        }

        return null;
    }

    public Promise<Void> add(T data) {
        Log.d(TAG, "Adding item " + data.getUri() + " to cache");

        // The set inside the MemCache promise is changed in place, so memory is updated before the
        // copy is written.
        return store(mMemCache.get().then(set -> {
            // Set.add leaves an equal element in place, so removing first makes the new instance
            // replace the old one.
            set.remove(data);
            set.add(data);

            return Value.wrap(set);
        }));
    }

    public Promise<Void> remove(T data) {
        Log.d(TAG, "Removing item " + data.getUri() + " from cache");

        return store(mMemCache.get().then(set -> {
            set.remove(data);

            return Value.wrap(set);
        }));
    }

    public Promise<Void> remove(String uri) {
        Log.d(TAG, "Removing item " + uri + " from cache");

        // The item is looked up by URI first, because the set matches on element equality, not on
        // URI.
        return store(mMemCache.get().then(set -> {
            T data = findItem(set, uri);

            if (data != null) {
                set.remove(data);
            }

            return Value.wrap(set);
        }));
    }

    /*
     *
     *  Source
     *
     */

    public static abstract class Source<T> extends PersistentCache.Source<Set<T>> {

        private final TypedType<T> mItemType;

        public Source(Class<T> itemType) {
            // The parent type describes the whole set and is used for the file; the item type is
            // kept separately.
            super(TypedType.fromGenericSet(itemType));
            mItemType = TypedType.fromClass(itemType);
        }

        public TypedType<T> getItemType() {
            return mItemType;
        }

        protected abstract Promise<T> fetch(String uri);
    }
}
