/*
 * Base DialogFragment that keeps a title, message and caller data bundle in its arguments and
 * relays button clicks and dismissal to an OnDialogListener. Callers construct it, call init, then
 * show. show records the dialog id as the target request code, with the fragment as target or with
 * no target for an activity. getTarget resolves the listener again at each callback, preferring
 * the target fragment and falling back to the hosting activity.
 */
package com.selrinia.cm.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class SimpleDialogFragment<L extends SimpleDialogFragment.OnDialogListener> extends DialogFragment implements DialogInterface.OnClickListener {
	protected static final String ARG_TITLE			= "TITLE";
	protected static final String ARG_MESSAGE		= "MESSAGE";
	protected static final String ARG_DATA			= "DATA";

	/**
	 * Starting with an empty bundle lets the getters run before init without getArguments
	 * returning null.
	 */
	public SimpleDialogFragment() {
		setArguments(new Bundle());
	}

	/**
	 * A null data bundle is stored as is, and getData then returns null to the listener.
	 */
	public SimpleDialogFragment<L> init(CharSequence title, CharSequence message, Bundle data)
	{
		Bundle args = new Bundle();

		args.putCharSequence(ARG_TITLE, title);
		args.putCharSequence(ARG_MESSAGE, message);
		args.putBundle(ARG_DATA, data);

		setArguments(args);

		return this;
	}

	public SimpleDialogFragment<L> init(CharSequence title, CharSequence message) {
		return init(title, message, null);
	}

	protected final CharSequence getTitle ()
	{
		return getArguments().getCharSequence(ARG_TITLE);
	}

	protected final CharSequence getMessage ()
	{
		return getArguments().getCharSequence(ARG_MESSAGE);
	}

	protected final Bundle getData ()
	{
		return getArguments().getBundle(ARG_DATA);
	}

	protected final int getDialogId ()
	{
		return getTargetRequestCode();
	}

	public static interface OnDialogListener {
		void onDialogAction(int dialogId, int roleId, Bundle data);
		void onDialogDismissed(int dialogId);
	}

	/**
	 * The cast is unchecked. When neither the target fragment nor the activity implements
	 * OnDialogListener the result is null, and both callbacks do nothing.
	 */
	protected final L getTarget ()
	{
		Fragment f = getTargetFragment();

		// Look for a target dialog listener first.
		if(f instanceof OnDialogListener)
		{
			return (L)f;
		}
		// If the target does not implement the dialog listener, look for a parent activity
		else {
			FragmentActivity a = getActivity();

			// If the activity isn't a dialog listener either, fail.
			if(a instanceof OnDialogListener) {
				return (L)a;
			}
		}

		return null;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		L target = getTarget();

		if(target != null)
		{
			target.onDialogAction(getDialogId(), which, getData());
		}
	}

	@Override
	public void onDismiss (DialogInterface dialog)
	{
		// The base dismissal runs first, then the listener is told the dialog is gone.
		super.onDismiss(dialog);

		L target = getTarget();

		if(target != null) {
			target.onDialogDismissed(getDialogId());
		}
	}

	public final DialogFragment show(L target, int id) {
		if(target instanceof Fragment)
		{
			Fragment f = (Fragment) target;

			setTargetFragment(f, id);
			show(f.getFragmentManager(), "dialog");
		} else if(target instanceof FragmentActivity) {
			FragmentActivity a = (FragmentActivity) target;

			// A null target still records id as the request code, so getDialogId works for
			// activity targets.
			setTargetFragment(null, id);
			show(a.getSupportFragmentManager(), "dialog");
		} else {
			throw new IllegalArgumentException("Target must be either Fragment or FragmentActivity");
		}

		return this;
	}
}
