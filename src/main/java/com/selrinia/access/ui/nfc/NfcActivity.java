/*
 * Runs one card operation (install, remove or setup) against an NFC-A tag held to the phone, and
 * hands the outcome back to the caller as a deferred activity result. A static entry point builds
 * an intent naming the action and card, and start launches this activity and routes the resolved
 * bundle or the failure to a Listener. Once created, the activity turns on reader mode. The first
 * tag read fetches the card from the session, checks it, runs the matching CommandHandler call and
 * finishes with the tag and result. A receiver and dialog track whether NFC is switched off, and
 * mEnableCancel gates both back presses and further tags.
 */
package com.selrinia.access.ui.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.selrinia.access.AnalyticsHelper;
import com.selrinia.access.R;
import com.selrinia.access.ui.utils.AuthExpirationHandler;
import com.selrinia.account.util.CancelledException;
import com.selrinia.cm.Intents;
import com.selrinia.cm.Session;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.command.CommandHandler;
import com.selrinia.cm.device.DeviceManager;
import com.selrinia.cm.device.nfc.NfcTagDeviceAdapter;
import com.selrinia.cm.utils.HexUtils;
import com.selrinia.cm.utils.promise.ActivityDeferrer;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class NfcActivity extends Activity {
    /**
     * Key under which runNfcAction stores the CommandSet.Result in the extras bundle handed to the
     * listener.
     */
    public static final String ARG_EXTRAS_INSTALL_RESULT = "INSTALL_RESULT";

    private static final String TAG = "NfcActivity";

    // Intent actions
    private static final String ACTION_SETUP_CARD = "com.selrinia.access.intent.action.SETUP_CARD";
    private static final String ACTION_INSTALL_CARD = "com.selrinia.access.intent.action.INSTALL_CARD";
    private static final String ACTION_REMOVE_CARD = "com.selrinia.access.intent.action.REMOVE_CARD";

    // Intent extras
    private static final String EXTRA_SUCCESS_DURATION = "com.selrinia.access.intent.extra.SUCCESS_DURATION";
    private static final long EXTRA_SUCCESS_DURATION_DEFAULT = 1000;
    // Result parcel args
    private static final String ARG_TAG = "TAG";
    private static final String ARG_EXTRAS = "EXTRAS";

    /**
     * Callback methods for interested parties
     */
    public interface Listener {
        /**
         * Receives the tag read and the extras bundle, which holds the command result under
         * ARG_EXTRAS_INSTALL_RESULT when an action ran.
         */
        void onNfcAction(Tag tag, Bundle extras);
        void onNfcCancelled();
        /**
         * Receives any failure other than CancelledException, after an analytics event is sent;
         * this includes IncorrectDeviceException and NfcOffException.
         */
        void onNfcError(Exception e);
    }

    /**
     * Start the NFC activity and report its outcome to the listener.
     */
    private static void start(Context context, Intent intent, Listener listener) {

        // ActivityDeferrer ties this promise to the activity: finishResolved resolves it with the
        // bundle carrying ARG_TAG and ARG_EXTRAS, and finishRejected rejects it with the given
        // exception.
        ActivityDeferrer.startDeferred(context, intent.setClass(context, NfcActivity.class), Bundle.class)
                .then(result -> {
                    Tag tag = result.getParcelable(ARG_TAG);
                    Bundle extras = result.getBundle(ARG_EXTRAS);
                    listener.onNfcAction(tag, extras);
                    return Value.VOID;
                }).fail(t -> {
            // A back press rejects with CancelledException, which is reported as a cancel rather
            // than an error and sends no analytics event.
            if(t instanceof CancelledException) {
                listener.onNfcCancelled();
            } else {
                AnalyticsHelper.sendEvent("nfc_failed_event");
                listener.onNfcError(t);
            }
            return Value.VOID;
        }).done();

    }

    /**
     * Cleared once a tag is read, so back no longer abandons a card operation already under way,
     * and a further tag is ignored.
     */
    private boolean mEnableCancel = true;

    // Consumer methods
    public static void installCard(Context context, Card card, Listener listener) {
        // The card travels as an Intents.CardBundle; runNfcAction reads its URI back to fetch the
        // card from the session.
        Intent intent = new Intent().setAction(ACTION_INSTALL_CARD).putExtras(Intents.CardBundle.from(card));
        start(context, intent, listener);
    }

    public static void removeCard(Context context, Card card, Listener listener) {
        Intent intent = new Intent().setAction(ACTION_REMOVE_CARD).putExtras(Intents.CardBundle.from(card));
        start(context, intent, listener);
    }

    public static void setupCard(Context context, Card card, Listener listener) {
        Intent intent = new Intent().setAction(ACTION_SETUP_CARD).putExtras(Intents.CardBundle.from(card));
        start(context, intent, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passive_card_nfc);
        // Reader mode is enabled even when NFC is off; the dialog from checkIfNfcOff asks the user
        // to switch it on.
        checkIfNfcOff();
        enableReaderMode();
    }

    private void onTagRead(Tag tag) {
        // A card held again while the first read is under way starts no second operation.
        if (!mEnableCancel) {
            return;
        }

        LottieAnimationView animationView = findViewById(R.id.passive_card_animation);
        // Cleared before the action starts and never set back to true, so for the rest of this
        // activity's life back is ignored and later tags return early, even after a failed read.
        mEnableCancel = false;
        // With a repeat count of zero, the animation stops looping after its current play.
        animationView.setRepeatCount(0);

        // On success the activity finishes with the tag and result bundle that start unpacks for
        // onNfcAction; any failure, including a mismatched card, finishes with that exception.
        runNfcAction(getIntent(), tag).then(result -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable(ARG_TAG, tag);
            bundle.putBundle(ARG_EXTRAS, result);

            ActivityDeferrer.finishResolved(this, bundle);
            return Value.VOID;
        }).fail(t -> {
            AnalyticsHelper.sendEvent("nfc_tag_read_failed");
            ActivityDeferrer.finishRejected(this, t);
            return Value.VOID;
        }).done();
    }

    /**
     * Maps the intent action to its command and throws InvalidNfcActionException for any other
     * action; runNfcAction's own switch returns before calling it with such an action.
     */
    private Promise<CommandSet.Result> performAction(String action, Card card, Tag tag) {
        switch (action) {
            case ACTION_INSTALL_CARD:
                return installCard(card, tag);
            case ACTION_REMOVE_CARD:
                return removeCard(card, tag);
            case ACTION_SETUP_CARD:
                return setupCard(card, tag);
            default:
                throw new InvalidNfcActionException();
        }
    }

    /**
     * Doing the work inside JQ.resolve().then turns exceptions thrown there, such as
     * IncorrectDeviceException, into a rejected promise. On success the promise resolves to the
     * shared bundle, which holds a result only when an action ran.
     */
    private Promise<Bundle> runNfcAction(Intent intent, Tag tag) {
        Bundle bundle = new Bundle();
        return JQ.resolve().then(v -> {
                    final Promise<CommandSet.Result> promise;
                    switch (intent.getAction()) {
                        case ACTION_INSTALL_CARD:
                        case ACTION_REMOVE_CARD: {
                            Bundle extras = intent.getExtras();
                            String cardUri = Intents.CardBundle.getUri(extras);
                            ((TextView) findViewById(R.id.present_card_status)).setText(R.string.present_card_communicating);

                            // Ask the session for the card
                            promise = Session.getSession(this)
                                    .getCard(cardUri, false)
                                    .then(card -> {
                                        // The tag ID in hex must equal the element ID recorded for
                                        // the card's device, which setupCard sets in the same hex
                                        // form; a different tag fails before any command is sent.
                                        String presentedUid = HexUtils.bytesToHex(tag.getId());
                                        String selectedUid = card.getDevice().getElementId();
                                        if (!presentedUid.equals(selectedUid)) {
                                            Log.e(TAG, "presentedUid = " + presentedUid + ", selectedUid = " + selectedUid);
                                            throw new IncorrectDeviceException();
                                        }
                                        return performAction(intent.getAction(), card, tag);
                                    });
                            break;
                        }
                        // Setup skips the UID check, because setupCard builds the device from this
                        // tag.
                        case ACTION_SETUP_CARD: {
                            Bundle extras = intent.getExtras();
                            String cardUri = Intents.CardBundle.getUri(extras);
                            // Ask the session for the card
                            ((TextView) findViewById(R.id.present_card_status)).setText(R.string.present_card_communicating);
                            promise = Session.getSession(this)
                                    .getCard(cardUri, false)
                                    .then(card -> performAction(intent.getAction(), card, tag));
                            break;
                        }
                        default: {
                            // An unknown action runs nothing, and the returned promise still
                            // resolves with the empty bundle.
                            return Value.TRUE;
                        }
                    }
                    // thenResolve discards this boolean, so a result other than SUCCESS still
                    // resolves; only the result stored in the bundle reaches the caller.
                    return promise.then(result -> {
                        bundle.putSerializable(ARG_EXTRAS_INSTALL_RESULT, result);
                        return Value.wrap(result == CommandSet.Result.SUCCESS);
                    });
                }
        ).thenResolve(bundle);
    }

    private Promise<CommandSet.Result> installCard(Card card, Tag tag) {
        Bundle extras = new Bundle();
        // The tag reaches CommandHandler in extras under the key "tag", the same key removeCard
        // and setupCard use.
        extras.putParcelable("tag", tag);
        return CommandHandler.installCard(this, card, extras);
    }

    private Promise<CommandSet.Result> removeCard(Card card, Tag tag) {
        Bundle extras = new Bundle();
        extras.putParcelable("tag", tag);
        return CommandHandler.deleteCard(this, card, extras);
    }

    private Promise<CommandSet.Result> setupCard(Card card, Tag tag) {
        Bundle extras = new Bundle();
        extras.putParcelable("tag", tag);

        // The hex UID names the device, is its NFC bearer address and becomes the element ID that
        // install and remove later compare against.
        String uid = HexUtils.bytesToHex(tag.getId());
        String deviceModel = NfcTagDeviceAdapter.getDeviceModelFromTag(tag);
        // Only tags whose model NfcTagDeviceAdapter recognises can be set up; others fail with
        // IncorrectDeviceException.
        if (deviceModel == null) {
            Log.e(TAG, "Can only use SETUP for MIFARE Classic and DESFire cards");
            throw new IncorrectDeviceException();
        }
        // The new device is tied to the host ID of the current auth session.
        Device newDevice = Device.create()
                .setName(getString(R.string.mifare_card_device_name, uid))
                .addBearer(new Device.Bearer(Device.Bearer.Type.NFC, uid))
                .setSpec(DeviceManager.get(this).createDeviceSpec(deviceModel))
                .setElementId(uid)
                .setHostId(AuthManager.getSession(this).getHostId());
        return CommandHandler.setupCard(this,card, newDevice, extras);
    }

    /**
     * Handle back button press
     */
    @Override
    public void onBackPressed() {
        // Once a tag is being processed, back does nothing, so the running operation cannot be
        // abandoned; before that it cancels.
        if (mEnableCancel) {
            ActivityDeferrer.finishRejected(this, new CancelledException("Back pressed"));
        }
    }

    /**
     * NFC reader (background reading of tags)
     */
    private void enableReaderMode() {
        // Only NFC-A tags are delivered. A phone without NFC has no adapter and reads none.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // Tags are delivered to onTagRead while this activity is in the foreground.
            adapter.enableReaderMode(this, this::onTagRead, NfcAdapter.FLAG_READER_NFC_A, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balanced by the registration in onResume, so the receiver listens only while the
        // activity is resumed.
        unregisterReceiver(mNfcReceiver);
        AuthExpirationHandler.updateAuthExpired(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses the NFC-off dialog if NFC was turned on while the activity was away, for
        // example in the settings screen.
        if (!nfcOff()) {
            nfcTurnedOn();
        }
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        registerReceiver(mNfcReceiver, filter);
    }

    private final BroadcastReceiver mNfcReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // A missing state counts as off, so only an explicit STATE_ON dismisses the
                // dialog; turning NFC off does not show it again.
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                if (state == NfcAdapter.STATE_ON) {
                    nfcTurnedOn();
                }
            }
        }
    };

    /**
     * Does nothing when no dialog is held; otherwise dismisses it if showing and drops the
     * reference.
     */
    private void nfcTurnedOn() {
        if (nfcOffDialog != null) {
            if (nfcOffDialog.isShowing()) {
                nfcOffDialog.dismiss();
            }
            nfcOffDialog = null;
        }
    }

    /**
     * Held only while the NFC-off dialog exists; its cancel and dismiss listeners clear it, so
     * nfcTurnedOn never touches a closed dialog.
     */
    private AlertDialog nfcOffDialog;

    private boolean nfcOff() {
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // A phone without NFC counts as not off, so no dialog is shown and reader mode simply
        // reads nothing.
        return adapter != null && !adapter.isEnabled();
    }

    private void checkIfNfcOff() {
        if (nfcOff()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.nfc_off_title);
            builder.setMessage(R.string.nfc_off_message);
            // Pressing it closes the dialog and opens NFC settings; checkIfNfcOff runs only from
            // onCreate, so the dialog does not come back on return even if NFC is still off.
            builder.setPositiveButton(R.string.open_nfc_settings, (dialog, which) -> {
                openNfcSettings();
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    nfcOffDialog = null;
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    nfcOffDialog = null;
                }
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                // Cancel ends the activity with NfcOffException, which start reports through
                // onNfcError, not onNfcCancelled.
                ActivityDeferrer.finishRejected(this, new NfcOffException());
            });
            nfcOffDialog = builder.create();
            nfcOffDialog.show();
        }
    }

    private void openNfcSettings() {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        // Settings is started from an activity context here, and NEW_TASK opens it in its own
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
