/*
 * Runs tasks through promises, retries transient failures and, when asked, saves a failed
 * serializable task to a persistent queue. RetryableTaskHandler wraps each call in a retry loop.
 * QueueableTaskHandler overrides call(Task, boolean), so the base AsyncCallable and Promise
 * overloads also pass through its failure handling, which either rethrows or enqueues. All
 * queueable handlers share one static TaskQueue, created lazily.
 */
package com.selrinia.cm.task;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public class TaskHandler {

    public static class RetryableTaskHandler<C extends Context> {
        private static final int DEFAULT_RETRY_DELAY = 100;
        private static final int DEFAULT_RETRY_ATTEMPTS = 2;

        public final C mContext;

        protected RetryableTaskHandler(C context) {
            mContext = context;
        }

        /**
         * Recursive retry: each transient failure waits for delay, then calls again with one
         * attempt fewer. With retryAttempts 2, a task that fails transiently every time runs three
         * times, and the third error rejects. A non-transient error rejects at once.
         */
        private <T> Promise<T> callWithRetryAttempts(final Task<T> task, final int retryAttempts, final long delay) {
            return task.call(mContext).fail(new Promise.OnRejectedCallback<T>() {
                @Override
                public Future<? extends T> onRejected(Exception e) throws Exception {
                    if (retryAttempts > 0 && task.isTransientError(e)) {
                        return JQ.resolve().delay(delay).then(new Promise.OnFulfilledCallback<Void, T>() {
                            @Override
                            public Future<T> onFulfilled(Void aVoid) throws Exception {
                                return callWithRetryAttempts(task, retryAttempts - 1, delay);
                            }
                        });
                    } else {
                        throw e;
                    }
                }
            });
        }

        /**
         * Only background calls retry. A foreground call gets zero attempts, so its first failure
         * is final.
         */
        public <T> Promise<T> call(Task<T> task, boolean runInBackground) {
            return callWithRetryAttempts(task, runInBackground ? DEFAULT_RETRY_ATTEMPTS : 0, DEFAULT_RETRY_DELAY);
        }

        /**
         * Adapts the callable to a Task with a null action and URI that never reports a transient
         * error, so it is never retried whatever background says. Not being a SerializableTask, it
         * is never enqueued either.
         */
        public final <T> Promise<T> call(final AsyncCallable<T> task, boolean background) {
            return call(new Task<T>() {
                @Override
                public Promise<T> call(Context context) {
                    return task.call();
                }

                @Override
                public String getAction() {
                    return null;
                }

                @Override
                public String getUri() {
                    return null;
                }

                @Override
                public boolean isTransientError(Exception e) {
                    return false;
                }
            }, background);
        }

        /**
         * The callable returns the same promise on every call, so no work is rerun. Background is
         * false, so no retry is attempted.
         */
        public final <T> Promise<T> call(final Promise<T> task) {
            return call(new AsyncCallable<T>() {
                @Override
                public Promise<T> call() {
                    return task;
                }
            }, false);
        }
    }

    public static class QueueableTaskHandler<C extends Context> extends RetryableTaskHandler<C> {

        /**
         * Shared by all instances; read and set only under the class lock in getTaskQueue.
         */
        private static TaskQueue sTaskQueue;

        protected QueueableTaskHandler(C context) {
            super(context);
        }

        /**
         * Retries run first, inside makeCall(task, runInBackground); only the final rejection
         * reaches handleFailedTask.
         */
        private <T> Promise<T> makeCall(final Task<T> task, boolean runInBackground, final boolean enqueuable) {
            return makeCall(task, runInBackground).fail(new Promise.OnRejectedCallback<T>() {
                @Override
                public Future<? extends T> onRejected(final Exception e) throws Exception {
                    return handleFailedTask(task, enqueuable, e);
                }
            });
        }

        /**
         * Hook for subclasses to change how a single call with retries is made; the default is the
         * base retry loop.
         */
        protected <T> Promise<T> makeCall(Task<T> task, boolean runInBackground) {
            return super.call(task, runInBackground);
        }

        /**
         * Runs inside a then callback so that the throws become rejections. A queued task still
         * rejects, with a TaskEnqueuedException that wraps the original reason, once the queue is
         * saved; a failed save rejects with its own error.
         */
        protected <T> Promise<T> handleFailedTask(final Task<T> task, final boolean enqueuable, final Exception reason) {
            return JQ.resolve().then(new Promise.OnFulfilledCallback<Void, T>() {
                @Override
                public Future<? extends T> onFulfilled(Void aVoid) throws Exception {
                    if (enqueuable && task instanceof SerializableTask) {
                        final SerializableTask<T> serializableTask = (SerializableTask<T>) task;
                        return getTaskQueue().enqueue(mContext, serializableTask).then(new Promise.OnFulfilledCallback<Void, T>() {
                            @Override
                            public Future<? extends T> onFulfilled(Void value) throws Exception {
                                throw new TaskEnqueuedException(serializableTask, reason);
                            }
                        });
                    } else {
                        throw reason;
                    }
                }
            });
        }

        @Override
        public final <T> Promise<T> call(Task<T> task, boolean runInBackground) {
            // Plain Task calls, and the base AsyncCallable and Promise overloads that dispatch
            // here, are never enqueued.
            return makeCall(task, runInBackground, false);
        }

        /**
         * The only entry point that can pass enqueuable as true.
         */
        public final <T> Promise<T> call(SerializableTask<T> task, boolean runInBackground, boolean enqueuable) {
            return makeCall(task, runInBackground, enqueuable);
        }

        public TaskQueue getTaskQueue() {
            // The class lock, as the queue is shared by every handler.
            synchronized (QueueableTaskHandler.class) {
                if (sTaskQueue == null) {
                    // The queue file sits under the files directory of whichever context asks
                    // first; later handlers reuse it even when they hold another context.
                    sTaskQueue = new TaskQueue(new File(mContext.getFilesDir(), "tasks"));
                }
                return sTaskQueue;
            }
        }
    }

    /**
     * Returns a new handler on each call, but the queue behind it is shared.
     */
    public static QueueableTaskHandler<Context> with(Context context) {
        return new QueueableTaskHandler<>(context);
    }
}
