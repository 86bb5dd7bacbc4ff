package com.selrinia.access.ui.state;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selrinia.access.ui.CardAsKey;
import com.selrinia.access.ui.KeyViewHolder;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.ui.card.CardUtils;
import com.selrinia.cm.ui.error.DefaultRejectionHandler;

import se.code77.jq.Value;

/**
 * Drives one key row: it holds the key's card and row views and moves the row from state to
 * state. A state is built only when it is entered.
 */
public class StateMachine implements KeyStateInterface {

    private static final String TAG = "StateMachine";

    /** Told when the key is deleted, so that its row goes away. */
    public interface Listener {
        void onKeyDeleted(StateMachine stateMachine);
    }

    private final Activity mActivity;
    private final KeyViewHolder mViewHolder;
    private final Listener mListener;
    private Card mCard;
    private KeyState mState;

    public StateMachine(Activity activity, KeyViewHolder viewHolder, Card card, Listener listener) {
        mActivity = activity;
        mViewHolder = viewHolder;
        mCard = card;
        mListener = listener;
    }

    /** Enters the state that shows the card as it stands. */
    public void start() {
        changeState(CardAsKey.getKeyState(mActivity, mCard), null);
    }

    /**
     * Takes the card's new version, with the broadcast that told of it (null on a reload). A
     * finished install ends in SetupCompleteState or InstallFailedState. While a card or wearable
     * screen is open the row waits for its answer; otherwise it follows the card when the state
     * the card calls for changes, or when it was showing that state.
     */
    public void onCardUpdated(Card card, Intent intent) {
        // Worked out from the old card, before it is replaced, so the old and new states can be
        // compared.
        Class<? extends KeyState> before = CardAsKey.getKeyState(mActivity, mCard);
        mCard = card;
        // A finished install takes priority over everything, including an open NFC or wearable
        // screen.
        if (intent != null && "com.selrinia.intent.action.CARD_COMMAND_SET_TASK_COMPLETED".equals(intent.getAction())
                && CommandSet.NAME_INSTALL.equals(intent.getStringExtra("com.selrinia.intent.extra.COMMAND_SET_NAME"))) {
            // Any result other than SUCCESS, a missing extra included, counts as a failed install.
            boolean success = CommandSet.Result.SUCCESS.equals(intent.getSerializableExtra("com.selrinia.intent.extra.COMMAND_SET_RESULT"));
            changeState(success ? SetupCompleteState.class : InstallFailedState.class, null);
        } else if (!(mState instanceof NfcKeyState || mState instanceof SelectWearableDeviceState)
                && (mState == null || mState.getClass() == before || CardAsKey.getKeyState(mActivity, card) != before)) {
            start();
        }
    }

    /** A null state means the card's own state. */
    public void changeState(Class<? extends KeyState> state, Bundle args) {
        if (state == null) {
            state = CardAsKey.getKeyState(mActivity, mCard);
        }
        Log.d(TAG, "changeState " + (mState != null ? mState.getClass().getSimpleName() : null) + " -> " + state.getSimpleName());
        KeyState newState;
        try {
            // Every state needs a constructor that takes exactly a StateMachine, and a new
            // instance is built on every entry. An exception thrown by that constructor is
            // rethrown as the cause.
            newState = state.getDeclaredConstructor(StateMachine.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot enter " + state.getName(), e.getCause() != null ? e.getCause() : e);
        }
        // mState is set before init and actionOnStateEntry, so a changeState made during entry
        // replaces this state as the current one.
        mState = newState;
        newState.init(args);
        newState.actionOnStateEntry();
    }

    /** An installed key is first removed from its card; any other is deleted at once. */
    public void removeKey(Card card) {
        mCard = card;
        if (CardUtils.getInstallInfo(card).isInstalled()) {
            changeState(RemoveKeyPreambleState.class, null);
        } else {
            deleteKey();
        }
    }

    public void deleteKey() {
        // Only on success is the row marked recycled and removed. On failure the row stays and the
        // error goes to the handler.
        WalletApi.Cards.delete(mCard).call(mActivity)
                .then(v -> {
                    mViewHolder.setRecycled(true);
                    mListener.onKeyDeleted(this);
                    return Value.VOID;
                })
                .fail(new DefaultRejectionHandler<>(mActivity))
                .done();
    }

    @Override
    public void close() {
        // Closing any screen returns the row to the state the card calls for.
        start();
    }

    /**
     * Replaces the card without changing the current state.
     */
    public void setUnderlyingCard(Card card) {
        mCard = card;
    }

    public Card getUnderlyingCard() {
        return mCard;
    }

    public KeyViewHolder getVH() {
        return mViewHolder;
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }
}
