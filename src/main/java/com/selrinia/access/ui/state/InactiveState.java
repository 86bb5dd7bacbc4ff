/*
 * Attention state with the inactive title, text and banner, tinted in the disabled-state color;
 * subclasses adjust these defaults in their constructors.
 */
package com.selrinia.access.ui.state;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;

public class InactiveState extends AttentionState
{
    protected InactiveState(StateMachine stateMachine)
    {
        super(stateMachine);
        mTitle = R.string.inactive_title;
        mText = R.string.inactive_description;
        mBannerText = getActivity().getString(R.string.inactive_status);
        mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorStateDisabled);
    }
}
