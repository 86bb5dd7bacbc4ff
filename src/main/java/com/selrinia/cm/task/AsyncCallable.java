package com.selrinia.cm.task;

import se.code77.jq.Promise;

/**
 * Similar to {@link Callable}, allows returning a {@link Promise} instead (analogous to {@link AsyncTask}).
 */
public interface AsyncCallable<T> {
    /**
     * Returns a promise instead of a value, so the work may finish after call returns.
     */
    Promise<T> call();
}
