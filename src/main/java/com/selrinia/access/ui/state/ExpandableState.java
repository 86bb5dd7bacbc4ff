/*
 * Base for accepted-key states whose card can be tapped to expand. On entry it clears the overlay,
 * inflates expandable details and a normal status area, and fills the status line and a long
 * description built from the key's attributes and validity dates. Tapping the expandable area
 * switches between two looks: a raised, slightly enlarged card showing the description and
 * overflow button, and a flat card with both hidden. The expanded flag lives on the state object
 * and is reapplied on every entry, and each toggle runs through a delayed transition on the
 * details area.
 */
package com.selrinia.access.ui.state;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

import com.selrinia.access.R;
import com.selrinia.cm.backend.wallet.model.Attribute;
import com.selrinia.cm.backend.wallet.model.Card;

import java.util.Date;
import java.util.List;

public abstract class ExpandableState extends AcceptedState
{
    private boolean mIsExpanded = false;

    //subclasses should set this in their constructor
    protected String mStatusText;

    protected ExpandableState(StateMachine stateMachine)
    {
        super(stateMachine);
    }

    protected Boolean isExpanded() { return mIsExpanded; }

    @Override
    public void actionOnStateEntry()
    {
        super.actionOnStateEntry();

        replaceLayout(getOverlay(), 0);
        replaceLayout(getDetailsArea(), R.layout.key_accepted_details_expandable);
        replaceLayout(getStatusArea(), R.layout.key_accepted_status_normal);
        displayBasicViews();
        displayText(getVH().getStatus(this), getStatusText());
        displayText(getLongDescription(), getExpandedText());

        setExpanded(isExpanded()); //should apply to reentering states

        // The listener is attached on every entry because the details layout was just replaced.
        getExpandableArea().setOnClickListener(view -> actionOnToggleExpanded());
        displayOverflowButton();

    }

    protected TextView getLongDescription()
    {
        return getVH().getKeyView().findViewById(R.id.expanded_text);
    }

    protected String getStatusText()
    {
        return mStatusText;
    }


    /**
     * Builds the long text in a fixed order: identifier line, provider line, validity
     * from/to/renewal lines when present, a blank line, then the resources title with one line per
     * resource name. Attribute keys match case-insensitively. A repeated identifier or provider
     * keeps only the last one, while every resource name is appended. For example, a key with
     * provider P, resource names A and B and only a from-date yields P, the from line, a blank
     * line, the title, then the A and B item lines.
     */
    protected String getExpandedText()
    {
        String nl = System.getProperty("line.separator");

        StringBuilder text = new StringBuilder();
        String identifier = "";
        String provider = "";
        // The title is always included, so the text ends with it even when the key has no resource
        // names.
        StringBuilder resourceText = new StringBuilder( getActivity().getString(R.string.key_long_description_resources_title) + nl);

        List<Attribute> attr = getKey().getAttributes();
        if (attr != null)
        {
            for (Attribute a : attr)
            {
                if (a.getKey().equalsIgnoreCase(Card.ATTRIBUTE_RESOURCE_IDENTIFIER))
                {
                    identifier = getActivity().getString(R.string.key_long_description_resource_identifier, a.getName(), a.getValue()) + nl;
                }
                else if (a.getKey().equalsIgnoreCase(Card.ATTRIBUTE_RESOURCE_PROVIDER))
                {
                    provider = a.getValue() + nl;
                }
                else if (a.getKey().equalsIgnoreCase(Card.ATTRIBUTE_RESOURCE_NAME))
                {
                    resourceText.append(getActivity().getString(R.string.key_long_description_resources_item, a.getValue()));
                    resourceText.append(nl);
                }
            }
        }

        text.append(identifier);
        text.append(provider);

        Date validFrom = getDateAttribute(Card.ATTRIBUTE_VALIDITY_PERIOD_FROM);
        Date validTo = getDateAttribute(Card.ATTRIBUTE_VALIDITY_PERIOD_TO);
        Date validRenewal = getDateAttribute(Card.ATTRIBUTE_VALIDITY_RENEWAL);

        if (validFrom != null)
        {
            text.append(getActivity().getString(R.string.valid_from_text, formatLongDate(validFrom)));
            text.append(nl);
        }

        if (validTo != null)
        {
            text.append(getActivity().getString(R.string.valid_to_text, formatLongDate(validTo)));
            text.append(nl);
        }

        if (validRenewal != null)
        {
            text.append(getActivity().getString(R.string.valid_renewal, formatLongDate(validRenewal)));
            text.append(nl);
        }

        text.append(nl);
        text.append(resourceText);

        return text.toString();
    }


    private ViewGroup getExpandableArea()
    {
        return getVH().getKeyView().findViewById(R.id.expandable_area);
    }

    /**
     * Expanding raises the card by key_expanded_elevation, scales it to 102 percent and fades in
     * the overflow button. Collapsing animates back to zero elevation and full size, then hides
     * the button and the description.
     */
    private void setExpanded(boolean expanded)
    {
        View card = getVH().getKeyView().findViewById(R.id.card_view);
        TextView longDesc = getLongDescription();
        View overflow = getOverflowButton();

        if (expanded)
        {
            ViewCompat.animate(card)
                    .translationZ(getActivity().getResources().getDimension(R.dimen.key_expanded_elevation))
                    .scaleX(1.02f)
                    .scaleY(1.02f)
                    .start();

            overflow.setVisibility(View.VISIBLE);
            ViewCompat.animate(overflow)
                    .alpha(1f)
                    .start();

            longDesc.setVisibility(View.VISIBLE);
        }
        else
        {

            ViewCompat.animate(card)
                    .translationZ(0)
                    .scaleX(1f)
                    .scaleY(1f)
                    .start();


            ViewCompat.animate(overflow)
                    .alpha(0)
                    .start();

            overflow.setVisibility(View.GONE);

            longDesc.setVisibility(View.GONE);
        }
        mIsExpanded = expanded;
    }

    private void actionOnToggleExpanded()
    {
        boolean expand = !isExpanded();
        // The transition must begin before setExpanded changes visibilities, so those changes
        // inside the details area are animated with the expand or collapse transition.
        TransitionManager.beginDelayedTransition(getDetailsArea(),
                TransitionInflater.from(getActivity()).inflateTransition(expand? R.transition.key_expand : R.transition.key_collapse));

        setExpanded(expand);
    }

}
