/*
 * Builds task handlers bound to an activity through the with factories. A plain activity gets the
 * default handler, while a FragmentActivity or a fragment's activity gets one that can also switch
 * to a progress-dialog variant through withDialog. The default handler runs a task with the
 * activity as context. When a call flagged as a retry fails, it passes the failure to
 * DefaultRejectionHandler together with a callback that repeats the call. It also chains that
 * handler after the superclass's failed-task handling. The dialog variant wraps each task so that
 * a progress dialog covers the call.
 */
package com.selrinia.cm.ui.task;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selrinia.cm.task.Task;
import com.selrinia.cm.task.TaskHandler;
import com.selrinia.cm.ui.dialog.Dialogs;
import com.selrinia.cm.ui.error.DefaultRejectionHandler;

import se.code77.jq.Promise;

public abstract class ActivityTaskHandler {

    public static FragmentActivityTaskHandler with(FragmentActivity activity) {
        return new FragmentActivityTaskHandler(activity);
    }

    public static FragmentActivityTaskHandler with(Fragment fragment) {
        // Uses the fragment's current host activity, and getActivity returns null when the
        // fragment is not attached.
        return new FragmentActivityTaskHandler(fragment.getActivity());
    }

    public static DefaultActivityTaskHandler<Activity> with(Activity activity) {
        return new DefaultActivityTaskHandler<>(activity);
    }

    public static class FragmentActivityTaskHandler extends DefaultActivityTaskHandler<FragmentActivity> {
        private FragmentActivityTaskHandler(FragmentActivity activity) {
            super(activity);
        }

        public ProgressDialogTaskHandler withDialog() {
            // The new handler is built on the same activity, which is held in mContext.
            return new ProgressDialogTaskHandler(mContext);
        }
    }

    public static class ProgressDialogTaskHandler extends DefaultActivityTaskHandler<FragmentActivity> {
        private ProgressDialogTaskHandler(FragmentActivity activity) {
            super(activity);
        }

        /**
         * Both stay null until they are set, and they are passed to the dialog as they are.
         */
        private String mTitle;
        private String mMessage;

        public ProgressDialogTaskHandler setTitle(String title) {
            mTitle = title;
            return this;
        }

        public ProgressDialogTaskHandler setTitle(@StringRes int resId) {
            return setTitle(mContext.getString(resId));
        }

        public ProgressDialogTaskHandler setMessage(String message) {
            mMessage = message;
            return this;
        }

        public ProgressDialogTaskHandler setMessage(@StringRes int resId) {
            return setMessage(mContext.getString(resId));
        }

        @Override
        public <T> Promise<T> makeCall(final Task<T> task, boolean lastCallWasRetry) {
            return super.makeCall(new Task<T>() {
                @Override
                public Promise<T> call(Context context) {
                    // Shown as the call starts. fin dismisses it once the promise settles, whether
                    // it is fulfilled or rejected, and dismissAllowingStateLoss does not throw if
                    // the activity has already saved its state.
                    DialogFragment dialog = Dialogs.showProgressDialog(mContext.getSupportFragmentManager(), mTitle, mMessage);
                    return task.call(context).fin(dialog::dismissAllowingStateLoss);
                }

                // The remaining Task methods forward to the wrapped task, so error classification,
                // action and URI stay unchanged.
                @Override
                public boolean isTransientError(Exception e) {
                    return task.isTransientError(e);
                }

                @Override
                public String getAction() {
                    return task.getAction();
                }

                @Override
                public String getUri() {
                    return task.getUri();
                }
            }, lastCallWasRetry);
        }
    }

    public static class DefaultActivityTaskHandler<A extends Activity> extends TaskHandler.QueueableTaskHandler<A> {
        private DefaultActivityTaskHandler(A activity) {
            super(activity);
        }

        @Override
        public  <T> Promise<T> handleFailedTask(Task<T> task, boolean lastCallWasRetry, Exception exc) {
            return super.handleFailedTask(task, lastCallWasRetry, exc)
                    .fail(new DefaultRejectionHandler<>(mContext, false, null));
        }

        @Override
        public <T> Promise<T> makeCall(final Task<T> task, boolean lastCallWasRetry) {
            return task.call(mContext).fail((Exception e) -> {
                // A failure on a first attempt is rethrown, so the caller's promise rejects with
                // it. Only a call flagged as a retry gets the rejection handler here.
                if(!lastCallWasRetry) {
                    throw e;
                } else {
                    // The callback given to the handler repeats the same task through makeCall,
                    // again flagged as a retry.
                    return new DefaultRejectionHandler<>(mContext, false, () -> makeCall(task, true))
                            .onRejected(e);
                }
            });
        }
    }
}
