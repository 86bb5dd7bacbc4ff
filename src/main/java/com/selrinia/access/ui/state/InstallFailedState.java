package com.selrinia.access.ui.state;

import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.AnalyticsHelper;
import com.selrinia.access.R;
import com.selrinia.cm.Session;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;

import se.code77.jq.Value;

/**
 * Install failure screen. It refines the message from the mifare status codes of the last INSTALL
 * run.
 */
public class InstallFailedState extends AttentionState
{
    private static final String TAG = "InstallFailedState";

    public InstallFailedState(StateMachine stateMachine)
    {
        super(stateMachine);
        mTitle = R.string.failed_title;
        mText = R.string.failed_description;
        mBannerText = getActivity().getString(R.string.failed_status);
        mBannerColor = ActivityCompat.getColor(getActivity(), R.color.caColorStateWarning);
        mPositiveTextResource = R.string.retry;
        // With no info, or no run recorded, the generic failure text stays.
        Card.CommandSetInfo info = getKey().getCommandSetInfo("INSTALL");
        if (info == null)
        {
            Log.e(TAG, "FailedState: key has no INSTALL command set");
        }
        else if (info.getLastRunVersion() == null)
        {
            Log.e(TAG, "FailedState: INSTALL command set has not been run");
        }
        else
        {
            // Loaded after construction, so the text can change once the screen is shown;
            // displayBasicViews redraws it.
            Session.getSession(getActivity())
                    .getCommandSet(getKey(), "INSTALL", info.getLastRunVersion().version, false)
                    .then(commandSet ->
                    {
                        for (CommandSet.ParsedResponse response : commandSet.getParsedResponses())
                        {
                            // "9000" is treated as success. Only other codes are examined.
                            if (response.mifare != null && !response.mifare.statusCode.equals("9000"))
                            {
                                // Unlisted codes keep the current text but still redraw. With
                                // several failing responses, the last one decides the text.
                                switch (response.mifare.statusCode)
                                {
                                case "6F01" :  //Auth failed
                                    mText = R.string.classic_write_check_error;
                                    AnalyticsHelper.sendEvent("nfc_authentication_failure");
                                    break;
                                // All of these codes map to the tag-lost message.
                                case "6F0B" :
                                case "6F02" :
                                case "6F11" :
                                case "6F12" :
                                case "6F13" :
                                    mText = R.string.tag_lost_error;
                                    AnalyticsHelper.sendEvent("nfc_failure_connect");
                                       break;
                                case "6F03" :  //One of the write did not take
                                    AnalyticsHelper.sendEvent("nfc_write_check_failure");
                                    mText = R.string.classic_write_check_error;
                                }

                                displayBasicViews();


                            }
                        }

                        return Value.VOID;
                    });
        }
    }

    @Override
    public void actionOnPositive()
    {
        Bundle args = new Bundle();
        // Passes its own class so that cancelling the install returns here.
        args.putSerializable("CALLING_CLASS", getClass());
        changeState(InstallKeyState.class, args);
    }
}
