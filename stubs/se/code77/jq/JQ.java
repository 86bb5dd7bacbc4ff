/*
 * Stand-in for se.code77.jq.JQ (the promise library is not served here): the static members that this app calls.
 * work() runs on background threads; every callback runs on the dispatcher of the global config.
 */
package se.code77.jq;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class JQ {

    private static final AtomicInteger sThreadCount = new AtomicInteger();
    static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jq-worker-" + sThreadCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public interface DeferredHandler<V> {
        void handle(Deferred<V> deferred);
    }

    public static final class Deferred<V> {
        public final Promise<V> promise;

        Deferred() {
            promise = new JQPromise<>();
        }

        /** Resolves with a value, or adopts the state of a Future. Later calls are ignored. */
        @SuppressWarnings("unchecked")
        public void resolve(Object valueOrFuture) {
            JQPromise<V> p = (JQPromise<V>) promise;
            if (valueOrFuture instanceof Future) {
                p.adopt((Future<? extends V>) valueOrFuture);
            } else {
                p.fulfill((V) valueOrFuture);
            }
        }

        public void reject(Exception reason) {
            ((JQPromise<V>) promise).reject(reason);
        }
    }

    private JQ() {
    }

    public static Promise<Void> resolve() {
        return resolve(null);
    }

    public static <V> Promise<V> resolve(V value) {
        Deferred<V> d = defer();
        d.resolve(value);
        return d.promise;
    }

    public static <T> Promise<T> reject(Exception reason) {
        Deferred<T> d = defer();
        d.reject(reason);
        return d.promise;
    }

    public static <V> Deferred<V> defer() {
        return new Deferred<>();
    }

    public static <V> Promise<V> defer(DeferredHandler<V> handler) {
        Deferred<V> d = defer();
        handler.handle(d);
        return d.promise;
    }

    public static <V> Promise<V> work(Callable<V> task) {
        Deferred<V> d = defer();
        WORKERS.execute(() -> {
            try {
                d.resolve(task.call());
            } catch (Exception e) {
                d.reject(e);
            }
        });
        return d.promise;
    }

    public static <NV> Promise<NV> when(Promise.OnFulfilledCallback<Void, NV> callback) {
        return resolve().then(callback);
    }

    public static <V, NV> Promise<NV> when(V value, Promise.OnFulfilledCallback<V, NV> callback) {
        return resolve(value).then(callback);
    }

    /** Values in input order; rejects with the first rejection. */
    public static <V> Promise<List<V>> all(List<? extends Future<V>> futures) {
        Deferred<List<V>> d = defer();
        List<V> values = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            values.add(null);
        }
        AtomicInteger left = new AtomicInteger(futures.size());
        if (futures.isEmpty()) {
            d.resolve(values);
        }
        for (int i = 0; i < futures.size(); i++) {
            final int index = i;
            JQPromise<V> p = new JQPromise<>();
            p.adopt(futures.get(i));
            p.then(value -> {
                synchronized (values) {
                    values.set(index, value);
                }
                if (left.decrementAndGet() == 0) {
                    d.resolve(values);
                }
                return null;
            }, reason -> {
                d.reject(reason);
                return null;
            });
        }
        return d.promise;
    }
}
