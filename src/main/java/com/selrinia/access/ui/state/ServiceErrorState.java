package com.selrinia.access.ui.state;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;
import com.selrinia.cm.backend.wallet.model.Card;

public class ServiceErrorState extends AttentionState {

	private static final String TAG = "ServiceErrorState";

	public ServiceErrorState(StateMachine stateMachine) {
		super(stateMachine);

		mTitle = R.string.failed_title;

		// CARD_DATA_MISSING gets the key-not-found text; every other code gets the generic text.
		// The card must carry an error here.
		switch (getKey().getError().code) {
			case Card.Error.CARD_DATA_MISSING:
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
