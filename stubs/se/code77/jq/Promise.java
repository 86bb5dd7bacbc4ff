/*
 * Stand-in for the promise library se.code77.jq (not served by any registry here): only the members that this
 * app calls, written from its callers. Callbacks run on the dispatcher of the global config (the main looper),
 * never inline.
 */
package se.code77.jq;

import java.util.concurrent.Future;

public interface Promise<V> extends Future<V> {

    interface OnFulfilledCallback<V, NV> {
        Future<? extends NV> onFulfilled(V value) throws Exception;
    }

    interface OnRejectedCallback<NV> {
        Future<? extends NV> onRejected(Exception reason) throws Exception;
    }

    interface OnFinallyCallback {
        void onFinally() throws Exception;
    }

    interface OnFinallyFutureCallback {
        Future<Void> onFinally() throws Exception;
    }

    /** Thrown on the dispatcher thread when a chain that ended with done() was rejected. */
    final class UnhandledRejectionException extends RuntimeException {
        private final Exception mRejection;

        public UnhandledRejectionException(Exception rejection) {
            super(rejection);
            mRejection = rejection;
        }

        public Exception getRejection() {
            return mRejection;
        }
    }

    <NV> Promise<NV> then(OnFulfilledCallback<V, NV> onFulfilled);

    <NV> Promise<NV> then(OnFulfilledCallback<V, NV> onFulfilled, OnRejectedCallback<NV> onRejected);

    Promise<V> fail(OnRejectedCallback<V> onRejected);

    Promise<V> fin(OnFinallyCallback onFinally);

    Promise<V> fin(OnFinallyFutureCallback onFinally);

    void done();

    <NV> Promise<NV> thenResolve(NV value);

    Promise<V> delay(long ms);

    Promise<V> timeout(long ms);

    boolean isRejected();
}
