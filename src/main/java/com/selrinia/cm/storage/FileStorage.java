/*
 * Contract for storing one value of type T asynchronously, plus a synchronous existence check.
 */
package com.selrinia.cm.storage;

import com.selrinia.cm.annotation.Internal;

import se.code77.jq.Promise;

@Internal
public interface FileStorage<T> {

    Promise<T> read();
    Promise<Void> write(T data);
    Promise<Void> clear();
    boolean exists();
}
