/*
 * Base for key states whose card is accepted. On entry it swaps the accepted-key layout into the
 * key container, then shows the key's icon, background and expiry. Subclasses fill the overlay,
 * details and status areas it exposes. Those areas are all found by id inside the key view, so the
 * lookups only work after actionOnStateEntry has inflated that layout. It also owns the overflow
 * button and its popup menu, whose delete item routes to actionOnDelete.
 */
package com.selrinia.access.ui.state;

import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.selrinia.access.R;
import com.selrinia.cm.backend.wallet.model.Card;

import java.util.Date;

public abstract class AcceptedState extends KeyState
{


    protected AcceptedState(StateMachine stateMachine)
    {
        super(stateMachine);
    }

    @Override
    public void actionOnStateEntry()
    {
        replaceLayout(getVH().getKeyContainer(), R.layout.key_state_accepted);
        displayKeyImage();
        displayExpiry();
    }

    protected void displayKeyImage()
    {
        displayImage(getVH().getKeyImage(this), getKey().getAssetUri(Card.ASSET_PRIMARY_ICON));
        displayImage(getVH().getKeyBackgroundImage(this), getKey().getAssetUri(Card.ASSET_BACKGROUND_IMAGE));
    }

    protected void displayExpiry()
    {
        Date expiry = getDateAttribute(Card.ATTRIBUTE_VALIDITY_PERIOD_TO);
        // Keys with no validity-end attribute show no expiry text at all, leaving whatever the
        // layout holds.
        if (expiry != null)
        {
            String dateText = getActivity().getString(R.string.expiry_date_text, formatShortDate(expiry));
            displayText(getVH().getExpiry(this), dateText);
        }
    }

    protected ViewGroup getOverlay()
    {
        return getVH().getKeyView().findViewById(R.id.key_overlay);
    }

    protected ViewGroup getDetailsArea()
    {
        return getVH().getKeyView().findViewById(R.id.key_details_area);
    }

    protected ViewGroup getStatusArea()
    {
        return getVH().getKeyView().findViewById(R.id.key_status_area);
    }


    protected View getOverflowButton()
    {
        return getVH().getKeyView().findViewById(R.id.overflow_expand);
    }

    protected void hideOverflowButton()
    {
        View button = getOverflowButton();
        // The button may be absent from the current layout, so a missing view is silently skipped.
        if (button != null)
        {
            button.setVisibility(View.GONE);
        }
    }

    protected void displayOverflowButton()
    {
        View button = getOverflowButton();
        if (button != null)
        {
            button.setVisibility(View.VISIBLE);

            // A fresh PopupMenu is built on each click, anchored to the tapped button. Only
            // action_delete is handled, and returning false for any other item leaves it
            // unconsumed.
            button.setOnClickListener(view ->
            {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(item ->
                {
                    switch (item.getItemId())
                    {
                    case R.id.action_delete:
                        actionOnDelete();
                        return true;
                    }
                    return false;
                });

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_popup, popup.getMenu());
                popup.show();
            });
        }
    }


}
