/*
 * First setup step. It shows the begin text filled with the key's config names, and on Begin it
 * routes by the key's command formats.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;
import com.selrinia.access.ui.CardAsKey;
import com.selrinia.cm.backend.wallet.model.CardSpec;

import java.util.Set;

public class BeginSetupState extends SetupState
{
    public BeginSetupState(StateMachine stateMachine)
    {
        super(stateMachine);

        mTitle = R.string.begin_setup_title;
        mText = R.string.begin_setup_description;
        mPositiveTextResource = R.string.begin;


    }

    @Override
    protected void displayBasicViews()
    {
        super.displayBasicViews();
        // mText is a format string here, and the config names returned by CardAsKey.getConfigNames
        // fill its argument.
        String info = getActivity().getString(mText, CardAsKey.getConfigNames(getActivity(), getKey().getCardSpec().getConfigs()));
        displayText(getVH().getInfoText(this), info);
    }

    @Override
    public void actionOnPositive()
    {
        Set<CardSpec.Config.CommandFormat> formats = getCommandFormats();
        // More than one format goes to the service error state and exactly CIPA goes to wearable
        // selection. Anything else, including an empty set, goes on to card reading.
        if (formats.size() > 1)
        {
            changeState(ServiceErrorState.class, null);
        }
        else
        {
            if (formats.contains(CardSpec.Config.CommandFormat.CIPA))
            {
                changeState(SelectWearableDeviceState.class, null);
            }
            else
            {
                changeState(ReadCardState.class, null);
            }
        }
    }
}
