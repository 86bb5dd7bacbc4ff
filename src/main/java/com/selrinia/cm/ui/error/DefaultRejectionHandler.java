/*
 * Promise rejection callback that shows an error as a snackbar or toast and decides whether the
 * chain keeps failing. onRejected passes the error to showError, which maps it to an ErrorInfo and
 * returns a promise that rejects when the message is dismissed or resolves with the retry's future
 * when Retry is pressed. The final fail step either resolves with null (terminateErrors) or
 * rethrows the error wrapped in RejectionHandledException. A later handler in the same chain
 * unwraps that wrapper and rejects with the original reason without showing it again. mHasRetried
 * is state shared by the snackbar's two callbacks.
 */
package com.selrinia.cm.ui.error;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public class DefaultRejectionHandler<T> implements Promise.OnRejectedCallback<T> {
	public static final String TAG = "DefaultRejectionHandler";

	public static class RejectionHandledException extends Exception {
		private static final long serialVersionUID = 1L;

		public RejectionHandledException(Exception reason) {
			super(reason);
		}

		public Exception getReason() {
			return (Exception) getCause();
		}
	}

	public interface OnRetryCallback<T> {
		Future<T> onRetry();
	}

	/**
	 * Only an Activity context yields a view: the id named "content_container" is looked up by
	 * name in the app package, else the first child of android.R.id.content is used. Any other
	 * context gives null, and errors then show as a toast.
	 */
	@Nullable
	private static View findSnackbarContainer(Context context)
	{
		View anchor = null;

		if(context instanceof Activity)
		{
			Resources rh = context.getResources();
			String packageName = context.getPackageName();
			Activity activity = (Activity) context;
			int id = rh.getIdentifier("content_container", "id", packageName);

			anchor = activity.findViewById(id);

			if(anchor == null) {
				anchor = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
			}
		}

		return anchor;
	}

	private final Context mContext;
	private final View mSnackbarContainer;
	private final OnRetryCallback<T> mRetryHandler;
	private final boolean mTerminateErrors;
	private boolean mHasRetried = false;

	public DefaultRejectionHandler(@Nullable final Context ctx)
	{
		this(ctx, true, null);
	}

	public DefaultRejectionHandler(@Nullable final Context ctx, final boolean terminateErrors, final OnRetryCallback<T> retryHandler)
	{
		this(ctx, findSnackbarContainer(ctx), terminateErrors, retryHandler);
	}

	public DefaultRejectionHandler(@Nullable final Context ctx, final View snackbarContainer, final boolean terminateErrors, final OnRetryCallback<T> retryHandler)
	{
		// Only the application context is kept; a null context makes showError reject at once
		// without any UI.
		mContext = (ctx != null) ? ctx.getApplicationContext() : null;
		mSnackbarContainer = snackbarContainer;
		mRetryHandler = retryHandler;
		mTerminateErrors = terminateErrors;
	}

	@Override
	public Future<T> onRejected(Exception e) throws Exception {
		return showError(e)
				.fail((e1) -> {
					if(!mTerminateErrors)
					{
						throw new RejectionHandledException(e1);
					}
					return null;
				});
	}

	protected ErrorInfo getErrorMessage(Exception e)
	{
		return ErrorInfo.from(mContext, e);
	}

	protected Promise<T> showError(final Exception reason) {
		if(mContext == null)
		{
			return JQ.reject(reason);
		}

		if(reason instanceof RejectionHandledException)
		{
			return JQ.reject(((RejectionHandledException) reason).getReason());
		}

		final ErrorInfo info = getErrorMessage(reason);

		if(info != null) {
			final JQ.Deferred<T> deferred = JQ.defer();
			// A null description leaves only the title, while an empty one still adds a trailing
			// newline.
			final String message =
					info.title + (info.description != null ? "\n" + info.description : "");

			if(mSnackbarContainer != null)
			{
				final Snackbar snackbar = Snackbar.make(
						mSnackbarContainer,
						message,
						Snackbar.LENGTH_LONG
				);

				snackbar.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						// Pressing Retry also dismisses the snackbar. The flag keeps this from
						// rejecting a deferred already resolved with the retry's future, and is
						// reset for the next error this handler shows.
						if(!mHasRetried)
						{
							deferred.reject(reason);
						}
						mHasRetried = false;
					}
				});

				// Retry is offered only with a retry callback and a transient error; if it is also
				// fatal the snackbar stays until acted on or dismissed.
				if(mRetryHandler != null && info.isTransient) {
					snackbar.setAction("Retry", (view) -> {
						mHasRetried = true;
						deferred.resolve(mRetryHandler.onRetry());
					});
					if(info.isFatal)
					{
						snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
					}
				}

				snackbar.show();
			} else {
				// The toast has no retry action, so the promise rejects at once.
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				deferred.reject(reason);
			}

			return deferred.promise;
		}

		// With no ErrorInfo the reason is rejected without showing anything.
		return JQ.reject(reason);
	}
}
