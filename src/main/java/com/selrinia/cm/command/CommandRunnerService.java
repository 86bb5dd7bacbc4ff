/*
 * Background job that runs one card command set per intent. It broadcasts RUNNING, loads the card,
 * optionally goes foreground, fetches the latest version of the set, runs its commands over a
 * connection to the chosen device, and passes a task wrapping the responses to TaskHandler. That
 * task uploads the responses, reads the result from the backend, runs a post-action such as a card
 * status update or a card deletion, and broadcasts completion. FINISHED or FAILED state
 * broadcasts, which carry the original intent extras, settle the promises in CommandHandler.
 * onHandleWork blocks on the whole chain so the job lasts until it settles.
 */
package com.selrinia.cm.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.selrinia.cm.Intents;
import com.selrinia.cm.Session;
import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.device.DeviceManager;
import com.selrinia.cm.device.ElementConnection;
import com.selrinia.cm.task.SerializableTask;
import com.selrinia.cm.task.Task;
import com.selrinia.cm.task.TaskHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

@Internal
public class CommandRunnerService extends JobIntentService {

    /**
     * Passed to JobIntentService.enqueueWork, so every work item for this service shares this job
     * id.
     */
    public static final int JOB_ID = 10000003;

    static final String CUSTOM_DEVICE = "CUSTOM_DEVICE";
    static final String EXTRA_COMMAND_SET_NAME = "COMMAND_SET_NAME";
    static final String EXTRA_EXTRAS = "EXTRAS";

    private static final String TAG = "CommandRunner";

