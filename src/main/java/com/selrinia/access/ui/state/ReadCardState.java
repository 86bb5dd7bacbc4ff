/*
 * NFC step that reads a card during setup. Entry opens the NFC setup screen for the current key. A
 * tapped tag leads to CheckCardState with the tag's uid, the device model and the install result.
 * Cancelling returns to BeginSetupState with no args.
 */
package com.selrinia.access.ui.state;

import android.nfc.Tag;
import android.os.Bundle;

import com.selrinia.access.ui.nfc.NfcActivity;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.device.nfc.NfcTagDeviceAdapter;
import com.selrinia.cm.utils.HexUtils;

public class ReadCardState extends NfcKeyState {

    private static final String TAG = "ReadCardState";

    public ReadCardState(StateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    protected void startNfcView() {
        NfcActivity.setupCard(getActivity(), getKey(), this);
    }

    @Override
    public void onNfcAction(Tag tag, Bundle args) {

        // The install result comes from NfcActivity under ARG_EXTRAS_INSTALL_RESULT.
        CommandSet.Result result = (CommandSet.Result) args.getSerializable(NfcActivity.ARG_EXTRAS_INSTALL_RESULT);

        // The tag id bytes, as hex, become the card uid. A fresh bundle is used, so earlier args
        // are not carried into CheckCardState.
        String nfcCardUid = HexUtils.bytesToHex(tag.getId());
        Bundle checkArgs = new Bundle();
        checkArgs.putString(ARG_CARD_UID, nfcCardUid);
        checkArgs.putString(ARG_DEVICE_MODEL, NfcTagDeviceAdapter.getDeviceModelFromTag(tag));
        checkArgs.putSerializable(ARG_CARD_COMMAND_SET_RESULT, result);

        changeState(CheckCardState.class, checkArgs);
    }

    @Override
    public void onNfcCancelled() {
        changeState(BeginSetupState.class, null);
    }
}
