/*
 * Rejection reason for a task that failed but was saved to the queue. It carries the task's action
 * and URI, read at construction, and the failure as its cause.
 */
package com.selrinia.cm.task;

public class TaskEnqueuedException extends Exception {

    private final String mTaskAction;
    private final String mTaskUri;

    public TaskEnqueuedException(Task<?> task, Exception e) {
        super("Task enqueued", e);
        mTaskAction = task.getAction();
        mTaskUri = task.getUri();
    }

    public Exception getReason() {
        return (Exception) super.getCause();
    }

    public String getTaskAction() {
        return mTaskAction;
    }

    public String getTaskUri() {
        return mTaskUri;
    }
}
