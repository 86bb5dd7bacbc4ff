/*
 * Screen for a key that was pushed to the user, offering accept and decline. Entry inflates the
 * pushed layout, fills the shared views and loads the issuer logo. Accept puts a progress layout
 * in the status area and sends the card back marked USER_APPROVED. If that fails, the area shows a
 * warning with the ErrorInfo title. Decline deletes the key.
 */
package com.selrinia.access.ui.state;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrinia.access.R;
import com.selrinia.access.ui.utils.PromiseUtils;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.ui.card.CardUtils;
import com.selrinia.cm.ui.error.ErrorInfo;

import se.code77.jq.Promise;

public class PushedState extends KeyState {

	private static final String TAG = "PushedState";

	public PushedState(StateMachine stateMachine) {
		super(stateMachine);

		mText = R.string.pushed_key_description;

		mPositiveTextResource = R.string.accept;
		mNegativeTextResource = R.string.decline;

		mShowDeleteButton = false;
	}

	@Override
	public void actionOnStateEntry() {
		replaceLayout(getVH().getKeyContainer(), R.layout.key_state_pushed);

		displayBasicViews();
		displayIssuerLogo();

	}

	/**
	 * Looked up inside the key view on each call, so the area exists only after entry has inflated
	 * key_state_pushed.
	 */
	private ViewGroup getStatusArea() {
		return getVH().getKeyView().findViewById(R.id.key_status_area);
	}

	private void setProgressMode() {
		replaceLayout(getStatusArea(), R.layout.key_pushed_progress);
		ImageView bgImageView = getVH().getKeyView().findViewById(R.id.pushed_key_bg);
		bgImageView.setImageResource(R.drawable.pushed_key_bg);
	}

	private void setErrorMode(String errorMsg) {
		ViewGroup statusArea = getStatusArea();
		replaceLayout(statusArea, R.layout.key_pushed_warning);
		// The buttons are rebound to actionOnPositive and actionOnNegative, so accept can be
		// pressed again from the warning view.
		displayActionButtons();

		ImageView bgImageView = getVH().getKeyView().findViewById(R.id.pushed_key_bg);
		bgImageView.setImageResource(R.drawable.pushed_key_error_bg);

		// The message view is taken from the warning layout that was just inflated into the status
		// area.
		TextView errorMsgView = statusArea.findViewById(R.id.error_message);
		errorMsgView.setText(errorMsg);
	}

	protected void displayIssuerLogo() {
		String logoUrl = CardUtils.getCardIssuer(getKey()).getAssetUri(Card.Issuer.ASSET_PRIMARY_ICON);
		displayImage(getVH().getIssuerLogo(this), logoUrl);
	}

	@Override
	public void actionOnPositive() {

		setProgressMode();

		// The update promise is passed through PromiseUtils.ensureDuration with 2000 ms. Only its
		// failure is handled here, and done() closes the chain.
		Promise<Card> approveStep = PromiseUtils.ensureDuration(approveKey(), 2000L);

		approveStep.fail(e -> {
			setErrorMode(ErrorInfo.from(getActivity(), e).title);
			return null;
		}).done();

	}

	private Promise<Card> approveKey() {
		// Sends the current card with its approval status set to USER_APPROVED, using the activity
		// for the call.
		return WalletApi.Cards.update(getKey().mutate().setApprovalStatus(Card.ApprovalStatus.USER_APPROVED))
				.call(getActivity());
	}

	@Override
	public void actionOnNegative() {
		deleteKey();
	}

}
