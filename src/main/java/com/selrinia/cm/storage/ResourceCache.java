/*
 * PersistentCache for a single RESTResource, with a fresh MemCache and, when a file is given,
 * Gson-backed encrypted file storage; without a file the cache lives only in memory.
 */
package com.selrinia.cm.storage;

import androidx.annotation.Nullable;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.model.RESTResource;
import com.selrinia.cm.gson.GsonHelper;

import java.io.File;

@Internal
public class ResourceCache<T extends RESTResource> extends PersistentCache<T> {

    public ResourceCache(Source<T> source, @Nullable File file) {
        super(new MemCache<>(),
                file != null ? new GsonFileStorage<>(GsonHelper.getGson(), source.getType(), file) : null,
                source);
    }

    public ResourceCache(Source<T> source) {
        this(source, null);
    }
}
