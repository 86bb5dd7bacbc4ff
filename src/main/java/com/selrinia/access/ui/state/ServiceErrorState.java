package com.selrinia.access.ui.state;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;

public class ServiceErrorState extends AttentionState {

	private static final String TAG = "ServiceErrorState";

	public ServiceErrorState(StateMachine stateMachine) {
		super(stateMachine);

		mTitle = R.string.failed_title;

		// Code 1 gets the key-not-found text; every other code gets the generic text. The card
		// must carry an error here.
		switch (getKey().getError().code) {
			case 1:
				mText = R.string.backend_failed_key_not_found_description;
				break;
			default:
				mText = R.string.backend_failed_description;
				break;
		}

		mBannerText = getActivity().getString(R.string.failed_status);
		mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorStateWarning);
	}

}
