/*
 * Shows that installing the key failed and offers Retry, which goes back to InstallKeyState with
 * this class as the caller. The constructor first sets generic failure text. Then, when the key's
 * INSTALL command set has a last-run version, it fetches that run from the session and refines the
 * description from the parsed MIFARE status codes. That fetch completes asynchronously, so each
 * refinement redraws the basic views after the state may already be on screen.
 */
package com.selrinia.access.ui.state;

import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.selrinia.access.AnalyticsHelper;
import com.selrinia.access.R;
import com.selrinia.cm.Session;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.device.nfc.NfcTagDeviceAdapter;

import se.code77.jq.Value;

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
        Card.CommandSetInfo info = getKey().getCommandSetInfo(CommandSet.NAME_INSTALL);
        // Without an INSTALL command set or a recorded run there is nothing to inspect, so only an
        // error is logged and the generic text stays.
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
            Session.getSession(getActivity())
                    .getCommandSet(getKey(), CommandSet.NAME_INSTALL, info.getLastRunVersion().version, false)
                    .then(commandSet ->
                    {
                        // Responses are scanned in order, and a later failing response overwrites
                        // the text chosen by an earlier one. A status code the switch does not
                        // list keeps the current text but still triggers a redraw.
                        for (CommandSet.ParsedResponse response : commandSet.getParsedResponses())
                        {
                            // NO_ERROR is treated as success. Only other codes are examined.
                            if (response.mifare != null && !response.mifare.statusCode.equals(NfcTagDeviceAdapter.NO_ERROR))
                            {
                                switch (response.mifare.statusCode)
                                {
                                case NfcTagDeviceAdapter.AUTHENTICATION_FAILURE :  //Auth failed
                                    mText = R.string.classic_write_check_error;
                                    AnalyticsHelper.sendEvent("nfc_authentication_failure");
                                    break;
                                // All tag-lost and I/O codes share one message and one analytics
                                // event.
                                case NfcTagDeviceAdapter.TAG_LEFT_FIELD_FAILURE :
                                case NfcTagDeviceAdapter.IO_FAILURE :
                                case NfcTagDeviceAdapter.IO_FAILURE_WRITE_BLOCK :
                                case NfcTagDeviceAdapter.IO_FAILURE_READ_BLOCK :
                                case NfcTagDeviceAdapter.IO_FAILURE_CONNECT :
                                    mText = R.string.tag_lost_error;
                                    AnalyticsHelper.sendEvent("nfc_failure_connect");
                                       break;
                                case NfcTagDeviceAdapter.WRITE_CHECK_FAILURE :  //One of the write did not take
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
        // Passing this class lets InstallKeyState return here if the NFC step is cancelled.
        args.putSerializable(ARG_CALLING_CLASS, getClass());
        changeState(InstallKeyState.class, args);
    }
}
