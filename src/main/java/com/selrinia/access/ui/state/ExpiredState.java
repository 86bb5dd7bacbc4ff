/*
 * Inactive state for keys past their validity, whose positive button deletes the key.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.ui.card.CardUtils;

public class ExpiredState extends InactiveState
{
    private static final String TAG = "ExpiredState";

    public ExpiredState(StateMachine stateMachine)
    {
        super(stateMachine);

        Card card = getKey();

        // An expired card's text depends on whether it is still installed, asking the user to
        // remove it from the card if so. Any other validity keeps the inactive description. Both
        // branches show the expired banner.
        if (card.getValidity() == Card.Validity.EXPIRED)
        {
            if (CardUtils.getInstallInfo(getKey()).isInstalled())
            {
                mText = R.string.deleted_remove_from_card_description;
            }
            else
                mText = R.string.deleted_description;
            mBannerText = getActivity().getString(R.string.expired_status);
        }
        else
        {
            mText = R.string.inactive_description;
            mBannerText = getActivity().getString(R.string.expired_status);
        }
        mPositiveTextResource = R.string.delete;


    }

    @Override
    public  void actionOnPositive()
    {
        removeKey(getKey());
    }


}
