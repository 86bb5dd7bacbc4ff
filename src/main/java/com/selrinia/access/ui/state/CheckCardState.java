/*
 * Checks whether the scanned card is already a registered device of the user's session and
 * branches on the answer. On entry it reads the card UID and the command-set result from the state
 * arguments, shows progress, and searches the session's devices by element id. A match is written
 * onto the key as its device id. With no match, a successful command-set run adds a device, and
 * any other result moves to ConfirmContinueState with the same arguments. Any rejection goes to
 * displayError.
 */
package com.selrinia.access.ui.state;

import com.selrinia.access.R;
import com.selrinia.access.ui.utils.PromiseUtils;
import com.selrinia.cm.Session;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.utils.CollectionUtils;

import se.code77.jq.Promise;
import se.code77.jq.Value;

public class CheckCardState extends SetupState
{

    private static final String TAG = "CheckCardState";

    public CheckCardState(StateMachine stateMachine)
    {
        super(stateMachine);

        mTitle = R.string.card_check_title;

    }

    @Override
    public void actionOnStateEntry()
    {
        super.actionOnStateEntry();

        String cardUid = getArgs().getString(ARG_CARD_UID);
        CommandSet.Result cardCommandSetResult = (CommandSet.Result)getArgs().getSerializable(ARG_CARD_COMMAND_SET_RESULT);
        displayProgress(true);
        PromiseUtils.ensureDuration(getUserDevice(cardUid)
                .then(device ->
                {
                    if (device != null)
                        return setKeyDevice(device)
                                .thenResolve(null);
                    if (cardCommandSetResult == CommandSet.Result.SUCCESS)
                        addDevice();
                    else
                        changeState(ConfirmContinueState.class, getArgs());
                    return Value.VOID;
                }), 2000L)
                .fail(this::displayError)
                .done();
    }

    private Promise<Card> setKeyDevice(Device device)
    {
        return WalletApi.Cards
                .update(getKey()
                        .mutate()
                        .setDeviceId(device.getId()))
                .call(getActivity());
    }

    private Promise<Device> getUserDevice(String cardUUID)
    {
        return Session.getSession(getActivity())
                .getDevices(false)
                .then(devices -> Value.wrap(CollectionUtils.find(devices, device -> device.getElementId().equals(cardUUID))));
    }


}
