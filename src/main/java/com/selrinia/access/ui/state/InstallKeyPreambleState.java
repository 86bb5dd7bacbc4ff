/*
 * Explains the coming install step, then routes by the key's command formats to the wearable or
 * NFC install state.
 */
package com.selrinia.access.ui.state;

import android.os.Bundle;

import com.selrinia.access.R;
import com.selrinia.cm.backend.wallet.model.CardSpec;

import java.util.Set;

public class InstallKeyPreambleState extends SetupState
{
    public InstallKeyPreambleState(StateMachine stateMachine)
    {
        super(stateMachine);

        mTitle = R.string.install_key_preamble_title;
        mText  = R.string.install_key_preamble_description;
        mPositiveTextResource = R.string.next;
        mStep = 2;
    }

    @Override
    public  void actionOnPositive()
    {
        Bundle args = new Bundle();
        // The calling class travels with the args so InstallKeyState can come back here on cancel.
        args.putSerializable(ARG_CALLING_CLASS, getClass());
        Set<CardSpec.Config.CommandFormat> formats = getCommandFormats();
        // Several formats lead to the service error state without these args; CIPA alone goes to
        // the wearable install.
        if (formats.size() > 1)
        {
            changeState(ServiceErrorState.class, null);
        }
        else
        {
            if (formats.contains(CardSpec.Config.CommandFormat.CIPA))
            {
                changeState(InstallKeyWearableState.class, args);
            }
            else
            {
                changeState(InstallKeyState.class, args);
            }

        }

    }


}
