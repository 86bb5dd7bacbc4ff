/*
 * Setup state that only sets the key preparation title and description and step number 2.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;

public class KeyPreparationState extends SetupState
{
    public KeyPreparationState(StateMachine stateMachine)
    {
        super(stateMachine);
        mTitle = R.string.key_preparation_title;
        mText = R.string.key_preparation_description;
        mStep = 2;
    }
}
