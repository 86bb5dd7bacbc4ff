/*
 * Builds alert-style dialog fragments whose title, message and optional data bundle live in the
 * fragment arguments, plus static helpers that create, fill and show them. Each helper creates a
 * fragment, calls init to fill the arguments, then shows it under the tag "dialog". The overloads
 * taking a target go through SimpleDialogFragment.show, so button clicks and dismissal reach that
 * listener with the given id. AlertDialogFragment builds its dialog from an AlertDialog.Builder
 * that subclasses extend with buttons, while ProgressDialogFragment swaps in a framework
 * ProgressDialog.
 */
package com.selrinia.cm.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class Dialogs {
	public static class ProgressDialogFragment extends AlertDialogFragment {
		private static final String ARG_INDETERMINATE = "INDETERMINATE";
		private static final String ARG_STYLE = "STYLE";

		/**
		 * The base init replaces the whole argument bundle, so the two progress keys must be added
		 * after it, or they would be lost.
		 */
		public ProgressDialogFragment init(String title, String message, Bundle data, boolean indeterminate, int style) {
			super.init(title, message, data);

			Bundle args = getArguments();
			args.putBoolean(ARG_INDETERMINATE, indeterminate);
			args.putInt(ARG_STYLE, style);

			return this;
		}

		public ProgressDialogFragment init(String title, String message, boolean indeterminate, int style) {
			return init(title, message, null, indeterminate, style);
		}

		/**
		 * Without init the bundle is empty, and getBoolean returns false.
		 */
		protected boolean isIndeterminate() {
			return getArguments().getBoolean(ARG_INDETERMINATE);
		}

		protected int getStyle() {
			return getArguments().getInt(ARG_STYLE);
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Context ctx = getContext();
			ProgressDialog dialog;

			// The theme is resolved from the context's alertDialogTheme attribute, so the
			// framework ProgressDialog is styled from the same attribute as the appcompat alert
			// dialogs.
			dialog = new ProgressDialog(ctx, getAlertDialogTheme(ctx));
			dialog.setTitle(getTitle());
			dialog.setMessage(getMessage());
			dialog.setIndeterminate(isIndeterminate());
			dialog.setProgressStyle(getStyle());

			return dialog;
		}
	}

	public static class ConfirmDialogFragment extends AlertDialogFragment {
		@Override
		protected AlertDialog.Builder getDialogBuilder ()
		{
			// Both buttons use this fragment as their listener, so onClick forwards
			// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE as the roleId.
			return super.getDialogBuilder()
					.setPositiveButton(android.R.string.yes, this)
					.setNegativeButton(android.R.string.no, this)
			;
		}
	}

	public static class InfoDialogFragment extends AlertDialogFragment {
		@Override
		protected AlertDialog.Builder getDialogBuilder ()
		{
			// Only a positive button is added, so the listener sees BUTTON_POSITIVE or just a
			// dismissal.
			return super.getDialogBuilder()
					.setPositiveButton(android.R.string.yes, this);
		}

	}

	public abstract static class AlertDialogFragment extends SimpleDialogFragment<SimpleDialogFragment.OnDialogListener> {
		public void setMessage(CharSequence message)
		{
			// The text is stored in the arguments first, so a dialog rebuilt later shows it. A live
			// androidx AlertDialog, or a framework one such as the ProgressDialog, is updated at once.
			getArguments().putCharSequence(ARG_MESSAGE, message);
			Dialog dialog = getDialog();
			if(dialog instanceof AlertDialog)
			{
				((AlertDialog) dialog).setMessage(message);
			}
			else if(dialog instanceof android.app.AlertDialog)
			{
				((android.app.AlertDialog) dialog).setMessage(message);
			}
		}

		/**
		 * When getMessage returns a StringBuilder it is appended to in place, otherwise the text
		 * is copied into a new one; appending "." twice to "Loading" gives "Loading." and then
		 * "Loading.." in the same builder.
		 */
		public void appendMessage(CharSequence text)
		{
			StringBuilder builder;
			CharSequence msg = getMessage();

			if(msg instanceof StringBuilder) {
				builder = (StringBuilder) msg;
			} else {
				builder = new StringBuilder(msg);
			}

			builder.append(text);

			setMessage(builder);
		}

		/**
		 * Subclasses add buttons by overriding this and chaining on the result of the super call,
		 * rather than overriding onCreateDialog.
		 */
		protected AlertDialog.Builder getDialogBuilder ()
		{
			return new AlertDialog.Builder(getContext())
					.setTitle(getTitle())
					.setMessage(getMessage());
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return getDialogBuilder().create();
		}

	}

	/**
	 * The id becomes the target request code, which the listener later receives as dialogId.
	 */
	public static <F extends Fragment & SimpleDialogFragment.OnDialogListener> DialogFragment showConfirmDialog(F target, int id, String title, String message, Bundle data)
	{
		return new ConfirmDialogFragment()
				.init(title, message, data)
				.show(target, id);
	}

	/**
	 * For an activity no target fragment is set, so getTarget falls back to this activity as the
	 * listener.
	 */
	public static <A extends FragmentActivity & SimpleDialogFragment.OnDialogListener> DialogFragment showConfirmDialog(A target, int id, String title, String message, Bundle data)
	{
		return new ConfirmDialogFragment()
				.init(title, message, data)
				.show(target, id);
	}

	public static <F extends Fragment & SimpleDialogFragment.OnDialogListener> DialogFragment showInfoDialog(F target, int id, String title, String message, Bundle data)
	{
		return new InfoDialogFragment()
				.init(title, message, data)
				.show(target, id);
	}

	public static <A extends FragmentActivity & SimpleDialogFragment.OnDialogListener> DialogFragment showInfoDialog(A target, int id, String title, String message, Bundle data)
	{
		return new InfoDialogFragment()
				.init(title, message, data)
				.show(target, id);
	}

	/**
	 * With no target and no id, callbacks go only to a hosting activity that implements the
	 * listener, and the dialog id reads as 0.
	 */
	public static DialogFragment showInfoDialog(FragmentManager fm, String title, String message)
	{
		DialogFragment fragment = new InfoDialogFragment().init(title, message);

		fragment.show(fm, "dialog");

		return fragment;
	}

	/**
	 * The spinner is indeterminate, so it shows activity without a progress value.
	 */
	public static ProgressDialogFragment showProgressDialog(FragmentManager fm, String title, String message)
	{
		// The dialog is not cancelable, so back or an outside touch does not dismiss it.
		ProgressDialogFragment fragment = new ProgressDialogFragment().init(title, message, true, ProgressDialog.STYLE_SPINNER);

		fragment.setCancelable(false);
		fragment.show(fm, "dialog");

		return fragment;
	}

	/**
	 * resolveAttribute follows references (true), so resourceId holds the theme's resource id.
	 */
	private static int getAlertDialogTheme(Context ctx) {
		TypedValue outValue = new TypedValue();
		ctx.getTheme().resolveAttribute(R.attr.alertDialogTheme, outValue, true);
		return outValue.resourceId;
	}
}
