/*
 * Turns intents about cards and authentication into calls on overridable callbacks, running as a
 * JobIntentService under one fixed job ID. onHandleWork passes each intent to handleEvent, which
 * dispatches on the action. For card actions, handleEvent loads the card through the shared
 * Session as a promise and chains the matching callback, and the worker thread blocks until that
 * chain settles. Card updates and command-set changes may reach tryInstallCard, which decides
 * between asking for a device, installing on a passive card, or handing the card to
 * CommandHandler. Subclasses supply the abstract callbacks and may override the protected ones.
 */
package com.selrinia.cm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.backend.wallet.model.DeviceSpec;
import com.selrinia.cm.command.CommandHandler;
import com.selrinia.cm.device.DeviceManager;

import java.util.List;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public abstract class EventService extends JobIntentService {

    protected static final String TAG = "EventService";

    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 10000002;

    /**
     * Uses the shared JOB_ID whichever subclass is given.
     */
    public static void enqueueWork(@NonNull Context context, @NonNull Class<? extends EventService> serviceClass, @NonNull Intent work) {
        JobIntentService.enqueueWork(context, serviceClass, JOB_ID, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        try {
            // Blocking on get keeps the job running until the whole promise chain finishes; any
            // failure, including a rejected promise or a null action, is only logged.
            handleEvent(intent).get();
        }
        catch (Exception ex) {
            Log.e(TAG, "onHandleWork exception: " + ex);
        }
    }

    private Future<Void> handleEvent(@NonNull Intent intent) {
        // A null action makes the string switch throw NullPointerException, which onHandleWork
        // catches.
        switch (intent.getAction()) {
            case "com.selrinia.intent.action.CARD_ADDED": {
                return getCard(intent).then(this::onCardAdded);
            }
            case "com.selrinia.intent.action.CARD_UPDATED": {
                return getCard(intent).then(card -> onCardUpdated(card, intent.getStringArrayListExtra("com.selrinia.intent.extra.UPDATED_FIELDS")));
            }
            case "com.selrinia.intent.action.CARD_COMMAND_SETS_CHANGED": {
                return getCard(intent).then(card -> onCardCommandSetsChanged(card, intent.getStringArrayListExtra("com.selrinia.intent.extra.COMMAND_SET_NAMES")));
            }
            case "com.selrinia.intent.action.CARD_COMMAND_SET_TASK_COMPLETED": {
                return getCard(intent).then(card -> {
                    final String commandSetName = intent.getStringExtra("com.selrinia.intent.extra.COMMAND_SET_NAME");
                    // Falls back to -1 when the intent carries no version extra.
                    final int version = intent.getIntExtra("com.selrinia.intent.extra.COMMAND_SET_VERSION", -1);
                    // The command set named in the intent is fetched for that card and version
                    // before onCardCommandSetTaskCompleted sees it.
                    return Session.getSession(this).getCommandSet(card, commandSetName, version, false).then(commandSet -> onCardCommandSetTaskCompleted(card, commandSet));
                });
            }
            case "com.selrinia.intent.action.AUTH_TOKEN_EXPIRED": {
                return onAuthTokenExpired();
            }
            // Transaction changes, like unknown actions, are accepted and ignored.
            case "com.selrinia.intent.action.CARD_TRANSACTIONS_CHANGED":
            default:
                return Value.VOID;
        }
    }

    /**** Event Callbacks ****/

    private Future<Void> onCardCommandSetTaskCompleted(Card card, CommandSet commandSet) {
        // Only completion of the install command set is reported, with success exactly when its
        // result equals SUCCESS; other sets resolve with nothing.
        if (CommandSet.NAME_INSTALL.equals(commandSet.getName())) {
            return onCardInstalled(card, commandSet.getVersion(), CommandSet.Result.SUCCESS.equals(commandSet.getResult()));
        }
        return Value.VOID;
    }

    protected abstract Future<Void> onCardInstalled(Card card, int version, boolean success);

    protected abstract Future<Void> onCardDeviceSelected(Card card);

    /**** Intent Processing ****/

    protected Promise<Card> getCard(Intent i) {
        // Reads the card URI from the intent's extras bundle and passes false through to
        // Session.getCard as given.
        return Session.getSession(this).getCard(Intents.CardBundle.getUri(i.getExtras()), false);
    }

    protected Future<Void> onCardAdded(Card card) {
        // Only cards awaiting user approval trigger a callback.
        if (Card.ApprovalStatus.PENDING_USER_APPROVAL.equals(card.getApprovalStatus())) {
            return onCardApprovalNeeded(card);
        }
        return Value.VOID;
    }

    protected Future<Void> onCardUpdated(Card card, List<String> updatedFields) {
        // Callbacks run in a fixed order, each after the previous one resolves: approval status,
        // device selection, validity, then installation. For example, fields [deviceId, validity]
        // run onCardDeviceSelected, onCardValidityUpdated and then tryInstallCard, while
        // [validity] alone never attempts installation; a null list resolves without any callback.
        Promise<Void> chain = JQ.resolve();
        if (updatedFields == null) return chain;
        boolean installNeeded = false;
        if (updatedFields.contains("status") || updatedFields.contains("approvalStatus")) {
            chain = chain.then(ignored -> onCardApprovalStatusUpdated(card));
            installNeeded = true;
        }
        if (updatedFields.contains("deviceId")) {
            chain = chain.then(ignored -> onCardDeviceSelected(card));
            installNeeded = true;
        }
        if (updatedFields.contains("validity")) {
            chain = chain.then(ignored -> onCardValidityUpdated(card));
        }
        if (installNeeded) {
            chain = chain.then(ignored -> tryInstallCard(card));
        }
        return chain;
    }

    protected Future<Void> onCardCommandSetsChanged(Card card, List<String> commandSetNames) {
        if (commandSetNames != null && commandSetNames.contains(CommandSet.NAME_INSTALL)) {
            return tryInstallCard(card);
        }
        return Value.VOID;
    }

    protected Future<Void> tryInstallCard(Card card) {
        // Checks run in order: a card that is not installable does nothing, a missing device asks
        // for one, a device not hosted locally does nothing, a passive-card device takes the
        // passive path, and anything else installs through onInstallCard.
        if (!card.isInstallable()) return Value.VOID;
        Device device = card.getDevice();
        if (device == null) return onCardDeviceNeeded(card);
        if (!DeviceManager.get(this).isLocallyHosted(device)) return Value.VOID;
        if (device.getSpec().formFactor == DeviceSpec.FormFactor.PASSIVE_CARD) return onInstallPassiveCard(card);
        return onInstallCard(card);
    }

    protected Future<Void> onInstallCard(Card card) {
        // The returned value is already resolved, so the chain does not wait on anything
        // installCard starts.
        CommandHandler.installCard(this, card);
        return Value.VOID;
    }

    protected abstract Future<Void> onCardApprovalNeeded(Card card);

    protected abstract Future<Void> onCardDeviceNeeded(Card card);

    protected abstract Future<Void> onCardApprovalStatusUpdated(Card card);

    protected abstract Future<Void> onCardValidityUpdated(Card card);

    protected abstract Future<Void> onInstallPassiveCard(Card card);

    protected abstract Future<Void> onAuthTokenExpired();
}
