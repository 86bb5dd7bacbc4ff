/*
 * Expandable accepted-key state whose only difference is the active status string it shows.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;

public class ActiveState extends ExpandableState
{
    public ActiveState(StateMachine stateMachine)
    {
        super(stateMachine);
        mStatusText = getActivity().getString(R.string.active_status);

    }
}
