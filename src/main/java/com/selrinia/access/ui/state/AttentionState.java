/*
 * Base for accepted-key states that need the user's attention. On entry it layers a colored
 * banner, an attention details area and an action status area over the accepted layout, then draws
 * the basic views. Subclasses supply the banner text, the banner color and whether the overflow
 * menu appears through the protected fields.
 */
package com.selrinia.access.ui.state;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.selrinia.access.R;
import com.selrinia.access.ui.StepIndicatorView;

public abstract class AttentionState extends AcceptedState
{
    /**
     * Subclasses clear this to hide the overflow button on entry.
     */
    protected boolean mShowMenu = true;
    protected String mBannerText;
    protected int mBannerColor;




    protected AttentionState(StateMachine stateMachine)
    {
        super(stateMachine);
    }

    @Override
    public void actionOnStateEntry()
    {
        // Must run first, because the overlay, details and status areas only exist once the base
        // has inflated the accepted layout.
        super.actionOnStateEntry();

        replaceLayout( getOverlay(), R.layout.key_accepted_overlay_attention_banner);
        replaceLayout( getDetailsArea(), R.layout.key_accepted_details_attention);
        replaceLayout(getStatusArea(), R.layout.key_accepted_status_actions);


        displayBasicViews();
        // Runs after the overlay is replaced, because banner_area is looked up in the new layout.
        setAttentionBanner(getBannerText(), getBannerColor());
        // Zero hides the indicator; any other value sets it as the current step and shows it.
        displayStepIndicator(0);
        displayProgress(false);

        if (mShowMenu)
        {
            displayOverflowButton();
        }
        else
        {
            hideOverflowButton();
        }
    }

    protected String getBannerText()
    {
        return mBannerText;
    }

    protected int getBannerColor()
    {
        return mBannerColor;
    }

    protected void setAttentionBanner(String text, int color)
    {
        View bannerView = getVH().getKeyView().findViewById(R.id.banner_area);

        ViewCompat.setBackgroundTintList(bannerView,  ColorStateList.valueOf(color));
        TextView bannerText = bannerView.findViewById(R.id.banner_text);
        bannerText.setText(text);
    }

    protected StepIndicatorView getStepIndicator()
    {
        return getVH().getKeyView().findViewById(R.id.step_indicator);
    }

    protected void displayStepIndicator(int step)
    {
        StepIndicatorView indicator = getStepIndicator();

        if (step != 0)
        {
            indicator.setCurrentStep(step);
            indicator.setVisibility(View.VISIBLE);
        }
        else
        {
            indicator.setVisibility(View.GONE);
        }
    }

    protected void displayProgress(boolean inProgress)
    {
        ViewGroup detailArea = getDetailsArea();
        detailArea.findViewById(R.id.wait_animation).setVisibility(inProgress? View.VISIBLE : View.GONE);
        detailArea.findViewById(R.id.info_text).setVisibility(inProgress? View.GONE : View.VISIBLE);
    }


}
