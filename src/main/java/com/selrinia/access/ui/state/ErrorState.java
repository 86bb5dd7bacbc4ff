/*
 * Attention state that shows an error and offers Retry only when a retry state class was passed.
 * An optional title and message from its arguments override the defaults.
 */
package com.selrinia.access.ui.state;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.R;

public class ErrorState extends AttentionState
{
    public static final String ARG_ERROR_TITLE = "ERROR_TITLE";
    public static final String ARG_ERROR_MSG = "ERROR_MSG";
    /** The state that Retry enters; kept apart from the failed state's own CALLING_CLASS. */
    public static final String ARG_RETRY_CLASS = "RETRY_CLASS";
    private Class<? extends KeyState> mCallingClass;

    protected ErrorState(StateMachine stateMachine)
    {
        super(stateMachine);
        mTitle = R.string.error_status;
        mText = R.string.unknown_error;
        mBannerText = getActivity().getString(R.string.error_status);
        mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorError);

    }

    @Override
    public void actionOnStateEntry() {
        //noinspection unchecked
        mCallingClass = (Class<? extends KeyState>) getArgs().getSerializable(ARG_RETRY_CLASS);
        // Set before the base entry so the button text is in place when the basic views are drawn;
        // it is zero when no retry class was given.
        mPositiveTextResource = (mCallingClass != null)? R.string.retry : 0;
        super.actionOnStateEntry();
        String title = getArgs().getString(ARG_ERROR_TITLE);
        String msg = getArgs().getString(ARG_ERROR_MSG);
        if (title != null) displayText(getVH().getInfoTitle(this), title);
        if (msg != null) displayText(getVH().getInfoText(this), msg);
    }

    @Override
    public void actionOnPositive()
    {
        // Forwards the same arguments, so the retried state receives whatever it was called with,
        // error keys included.
        changeState(mCallingClass, getArgs());
    }




}
