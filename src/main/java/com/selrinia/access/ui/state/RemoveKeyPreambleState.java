/*
 * Confirmation screen shown before a key is removed. It has a remove banner and a title and text,
 * and only a Next button, since the negative text stays 0. The menu is turned off.
 */
package com.selrinia.access.ui.state;

import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;

public class RemoveKeyPreambleState extends AttentionState {

	public RemoveKeyPreambleState(StateMachine stateMachine) {

		super(stateMachine);

		mBannerText = getActivity().getString(R.string.remove);
		mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorStateActionRequired);

		mTitle = R.string.remove_key_preamble_title;
		mText = R.string.remove_key_preamble_description;

		mPositiveTextResource = R.string.next;

		mShowMenu = false;

	}

	@Override
	public void actionOnPositive() {
		Bundle args = new Bundle();
		// Records this class so that RemoveKeyState can come back here when the NFC step is
		// cancelled.
		args.putSerializable(ARG_CALLING_CLASS, getClass());
		changeState(RemoveKeyState.class, args);
	}
}
