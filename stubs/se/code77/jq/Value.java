/*
 * Stand-in for se.code77.jq.Value (the promise library is not served here): a Future that already holds its value.
 */
package se.code77.jq;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class Value<V> implements Future<V> {

    public interface VoidCallable {
        void call() throws Exception;
    }

    public static final Value<Void> VOID = new Value<>(null);
    public static final Value<Boolean> TRUE = new Value<>(true);
    public static final Value<Boolean> FALSE = new Value<>(false);

    private final V mValue;

    private Value(V value) {
        mValue = value;
    }

    public static <V> Value<V> wrap(V value) {
        return new Value<>(value);
    }

    /** Runs the callable now and gives VOID. */
    public static Value<Void> wrap(VoidCallable callable) throws Exception {
        callable.call();
        return VOID;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() {
        return mValue;
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        return mValue;
    }
}
