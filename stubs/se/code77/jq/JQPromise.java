/*
 * Part of the stand-in for the promise library se.code77.jq (not served here): the promise itself. It settles once;
 * callbacks are dispatched through the global config, never inline; get() blocks until it settles.
 */
package se.code77.jq;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.code77.jq.config.Config;

final class JQPromise<V> implements Promise<V> {

    private final CountDownLatch mSettled = new CountDownLatch(1);
    private final List<Runnable> mListeners = new ArrayList<>();
    private boolean mDone;
    private V mValue;
    private Exception mReason;

    void fulfill(V value) {
        settle(value, null);
    }

    void reject(Exception reason) {
        settle(null, reason == null ? new NullPointerException("rejected with null") : reason);
    }

    /** Takes on the state of the future once it settles. */
    @SuppressWarnings("unchecked")
    void adopt(Future<? extends V> future) {
        if (future == null) {
            fulfill(null);
        } else if (future instanceof Value) {
            fulfill(((Value<V>) future).get());
        } else if (future instanceof JQPromise) {
            ((JQPromise<V>) future).listen(() -> {
                JQPromise<V> other = (JQPromise<V>) future;
                settle(other.mValue, other.mReason);
            });
        } else {
            JQ.WORKERS.execute(() -> {
                try {
                    fulfill(future.get());
                } catch (ExecutionException e) {
                    reject(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                } catch (Exception e) {
                    reject(e);
                }
            });
        }
    }

    private void settle(V value, Exception reason) {
        List<Runnable> listeners;
        synchronized (this) {
            if (mDone) {
                return;
            }
            mDone = true;
            mValue = value;
            mReason = reason;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        mSettled.countDown();
        for (Runnable listener : listeners) {
            Config.getConfig().dispatch(listener, 0);
        }
    }

    /** Runs the listener on the dispatcher once settled. */
    private void listen(Runnable listener) {
        synchronized (this) {
            if (!mDone) {
                mListeners.add(listener);
                return;
            }
        }
        Config.getConfig().dispatch(listener, 0);
    }

    @Override
    public <NV> Promise<NV> then(OnFulfilledCallback<V, NV> onFulfilled) {
        return then(onFulfilled, null);
    }

    @Override
    public <NV> Promise<NV> then(OnFulfilledCallback<V, NV> onFulfilled, OnRejectedCallback<NV> onRejected) {
        JQPromise<NV> next = new JQPromise<>();
        listen(() -> {
            try {
                if (mReason == null) {
                    next.adopt(onFulfilled.onFulfilled(mValue));
                } else if (onRejected != null) {
                    next.adopt(onRejected.onRejected(mReason));
                } else {
                    next.reject(mReason);
                }
            } catch (Exception e) {
                next.reject(e);
            }
        });
        return next;
    }

    @Override
    public Promise<V> fail(OnRejectedCallback<V> onRejected) {
        return then(v -> Value.wrap(v), onRejected);
    }

    @Override
    public Promise<V> fin(OnFinallyCallback onFinally) {
        return fin(() -> {
            onFinally.onFinally();
            return null;
        });
    }

    @Override
    public Promise<V> fin(OnFinallyFutureCallback onFinally) {
        JQPromise<V> next = new JQPromise<>();
        listen(() -> {
            try {
                JQPromise<Void> done = new JQPromise<>();
                done.adopt(onFinally.onFinally());
                done.listen(() -> next.settle(mValue, done.mReason != null ? done.mReason : mReason));
            } catch (Exception e) {
                next.reject(e);
            }
        });
        return next;
    }

    @Override
    public void done() {
        listen(() -> {
            if (mReason != null) {
                throw new UnhandledRejectionException(mReason);
            }
        });
    }

    @Override
    public <NV> Promise<NV> thenResolve(NV value) {
        return then(v -> Value.wrap(value));
    }

    @Override
    public Promise<V> delay(long ms) {
        JQPromise<V> next = new JQPromise<>();
        listen(() -> {
            if (mReason != null) {
                next.reject(mReason);
            } else {
                Config.getConfig().dispatch(() -> next.fulfill(mValue), ms);
            }
        });
        return next;
    }

    @Override
    public Promise<V> timeout(long ms) {
        JQPromise<V> next = new JQPromise<>();
        next.adopt(this);
        Config.getConfig().dispatch(() -> next.reject(new TimeoutException("timed out after " + ms + " ms")), ms);
        return next;
    }

    @Override
    public synchronized boolean isRejected() {
        return mDone && mReason != null;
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
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        mSettled.await();
        return result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!mSettled.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private synchronized V result() throws ExecutionException {
        if (mReason != null) {
            throw new ExecutionException(mReason);
        }
        return mValue;
    }
}