    /**
     * The card's bundle and the set name let getCommandSetUri rebuild the same URI that
     * CommandHandler computed; the caller's bundle rides along under EXTRA_EXTRAS.
     */
    static void enqueueWork(Context context, Card card, String name, Bundle bundle) {
        Intent intent = new Intent(context, CommandRunnerService.class)
                .putExtras(Intents.CardBundle.from(card))
                .putExtra(EXTRA_COMMAND_SET_NAME, name)
                .putExtra(EXTRA_EXTRAS, bundle);
        CommandRunnerService.enqueueWork(context, CommandRunnerService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        try {
            // The blocking get keeps the worker busy until the chain finishes; any exception that
            // reaches it is only logged.
            handleIntent(intent).get();
        } catch (Exception e) {
            Log.e(TAG, "onHandleWork exception: " + e);
        }
    }

    private Future<Void> handleIntent(Intent intent) {
        final String name = getCommandSetName(intent);

        // RUNNING is broadcast before the card is loaded; CommandHandler receivers ignore this
        // state.
        setState(intent, "RUNNING", null, null);
        return getCard(intent)
                .then(card -> {
                    startForeground(card, name);
                    return handleCommandSet(card, name, getExtras(intent));
                })
                .then(result -> setState(intent, "FINISHED", result, null))
                .fail(e -> setState(intent, "FAILED", null, e))
                .fin(() -> stopForeground(true));
    }

    static String getCardUri(Intent intent) {
        return Intents.CardBundle.getUri(intent.getExtras());
    }

    /**
     * Must produce exactly the URI CommandHandler derives, or that caller's promise never settles.
     */
    static String getCommandSetUri(Intent intent) {
        return CommandSet.getUriByName(Card.getCommandSetsUri(getCardUri(intent)), getCommandSetName(intent));
    }

    static String getCommandSetName(Intent intent) {
        return intent.getStringExtra(EXTRA_COMMAND_SET_NAME);
    }

    static Bundle getExtras(Intent intent) {
        return intent.getBundleExtra(EXTRA_EXTRAS);
    }

    private Promise<Card> getCard(Intent intent) {
        return Session.getSession(this).getCard(getCardUri(intent), false);
    }

    private Future<Void> setState(Intent intent, String state, CommandSet.Result result, Exception reason) {
        // Copying the job intent's extras puts the card bundle and set name into the broadcast, so
        // receivers can call getCommandSetUri on it; result is null except on FINISHED and reason
        // is null except on FAILED.
        sendBroadcast(Intents.createInternalIntent(this, "com.selrinia.intent.action.CARD_COMMAND_SET_RUNNING")
                .putExtras(intent.getExtras())
                .putExtra("com.selrinia.intent.extra.COMMAND_SET_STATE", state)
                .putExtra("com.selrinia.intent.extra.COMMAND_SET_RESULT", result)
                .putExtra("com.selrinia.intent.extra.REASON", reason));
        // Returns an already-settled void value so it can be returned directly from the promise
        // callbacks in handleIntent.
        return Value.VOID;
    }

    private void startForeground(Card card, String name) {
        final CommandHandler.NotificationFactory factory = CommandHandler.getNotificationFactory();
        // With no registered factory the job runs without a foreground notification.
        if (factory != null) {
            startForeground(factory.getNotificationId(), factory.getNotification(this, card, name));
        }
    }

    private Future<CommandSet.Result> handleCommandSet(Card card, String name, Bundle bundle) {
        // Three outcomes: a delete on a card with no device skips the hardware step and yields a
        // local task with no responses; a missing device rejects; otherwise the set is fetched and
        // its commands run on the device. Whichever task results is then handed to TaskHandler.
        return JQ.when(v -> {
            if (name.equals(CommandSet.NAME_DELETE) && !isDeleteCommandSetRequired(card)) {
                return Value.wrap(new LocalCommandSetTask(card.getUri(), CommandSet.NAME_DELETE, null, true));
            }

            // The device comes from the bundle's custom device first and then from the card.
            if (getDevice(card, bundle) == null) {
                return JQ.reject(new IllegalStateException("Cannot run command set, either it's missing or device is not selected"));
            }

            return getCommandSet(card, name, bundle)
                    .then(commandSet -> runCommandSet(CommandRunnerService.this, card, commandSet, bundle));
        }).then(task -> TaskHandler.with(CommandRunnerService.this).call(task, true, true));
    }

    private boolean isDeleteCommandSetRequired(Card card) {
        // A delete needs the hardware step only when the card has a device.
        if (!card.hasDevice()) {
            return false;
        }
        return true;
    }

    private Promise<CommandSet> getCommandSet(Card card, String name, Bundle bundle) {
        Card.CommandSetInfo commandSetInfo = card.getCommandSetInfo(name);

        // This check throws directly rather than returning a rejected promise; the only caller
        // invokes it from inside a promise callback.
        if (commandSetInfo == null || commandSetInfo.getLatestVersion() == null) {
            throw new IllegalStateException("Command set " + name + " not available");
        }
        // The latest version is captured here and requested later inside the callback.
        int version = commandSetInfo.getLatestVersion().version;
        return JQ.<Void>resolve()
                .then(v -> {
                    if (!card.hasCommandSet(name)) {
                        throw new IllegalStateException("Command set not available and not possible to generate on-the-fly");
                    }

                    return Session.getSession(CommandRunnerService.this).getCommandSet(card, name, version, false);
                });
    }

    private static Promise<List<CommandSet.Response>> runCommands(
            Context context,
            Device device,
            Bundle bundle,
            List<CommandSet.Command> commands,
            List<CommandSet.Response> responses) {
        // JQ.work runs the block off the calling thread; the finally disconnects the element even
        // when runCommands throws.
        return JQ.work(() -> {
            ElementConnection connection = DeviceManager.get(context).getAdapter(device).connectElement(device, bundle);
            try {
                return connection.runCommands(commands, responses);
            } finally {
                connection.disconnect();
            }
        });
    }

    private static Promise<CommandSetTask> runCommandSet(Context context, Card card, CommandSet commandSet, Bundle bundle) {
        return runCommands(context, getDevice(card, bundle), bundle, commandSet.getCommands(), new ArrayList<>())
                .then(responses -> {
                    // A set without a URI becomes a local task, which reports UNKNOWN instead of
                    // reading the result from the backend.
                    if (commandSet.getUri() != null) {
                        return Value.wrap(new CommandSetTask(card.getUri(), commandSet.getName(), commandSet.getVersion(), responses, true));
                    }
                    return Value.wrap(new LocalCommandSetTask(card.getUri(), commandSet.getName(), responses, true));
                });
    }

    private static Device getDevice(Card card, Bundle bundle) {
        // With no CUSTOM_DEVICE string Gson yields null and the card's own device is used.
        Device customDevice = new Gson().fromJson(bundle.getString(CUSTOM_DEVICE), Device.class);
        return (customDevice != null) ? customDevice : card.getDevice();
    }

    /**
     * Uses version -1 and never contacts the backend for a result, but post-actions still run, so
     * a deviceless delete still reaches the backend card deletion.
     */
    static class LocalCommandSetTask extends CommandSetTask {

        public LocalCommandSetTask(String cardUri, String name, List<CommandSet.Response> responses, boolean postAction) {
            super(cardUri, name, -1, responses, postAction);
        }

        @Override
        protected Promise<CommandSet.Result> getResult(Context context, Card card) {
            return JQ.resolve(CommandSet.Result.UNKNOWN);
        }
    }

    /**
     * Serializable unit of work that carries the card URI and set name in the superclass fields
     * uri and action; responses is not final because getResult clears it.
     */
    static class CommandSetTask extends SerializableTask<CommandSet.Result> {

        private final int version;

        protected List<CommandSet.Response> responses;
        protected final boolean runPostAction;

        public CommandSetTask(String cardUri, String name, int version, List<CommandSet.Response> responses, boolean runPostAction) {
            super(CommandSetTask.class, name, cardUri);
            this.version = version;
            this.responses = responses;
            this.runPostAction = runPostAction;
        }

        protected String getCardUri() {
            return uri;
        }

        protected String getCommandSetName() {
            return action;
        }

        protected int getCommandSetVersion() {
            return version;
        }

        protected Promise<CommandSet.Result> getResult(final Context context, final Card card) {
            // Uploads the collected responses to the matching command set and then reads its
            // result from the returned set.
            return Session.getSession(context)
                    .getCommandSet(card, getCommandSetName(), version, false)
                    .then(commandSet -> {
                        if (responses != null) {
                            return WalletApi.Cards.CommandSets.update(commandSet.mutate().setResponses(responses)).call(context);
                        }
                        return Value.wrap(commandSet);
                    })
                    .then(commandSet -> {
                        // Clearing responses after a successful update means a later getResult on
                        // this object reads the set without re-uploading.
                        responses = null;
                        return Value.wrap(commandSet.getResult());
                    });
        }

        @Override
        public Promise<CommandSet.Result> call(final Context context) {
            // Order: load the card, get the result, run any post-action, then broadcast completion
            // with card, set name, version and result.
            return Session.getSession(context)
                    .getCard(getCardUri(), false)
                    .then(card -> getResult(context, card)
                            .then(result -> runPostActionTask(context, card, result))
                            .then(result -> {
                                context.sendBroadcast(
                                        Intents.createInternalIntent(context, "com.selrinia.intent.action.CARD_COMMAND_SET_TASK_COMPLETED")
                                                .putExtras(Intents.CardBundle.from(card))
                                                .putExtra("com.selrinia.intent.extra.COMMAND_SET_NAME", getCommandSetName())
                                                .putExtra("com.selrinia.intent.extra.COMMAND_SET_VERSION", getCommandSetVersion())
                                                .putExtra("com.selrinia.intent.extra.COMMAND_SET_RESULT", result));
                                return Value.wrap(result);
                            }));
        }

        private Promise<CommandSet.Result> runPostActionTask(Context context, Card card, CommandSet.Result result) {
            // The post-action's own value is dropped and the command-set result is returned; a
            // failing post-action rejects the whole call.
            return JQ.<Void>resolve()
                    .then(v -> {
                        if (runPostAction) {
                            Task<?> postActionTask = getPostActionTask(card, getCommandSetName(), result);
                            if (postActionTask != null) {
                                return postActionTask.call(context).thenResolve(Value.VOID);
                            }
                        }
                        return Value.VOID;
                    })
                    .thenResolve(result);
        }

        @Override
        public boolean isTransientError(Exception e) {
            // The retry decision is delegated to BackendHelper.
            return BackendHelper.isTransientError(e);
        }

        private Task<?> getPostActionTask(Card card, String name, CommandSet.Result result) {
            // SETUP and any unrecognised name have no post-action.
            switch (name) {
                case CommandSet.NAME_INSTALL:
                    return getPostInstallTask(card, result);
                case CommandSet.NAME_DELETE:
                    return getPostDeleteTask(card);
                case CommandSet.NAME_DISABLE:
                    return getPostEnableTask(card, false);
                case CommandSet.NAME_ENABLE:
                    return getPostEnableTask(card, true);
                case CommandSet.NAME_AUTHORIZE:
                    return getPostAuthorizeTask(card);
                case CommandSet.NAME_SETUP:
                default:
                    return null;
            }
        }

        private Task<?> getPostInstallTask(Card card, CommandSet.Result result) {
            // Only FAILURE and SUCCESS change the card status; a null result or any other value
            // yields no task.
            if (result != null) {
                switch (result) {
                    case FAILURE:
                        return WalletApi.Cards.update(card.mutate().setStatus(Card.Status.FAILED));
                    case SUCCESS:
                        return WalletApi.Cards.update(card.mutate().setStatus(Card.Status.INSTALLED));
                }
            }
            return null;
        }

        private Task<?> getPostDeleteTask(Card card) {
            return WalletApi.Cards.delete(card);
        }

        private Task<?> getPostEnableTask(Card card, boolean enable) {
            return WalletApi.Cards.update(card.mutate().setEnabled(enable));
        }

        private Task<?> getPostAuthorizeTask(Card card) {
            // Returns null, so authorize runs no post-action.
            return null;
        }
    }
}
