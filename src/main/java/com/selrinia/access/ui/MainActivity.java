/*
 * Shows one row per wallet card and keeps the rows in step with the backend. On every onStart it
 * registers for card broadcasts and reloads the card set, and showKeys reconciles that set with
 * mKeys: it updates existing rows, appends new ones and removes rows whose card is gone. A
 * single-card broadcast fetches that card again from the backend, then updates or adds its row, or
 * removes it on a 404. Rows deleted from within their own StateMachine come back through
 * onKeyDeleted, and each change to mKeys refreshes the key count in the app bar.
 */
package com.selrinia.access.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.selrinia.access.R;
import com.selrinia.access.ui.appbar.CollapsableAppbarFragment;
import com.selrinia.access.ui.debug.DebugActivity;
import com.selrinia.access.ui.state.StateMachine;
import com.selrinia.access.ui.utils.AuthExpirationHandler;
import com.selrinia.account.auth.PrivacyDialog;
import com.selrinia.cm.Intents;
import com.selrinia.cm.Session;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.ui.card.CardActionReceiver;
import com.selrinia.cm.ui.error.DefaultRejectionHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.code77.jq.Value;

/**
 * The user's keys, one row each. Every row is driven by its own StateMachine, which starts in the
 * state the card calls for. Card broadcasts keep the rows up to date.
 */
public class MainActivity extends AppCompatActivity implements StateMachine.Listener, CardActionReceiver.OnCardActionListener {

    /** Rows by card URI, in list order. */
    private final Map<String, StateMachine> mKeys = new LinkedHashMap<>();
    /**
     * Forwards the card broadcasts it receives to onCardAction. It only listens between onStart
     * and onStop.
     */
    private final CardActionReceiver mCardActionReceiver = new CardActionReceiver(this);
    private ViewGroup mKeyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Row views are appended here in the same order as the entries in mKeys.
        mKeyList = findViewById(R.id.key_list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCardActionReceiver.register(this);
        // Uses cached data when available. Broadcasts missed while stopped are caught up by this
        // reload.
        loadKeys(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCardActionReceiver.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If a new token arrived after the refusal, this clears the sign-in notification; if not,
        // it shows it again.
        AuthExpirationHandler.updateAuthExpired(this);
    }

    private void loadKeys(boolean forceRefresh) {
        Session.getSession(this).getCards(forceRefresh)
                .then(cards -> {
                    showKeys(cards);
                    return Value.VOID;
                })
                .fail(new DefaultRejectionHandler<>(this))
                .done();
    }

    private void showKeys(Set<Card> cards) {
        // Starts with every row's URI and strikes out each URI that is still in the set. For
        // example, rows A and B with cards B and C: B is updated, C is added and A is removed.
        List<String> gone = new ArrayList<>(mKeys.keySet());
        for (Card card : cards) {
            gone.remove(card.getUri());
            // A null intent means this is a reload, so the row only re-syncs with the card and
            // does not treat it as a finished install.
            showKey(card, null);
        }
        for (String uri : gone) {
            removeRow(mKeys.get(uri));
        }
        updateNumberOfKeys();
    }

    private void showKey(Card card, Intent intent) {
        // An existing row stays where it is and is handed the new card.
        StateMachine key = mKeys.get(card.getUri());
        if (key != null) {
            key.onCardUpdated(card, intent);
            return;
        }
        KeyViewHolder holder = new KeyViewHolder(LayoutInflater.from(this), mKeyList);
        mKeyList.addView(holder.getKeyView());
        key = new StateMachine(this, holder, card, this);
        // The row is registered and counted before start enters its first state.
        mKeys.put(card.getUri(), key);
        updateNumberOfKeys();
        key.start();
    }

    private void removeRow(StateMachine key) {
        // Marked as recycled before its view is detached, so states stop animating on it.
        key.getVH().setRecycled(true);
        mKeyList.removeView(key.getVH().getKeyView());
        // Removes by value, because callers hold only the StateMachine, not its URI.
        mKeys.values().remove(key);
        updateNumberOfKeys();
    }

    private void updateNumberOfKeys() {
        CollapsableAppbarFragment appbar = (CollapsableAppbarFragment) getSupportFragmentManager().findFragmentById(R.id.appbar);
        // The count is skipped while the app bar fragment or its view does not exist.
        if (appbar != null && appbar.getView() != null) {
            appbar.updateNumberOfKeys(mKeys.size());
        }
    }

    @Override
    public void onKeyDeleted(StateMachine stateMachine) {
        removeRow(stateMachine);
    }

    /** A card was added or changed: its row is added or follows it; a card that is gone loses its row. */
    @Override
    public void onCardAction(Intent intent) {
        final String uri = Intents.CardBundle.getUri(intent.getExtras());
        // Broadcasts that carry no card URI are ignored.
        if (uri == null) {
            return;
        }
        // Forces a backend fetch, since the broadcast means the cached card may be out of date.
        Session.getSession(this).getCard(uri, true)
                .then(card -> {
                    showKey(card, intent);
                    return Value.VOID;
                }, e -> {
                    // A 404 removes the row only when the card has one. Any other failure, or a
                    // 404 for an unknown card, is rethrown and reaches the
                    // DefaultRejectionHandler.
                    if (BackendHelper.isHttpError(e, HttpURLConnection.HTTP_NOT_FOUND) && mKeys.containsKey(uri)) {
                        removeRow(mKeys.get(uri));
                        return Value.VOID;
                    }
                    throw e;
                })
                .fail(new DefaultRejectionHandler<>(this))
                .done();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            loadKeys(true);
            return true;
        } else if (id == R.id.action_debug) {
            startActivity(new Intent(this, DebugActivity.class));
            return true;
        } else if (id == R.id.action_privacy) {
            PrivacyDialog.show(this);
            return true;
        } else if (id == R.id.action_sign_out) {
            // CLEAR_TOP brings StartActivity back to the top of the task to sign out. finish
            // ensures Back cannot return to this list.
            startActivity(new Intent(this, StartActivity.class).setAction(StartActivity.ACTION_SIGN_OUT)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
