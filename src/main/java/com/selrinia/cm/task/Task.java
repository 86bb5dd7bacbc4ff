/*
 * A unit of work run against a Context as a Promise, with an action name, a URI and a test for
 * transient errors.
 */
package com.selrinia.cm.task;

import android.content.Context;

import se.code77.jq.Promise;

public interface Task<T> {
    String ACTION_ADD = "ADD";
    String ACTION_GET = "GET";
    String ACTION_LIST = "LIST";
    String ACTION_UPDATE = "UPDATE";
    String ACTION_DELETE = "DELETE";

    Promise<T> call(Context context);
    String getAction();
    String getUri();
    boolean isTransientError(Exception e);
}
