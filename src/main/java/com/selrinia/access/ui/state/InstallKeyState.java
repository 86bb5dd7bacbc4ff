/*
 * NFC state that installs the key onto a card through NfcActivity. It maps failures to error
 * screens and returns to the state that called it when the user cancels.
 */
package com.selrinia.access.ui.state;

import android.nfc.Tag;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.selrinia.access.R;
import com.selrinia.access.ui.nfc.IncorrectDeviceException;
import com.selrinia.access.ui.nfc.NfcActivity;

import java.io.IOException;

public class InstallKeyState extends NfcKeyState
{
    private static final String TAG = "InstallKeyState";

    private Class<? extends KeyState> mCallingClass;

    public InstallKeyState(StateMachine stateMachine)
    {
        super(stateMachine);
    }

    @Override
    public void actionOnStateEntry()
    {
        super.actionOnStateEntry();

        //noinspection unchecked
        mCallingClass = (Class<? extends KeyState>) getArgs().getSerializable(ARG_CALLING_CLASS);
    }

    @Override
    public void onNfcAction(Tag tag, Bundle extras)
    {
    }

    @Override
    protected void startNfcView()
    {
        NfcActivity.installCard(getActivity(), getKey(), this);
    }

    @Override
    public void onNfcError(final Exception e)
    {
        // Logs the cause rather than the exception itself, or the exception when it has none.
        Crashlytics.logException(e.getCause() != null ? e.getCause() : e);

        if (e instanceof IncorrectDeviceException)
        {
            // Checked before the IOException branch, so this path is taken even when the exception
            // is also an IOException.
            displayError(R.string.wrong_card_error, getClass());
        }
        else if (e instanceof IOException)
        {
            displayError(e, R.string.problem_installing_key);
        }
        else
        {
            super.onNfcError(e);
        }


    }

    @Override
    public void onNfcCancelled()
    {
        // Cancelling drops the arguments and goes back to the recorded caller.
        changeState(mCallingClass, null);
    }

}
