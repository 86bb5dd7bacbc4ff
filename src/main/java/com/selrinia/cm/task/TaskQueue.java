/*
 * Persistent first-in, first-out queue of serializable tasks, stored as one Gson-serialized list
 * in a single file. enqueue adds at the tail, and process drains from the head one task at a time,
 * writing the whole remaining list back after each task. Internal intents are broadcast when a
 * task is enqueued or handled. enqueue, processing and the query methods all work on the list
 * obtained through mPendingTasks, which readTasks loads; runs of processing go through
 * mRunningTasks.
 */
package com.selrinia.cm.task;

import android.content.Context;

import com.selrinia.cm.Intents;
import com.selrinia.cm.gson.GsonHelper;
import com.selrinia.cm.storage.FileStorage;
import com.selrinia.cm.storage.GsonFileStorage;
import com.selrinia.cm.utils.CollectionUtils;
import com.selrinia.cm.utils.Typable;
import com.selrinia.cm.utils.TypedType;
import com.selrinia.cm.utils.promise.CachedPromise;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class TaskQueue {
    private static final String TAG = "TaskQueue";

    private FileStorage<List<SerializableTask<?>>> mStorage;

    private final CachedPromise<LinkedList<SerializableTask<?>>> mPendingTasks = new CachedPromise<>();
    private final CachedPromise<Void> mRunningTasks = new CachedPromise<>();

    /**
     * Registers Typable's adapter for SerializableTask, the declared element type of the stored
     * list, so list elements are handled by that adapter.
     */
    public TaskQueue(File storeFile) {
        Gson gson = GsonHelper.getGsonBuilder()
                .registerTypeAdapter(SerializableTask.class, new Typable.TypeAdapter())
                .create();
        TypedType<List<SerializableTask<?>>> type = TypedType.fromToken(new TypeToken<List<SerializableTask<?>>>() {});

        mStorage = new GsonFileStorage<>(gson, type, storeFile);
    }

    /**
     * A missing file means an empty queue. A stored list is copied into a LinkedList, whose poll,
     * offer and offerFirst the queue operations use.
     */
    private Promise<LinkedList<SerializableTask<?>>> readTasks() {
        if (mStorage.exists()) {
            return mStorage.read().then(new Promise.OnFulfilledCallback<List<SerializableTask<?>>, LinkedList<SerializableTask<?>>>() {
                @Override
                public Future<? extends LinkedList<SerializableTask<?>>> onFulfilled(List<SerializableTask<?>> value) throws Exception {
                    return Value.wrap(new LinkedList<SerializableTask<?>>(value));
                }
            });
        } else {
            return JQ.resolve(new LinkedList<SerializableTask<?>>());
        }
    }

    private Promise<LinkedList<SerializableTask<?>>> getPendingTasks() {
        return mPendingTasks.get(new AsyncCallable<LinkedList<SerializableTask<?>>>() {
            @Override
            public Promise<LinkedList<SerializableTask<?>>> call() {
                return readTasks();
            }
        });
    }

    /**
     * Drops the task's result; only success or failure matters to the queue.
     */
    private Promise<Void> processTask(final Context context, final SerializableTask<?> task) {
        return task.call(context).thenResolve(null);
    }

    /**
     * Processes the head task, then recurses for the next, so tasks run strictly one after
     * another. For [A, B]: if A succeeds, TASK_HANDLED is sent for A, [B] is written and B runs
     * next. If A fails transiently, [A, B] is written and the promise rejects without trying B. If
     * A fails otherwise, A is discarded, [B] is written and B runs. An empty list resolves.
     */
    private Promise<Void> processTasks(final Context context) {
        return getPendingTasks().then(new Promise.OnFulfilledCallback<LinkedList<SerializableTask<?>>, Void>() {
            @Override
            public Future<? extends Void> onFulfilled(final LinkedList<SerializableTask<?>> tasks) throws Exception {
                // poll removes the task before it runs, so the later write saves the list without
                // it unless it is put back.
                final SerializableTask<?> task = tasks.poll();
                if (task != null) {
                    return processTask(context, task)
                        .then(new Promise.OnFulfilledCallback<Void, Void>() {
                            @Override
                            public Future<? extends Void> onFulfilled(Void value) throws Exception {
                                onTaskCompleted(context, task);
                                return Value.VOID;
                            }
                        }, new Promise.OnRejectedCallback<Void>() {
                            @Override
                            public Future<? extends Void> onRejected(Exception e) throws Exception {
                                // A transient error puts the task back at the head and rethrows,
                                // which skips the recursive call below and ends this run. Other
                                // errors are swallowed and the task is dropped.
                                if (task.isTransientError(e)) {
                                    tasks.offerFirst(task);
                                    throw e;
                                } else {
                                    return Value.VOID;
                                }
                            }
                        })
                        .fin(new Promise.OnFinallyFutureCallback() {
                            @Override
                            public Future<Void> onFinally() throws Exception {
                                // Runs after success and failure alike, so the file matches the
                                // in-memory list after each task.
                                return mStorage.write(tasks);
                            }
                        })
                        .then(new Promise.OnFulfilledCallback<Void, Void>() {
                            @Override
                            public Future<? extends Void> onFulfilled(Void value) throws Exception {
                                return processTasks(context);
                            }
                        });
                } else {
                    return Value.VOID;
                }
            }
        });
    }

    private void onTaskCompleted(Context context, SerializableTask task) {
        sendBroadcast(context, task, "com.selrinia.intent.action.TASK_HANDLED");
    }

    private void sendBroadcast(Context context, SerializableTask task, String action) {
        context.sendBroadcast(Intents.createInternalIntent(context, action)
                .putExtra("com.selrinia.intent.extra.TASK_URI", task.getUri())
                .putExtra("com.selrinia.intent.extra.TASK_ACTION", task.getAction()));
    }

    /**
     * Appends at the tail and saves the whole list. TASK_ENQUEUED is broadcast only after the
     * write succeeds.
     */
    public Promise<Void> enqueue(final Context context, final SerializableTask task) {
        return getPendingTasks().then(new Promise.OnFulfilledCallback<LinkedList<SerializableTask<?>>, Void>() {
            @Override
            public Future<? extends Void> onFulfilled(LinkedList<SerializableTask<?>> tasks) throws Exception {
                tasks.offer(task);
                return mStorage.write(tasks);
            }
        }).then(new Promise.OnFulfilledCallback<Void, Void>() {
            @Override
            public Future<? extends Void> onFulfilled(Void value) throws Exception {
                sendBroadcast(context, task, "com.selrinia.intent.action.TASK_ENQUEUED");
                return Value.VOID;
            }
        });
    }

    public Promise<Void> process(final Context context) {
        return mRunningTasks.get(new AsyncCallable<Void>() {
            @Override
            public Promise<Void> call() {
                return processTasks(context);
            }
        }, true);
    }

    /**
     * Collects the distinct actions of pending tasks whose URI equals taskUri. For example, tasks
     * (u, ADD), (u, UPDATE), (u, ADD) and (v, DELETE) give {ADD, UPDATE} for u. Tasks with a null
     * URI never match.
     */
    public Promise<Set<String>> getTaskActions(final String taskUri) {
        return getPendingTasks().then(new Promise.OnFulfilledCallback<LinkedList<SerializableTask<?>>, Set<String>>() {
            @Override
            public Future<? extends Set<String>> onFulfilled(LinkedList<SerializableTask<?>> tasks) throws Exception {
                return Value.wrap(CollectionUtils.map(CollectionUtils.filter(tasks, new ArrayList<>(), new CollectionUtils.Predicate<Task>() {
                    @Override
                    public boolean test(Task task) {
                        return taskUri.equals(task.getUri());
                    }
                }), new HashSet(), new CollectionUtils.UnaryFunction<Task, String>() {
                    @Override
                    public String run(Task task) {
                        return task.getAction();
                    }
                }));
            }
        });
    }

    /**
     * True when a pending task for taskUri has exactly that action, compared with equals.
     */
    public Promise<Boolean> hasTaskAction(final String taskUri, final String taskAction) {
        return getTaskActions(taskUri).then(new Promise.OnFulfilledCallback<Set<String>, Boolean>() {
            @Override
            public Future<? extends Boolean> onFulfilled(Set<String> actions) throws Exception {
                return Value.wrap(actions.contains(taskAction));
            }
        });
    }

    /**
     * Resets both cached promises before clearing storage; the returned promise is the storage
     * clear.
     */
    public Promise<Void> clear() {
        mPendingTasks.clear();
        mRunningTasks.clear();
        return mStorage.clear();
    }
}
