/*
 * Setup state that only sets the installing title and description and step number 2.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;

public class InstallingState extends SetupState
{
    protected InstallingState(StateMachine stateMachine)
    {
        super(stateMachine);
        mTitle = R.string.installing_title;
        mText = R.string.installing_description;
        mStep = 2;
    }
}
