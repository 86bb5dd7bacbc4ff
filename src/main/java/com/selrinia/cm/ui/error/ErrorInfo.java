/*
 * Classifies an exception into a displayable title and description plus two flags that
 * DefaultRejectionHandler reads: isTransient enables Retry and isFatal keeps the snackbar open.
 * from starts with the exception message, BackendHelper's transient check and isFatal true, then
 * the first matching branch overrides these.
 */
package com.selrinia.cm.ui.error;

import android.content.Context;

import com.selrinia.cm.Session;
import com.selrinia.cm.backend.BackendException;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.device.DeviceIOException;
import com.selrinia.cm.task.TaskEnqueuedException;
import com.selrinia.cm.ui.R;

import java.io.IOException;

public class ErrorInfo {
	public final String title;
	public final String description;
	public final boolean isTransient;
	public final boolean isFatal;

	public ErrorInfo(String title, String description, boolean isTransient, boolean isFatal)
	{
		this.title = title;
		this.description = description;
		this.isTransient = isTransient;
		this.isFatal = isFatal;
	}

	/**
	 * A title-only error counts as transient and fatal.
	 */
	public ErrorInfo(String title)
	{
		this(title, null, true, true);
	}

	public static ErrorInfo from(Context ctx, Exception reason)
	{
		String title = null;
		String description = reason.getMessage();
		boolean isTransient = BackendHelper.isTransientError(reason);
		boolean isFatal = true;

		if(reason instanceof DeviceIOException)
		{
			title = ctx.getString(R.string.default_error_device_comm);
			isTransient = true;
		} else if(reason instanceof IOException)
		{
			title = ctx.getString(R.string.default_error_network);

			if(Session.isOffline(ctx)) {
				description = ctx.getString(R.string.default_error_network_no_connectivity);
			}
		} else if(reason instanceof BackendException)
		{
			BackendException be = ((BackendException)reason);

			// The HTTP status code is formatted into the title string; the description is the
			// exception message.
			title = ctx.getString(R.string.default_error_http, be.getStatusCode());
			description = be.getMessage();
		} else if(reason instanceof TaskEnqueuedException)
		{
			// An enqueued task is neither transient nor fatal, so no Retry is offered and the
			// snackbar uses its normal length.
			Exception rootCause = ((TaskEnqueuedException)reason).getReason();

			title = ctx.getString(R.string.task_enqueued);
			description = "";
			isTransient = false;
			isFatal = false;

			// When the root cause was already handled, the enqueued notice stays the title with an
			// empty description; otherwise the root cause's title is computed recursively.
			if(!(rootCause instanceof DefaultRejectionHandler.RejectionHandledException))
			{
				// Show the root cause as title and the enqueued notice as description
				description = title;
				title = ErrorInfo.from(ctx, rootCause).title;
			}
		} else
		{
			// Unknown exceptions are not fatal but keep the transient flag from BackendHelper.
			isFatal = false;
			title = ctx.getString(R.string.default_error_unknown);
			description = reason.getMessage();
		}

		return new ErrorInfo(title, description, isTransient, isFatal);
	}

	@Override
	public String toString()
	{
		return this.title + "[" + this.description + "]";
	}
}
