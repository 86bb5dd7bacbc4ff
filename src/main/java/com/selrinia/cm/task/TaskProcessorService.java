/*
 * Background job that drains the shared task queue. processTasks(Context) schedules the work, and
 * onHandleWork blocks on the queue's promise, so the job lasts until processing settles. A failure
 * is logged rather than rethrown.
 */
package com.selrinia.cm.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import se.code77.jq.Promise;

public class TaskProcessorService extends JobIntentService {
    public static final int JOB_ID = 10000004;
    protected static final String TAG = "TPService";

    public static void processTasks(Context context) {
        enqueueWork(context, TaskProcessorService.class, JOB_ID, new Intent(context, TaskProcessorService.class));
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        try {
            processTasks().get();
        } catch (Exception e) {
            Log.e(TAG, "onHandleWork exception: " + e);
        }
    }

    private Promise<Void> processTasks() {
        return TaskHandler.with(this).getTaskQueue().process(this);
    }

}
