/*
 * Base for setup steps that open the NFC screen as soon as they are entered and react to its
 * errors. @CallSuper makes overrides keep the startNfcView call. An NFC-off error shows a fixed
 * message; any other error shows its ErrorInfo under a card-connection title. Both errors pass
 * this state as the retry class.
 */
package com.selrinia.access.ui.state;

import androidx.annotation.CallSuper;

import com.crashlytics.android.Crashlytics;
import com.selrinia.access.R;
import com.selrinia.access.ui.nfc.NfcActivity;
import com.selrinia.access.ui.nfc.NfcOffException;

public abstract class NfcKeyState extends SetupState implements NfcActivity.Listener {

	@Override
	@CallSuper
	public void actionOnStateEntry() {
		startNfcView();
	}

	public NfcKeyState(StateMachine stateMachine) {
		super(stateMachine);
	}

	protected abstract void startNfcView();

	@Override
	public void onNfcError(Exception e) {
		// Only the cause is sent to Crashlytics, not the wrapping exception.
		Crashlytics.logException(e.getCause());
		if (e instanceof NfcOffException) {
			displayError(R.string.nfc_off_error, getClass());

		} else {
			displayError(e, R.string.problem_connecting_to_card);
		}
	}

}
