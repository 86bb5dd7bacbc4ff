/*
 * Offered when a card check fails. Continue adds the device anyway, while the negative choice
 * restarts setup at BeginSetupState.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;

public class ConfirmContinueState extends SetupState
{
    private static final String TAG = "ConfirmContinueState";

    public ConfirmContinueState(StateMachine stateMachine)
    {
        super(stateMachine);
        mTitle = R.string.failed_status;
        mText = R.string.mifare_authentication_error;
        mPositiveTextResource = R.string.user_continue;
        mNegativeTextResource = R.string.different_card;
        mStep = 0;

    }

    @Override
    public  void actionOnPositive()
    {
        // Same call CheckCardState makes when the command-set run succeeded.
        addDevice();
    }


    @Override
    public  void actionOnNegative()
    {
        changeState(BeginSetupState.class, null);
    }

}
