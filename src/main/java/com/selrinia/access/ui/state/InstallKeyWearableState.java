/*
 * Setup step shown while searching for a wearable. The install through CommandHandler starts as
 * soon as the state is constructed, not on entry.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;
import com.selrinia.cm.command.CommandHandler;

public class InstallKeyWearableState extends SetupState
{
    public InstallKeyWearableState(StateMachine stateMachine)
    {
        super(stateMachine);

        mTitle = R.string.search_for_device_title;
        mText  = R.string.search_for_device_description;
        mStep = 3;

        CommandHandler.installCard(getActivity(), getKey());
    }
}
