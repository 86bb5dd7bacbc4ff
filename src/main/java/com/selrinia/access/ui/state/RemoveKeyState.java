/*
 * NFC step that removes the key from a card. Entry opens the NFC removal screen and reads which
 * state to return to on cancel. A wrong card shows a fixed message, and an IOException shows its
 * ErrorInfo under a removal title. Other errors fall through to NfcKeyState's handling.
 */
package com.selrinia.access.ui.state;

import android.nfc.Tag;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.selrinia.access.R;
import com.selrinia.access.ui.nfc.IncorrectDeviceException;
import com.selrinia.access.ui.nfc.NfcActivity;

import java.io.IOException;

public class RemoveKeyState extends NfcKeyState {

    private static final String TAG = "RemoveKeyState";

    private Class<? extends KeyState> mCallingClass;

    public RemoveKeyState(StateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void actionOnStateEntry() {
        super.actionOnStateEntry();
        // getArgs must hold ARG_CALLING_CLASS, as RemoveKeyPreambleState supplies. A null bundle
        // would throw here.
        mCallingClass = (Class<? extends KeyState>) getArgs().getSerializable(ARG_CALLING_CLASS);
    }

    @Override
    protected void startNfcView() {
        NfcActivity.removeCard(getActivity(), getKey(), this);
    }

    @Override
    public void onNfcAction(Tag tag, Bundle args) {
        // Nothing to do.
    }

    @Override
    public void onNfcError(Exception e) {
        Crashlytics.logException(e.getCause());
        // Checked before IOException, so a wrong card gets its own message whatever the
        // exception's supertype.
        if (e instanceof IncorrectDeviceException) {
            displayError(R.string.wrong_card_error, getClass());
        } else if (e instanceof IOException){
          displayError(e, R.string.problem_removing_key);
        } else {
            super.onNfcError(e);
        }
    }

    @Override
    public void onNfcCancelled() {
        // Goes back to the state that started removal, with no args.
        changeState(mCallingClass, null);
    }
}
