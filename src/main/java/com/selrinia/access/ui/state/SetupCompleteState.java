/*
 * Last setup step, shown as step 3 under an installed banner. Done asks CardAsKey which state fits
 * the current key and switches to it with no args.
 */
package com.selrinia.access.ui.state;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;
import com.selrinia.access.ui.CardAsKey;

public class SetupCompleteState extends SetupState {

	public SetupCompleteState(StateMachine stateMachine) {

		super(stateMachine);

		mTitle = R.string.key_complete_title;
		mText = R.string.key_complete_description;

		mPositiveTextResource = R.string.done;

		mBannerText = getActivity().getString(R.string.installed_status);
		mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorStateActive);

		mStep = 3;

	}

	@Override
	public void actionOnPositive() {
		changeState(CardAsKey.getKeyState(getActivity(), getKey()), null);
	}
}
