/*
 * Runs a card's command sets (delete, setup, install, enable, disable, authorize) as background
 * jobs and returns promises that settle when the job broadcasts its final state. Each call
 * registers its own receiver on the state broadcast and keeps only intents whose command-set URI
 * matches its own. The job is enqueued only when that URI is not already in the running set, so
 * concurrent callers for one set share a single run but each get a promise. Settling unregisters
 * the receiver and drops the URI. The service reads the globally registered notification factory
 * to go foreground.
 */
package com.selrinia.cm.command;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.selrinia.cm.Intents;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public final class CommandHandler {

    /**
     * Matches every state broadcast from CommandRunnerService.setState for all cards, so receivers
     * must filter by command-set URI themselves.
     */
    private static final IntentFilter INTENT_FILTER = new IntentFilter("com.selrinia.intent.action.CARD_COMMAND_SET_RUNNING");
    /**
     * Holds the URIs of command sets that have been enqueued and have not yet settled. Entries are
     * added under the class lock in runCommandSet, and removed when one settles, on another thread.
     */
    private static final Set<String> RUNNING_COMMAND_SETS = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Read by CommandRunnerService when a job starts; while null, jobs run without a foreground
     * notification.
     */
    private static NotificationFactory sNotificationFactory;

    private CommandHandler() {
    }

    private static synchronized Promise<CommandSet.Result> runCommandSet(Context context, Card card, String name) {
        return runCommandSet(context, card, name, new Bundle());
    }

    /**
     * The receiver is registered before the job is enqueued, so it is already listening when the
     * job broadcasts its state.
     */
    private static synchronized Promise<CommandSet.Result> runCommandSet(Context context, Card card, String name, Bundle bundle) {
        final Context applicationContext = context.getApplicationContext();
        // Built the same way as CommandRunnerService.getCommandSetUri, which is what lets the URI
        // comparison in the receiver match broadcasts for this card and set.
        final String commandSetUri = CommandSet.getUriByName(Card.getCommandSetsUri(card.getUri()), name);
        final JQ.Deferred<CommandSet.Result> deferred = JQ.defer();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A RUNNING broadcast matches no case and leaves the promise pending; only
                // FINISHED resolves and FAILED rejects.
                if (CommandRunnerService.getCommandSetUri(intent).equals(commandSetUri)) {
                    switch (intent.getStringExtra("com.selrinia.intent.extra.COMMAND_SET_STATE")) {
                        case "FINISHED":
                            deferred.resolve((CommandSet.Result) intent.getSerializableExtra("com.selrinia.intent.extra.COMMAND_SET_RESULT"));
                            break;
                        case "FAILED":
                            deferred.reject((Exception) intent.getSerializableExtra("com.selrinia.intent.extra.REASON"));
                            break;
                    }
                }
            }
        };
        // The receiver is registered and later unregistered on the same application context, as
        // the unregister call requires.
        Intents.registerInternalReceiver(applicationContext, receiver, INTENT_FILTER);

        // if already running - wait only, else start new job and then wait
        if (RUNNING_COMMAND_SETS.add(commandSetUri)) {
            CommandRunnerService.enqueueWork(context, card, name, bundle);
        }

        // fin runs whether the promise resolves or rejects, so the receiver and the running entry
        // are always cleaned up; the first caller to settle removes the URI for all sharing
        // callers.
        return deferred.promise.fin(new Promise.OnFinallyCallback() {
            @Override
            public final void onFinally() throws Exception {
                applicationContext.unregisterReceiver(receiver);
                RUNNING_COMMAND_SETS.remove(commandSetUri);
            }
        });
    }

    /**
     * Reflects only runs started through runCommandSet in this process that have not yet settled.
     */
    private static boolean isCommandSetRunning(Context context, Card card, String name) {
        final String commandSetUri = CommandSet.getUriByName(Card.getCommandSetsUri(card.getUri()), name);
        return RUNNING_COMMAND_SETS.contains(commandSetUri);
    }

    static NotificationFactory getNotificationFactory() {
        return sNotificationFactory;
    }

    /**
     * Replaces any earlier factory; jobs that start afterwards use the new one.
     */
    public static void registerNotificationFactory(NotificationFactory factory) {
        sNotificationFactory = factory;
    }

    public static Promise<CommandSet.Result> deleteCard(Context context, Card card) {
        return runCommandSet(context, card, CommandSet.NAME_DELETE);
    }

    public static Promise<CommandSet.Result> deleteCard(Context context, Card card, Bundle bundle) {
        return runCommandSet(context, card, CommandSet.NAME_DELETE, bundle);
    }

    public static Promise<CommandSet.Result> setupCard(Context context, Card card, Bundle bundle) {
        return runCommandSet(context, card, CommandSet.NAME_SETUP, bundle);
    }

    /**
     * Writes the device as JSON into the caller's bundle; the service's getDevice prefers this
     * device over the card's own.
     */
    public static Promise<CommandSet.Result> setupCard(Context context, Card card, Device device, Bundle bundle) {
        bundle.putString(CommandRunnerService.CUSTOM_DEVICE, new Gson().toJson(device));
        return runCommandSet(context, card, CommandSet.NAME_SETUP, bundle);
    }

    public static Promise<CommandSet.Result> installCard(Context context, Card card) {
        return runCommandSet(context, card, CommandSet.NAME_INSTALL);
    }

    public static Promise<CommandSet.Result> installCard(Context context, Card card, Bundle bundle) {
        return runCommandSet(context, card, CommandSet.NAME_INSTALL, bundle);
    }

    public static boolean isInstallingCard(Context context, Card card) {
        return isCommandSetRunning(context, card, CommandSet.NAME_INSTALL);
    }

    public static Promise<CommandSet.Result> setupCard(Context context, Card card) {
        return runCommandSet(context, card, CommandSet.NAME_SETUP);
    }

    public static Promise<CommandSet.Result> enableCard(Context context, Card card, boolean enable) {
        // The boolean only picks between the enable and disable command-set names.
        return runCommandSet(context, card, (enable) ? CommandSet.NAME_ENABLE : CommandSet.NAME_DISABLE);
    }

    public static Promise<CommandSet.Result> authorizeCard(Context context, Card card, String pin) {
        // The PIN travels in the extras bundle that the service passes to the device connection.
        Bundle bundle = new Bundle();
        bundle.putString("PIN", pin);
        return runCommandSet(context, card, CommandSet.NAME_AUTHORIZE, bundle);
    }

    /**
     * The id and notification are used together in the service's call to startForeground.
     */
    public interface NotificationFactory {

        int getNotificationId();

        Notification getNotification(Context context, Card card, String commandSetName);
    }
}
