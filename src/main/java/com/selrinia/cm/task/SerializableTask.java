/*
 * Abstract base for tasks the queue can store: it keeps the action and URI given at construction
 * and hands a Type up to Typable.
 */
package com.selrinia.cm.task;

import com.selrinia.cm.utils.Typable;

import java.lang.reflect.Type;

public abstract class SerializableTask<T> extends Typable implements Task<T> {

    protected final String action;
    public final String uri;

    protected SerializableTask(Type type, String action, String uri) {
        super(type);
        this.action = action;
        this.uri = uri;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public final String getUri() {
        return uri;
    }
}
