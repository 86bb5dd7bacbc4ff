/*
 * Works out how a card appears as a key: a readable list of the chip configs it works on, and the
 * KeyState class its row should show. StateMachine calls getKeyState both to start a row and to
 * see whether a card update changed the state the row should be in. The state comes from
 * CardState.from, with a date check that splits invalid cards into not-yet-valid and inactive.
 */
package com.selrinia.access.ui;

import android.content.Context;

import com.selrinia.access.ui.state.ActiveState;
import com.selrinia.access.ui.state.BeginSetupState;
import com.selrinia.access.ui.state.ExpiredState;
import com.selrinia.access.ui.state.FutureState;
import com.selrinia.access.ui.state.InactiveState;
import com.selrinia.access.ui.state.InstallFailedState;
import com.selrinia.access.ui.state.InstallKeyPreambleState;
import com.selrinia.access.ui.state.InstallingState;
import com.selrinia.access.ui.state.KeyPreparationState;
import com.selrinia.access.ui.state.KeyState;
import com.selrinia.access.ui.state.PushedState;
import com.selrinia.access.ui.state.ServiceErrorState;
import com.selrinia.cm.backend.wallet.model.Attribute;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.ui.card.CardState;
import com.selrinia.cm.ui.card.CardUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A card seen as a key: its name for the user and the state its row starts in.
 */
public final class CardAsKey {

    private CardAsKey() {
    }

    /** The configs a key works on, for example "MIFARE DESFIRE_EV1 4K, Java Card". */
    public static String getConfigNames(Context context, List<CardSpec.Config> configs) {
        // Names keep first-seen order and duplicates are dropped. Two MIFARE DESFIRE_EV1 configs
        // of 4096 bytes plus one Java Card config give "MIFARE DESFIRE_EV1 4K, Java Card".
        List<String> names = new ArrayList<>();
        // A null list gives an empty string.
        if (configs != null) {
            for (CardSpec.Config config : configs) {
                // Every tech other than MIFARE is shown as "Java Card". The size uses integer
                // division, so 4096 gives "4K" and 1536 gives "1K".
                String name = config.tech == CardSpec.Config.Tech.MIFARE
                        ? "MIFARE " + config.mifare.variant + " " + config.mifare.size / 1024 + "K"
                        : "Java Card";
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return android.text.TextUtils.join(", ", names);
    }

    /** The state that shows the card as it stands. */
    public static Class<? extends KeyState> getKeyState(Context context, Card card) {
        // Every CardState maps to exactly one state class. Waiting states that need no user
        // action, and any value not listed, fall through to KeyPreparationState.
        switch (CardState.from(context, card)) {
            case PENDING_USER_APPROVAL:
                return PushedState.class;
            case PENDING_DEVICE_SELECTION:
                return BeginSetupState.class;
            case PENDING_INSTALLATION:
            case PENDING_UPDATE:
                return InstallKeyPreambleState.class;
            case INSTALLING:
                return InstallingState.class;
            case INSTALL_FAILED:
                return InstallFailedState.class;
            case SERVICE_ERROR:
                return ServiceErrorState.class;
            case EXPIRED:
                return ExpiredState.class;
            case INVALID:
                // An invalid card whose validity period starts in the future shows FutureState.
                // Any other invalid card is shown like a suspended one.
                return isNotYetValid(card) ? FutureState.class : InactiveState.class;
            case SUSPENDED:
            case DEACTIVATED:
                return InactiveState.class;
            case ACTIVE:
                return ActiveState.class;
            case PENDING_USER_AUTHENTICATION:
            case PENDING_PROVIDER_ACTIVATION:
            case PENDING_COMMANDS:
            default:
                return KeyPreparationState.class;
        }
    }

    /**
     * True only when the card has attributes, the validity-from attribute is present, its value
     * parses to a date, and that date is after now. Any missing piece gives false, so the card
     * shows InactiveState.
     */
    private static boolean isNotYetValid(Card card) {
        Attribute from = card.getAttributes() != null ? CardUtils.findAttribute(card.getAttributes(), Card.ATTRIBUTE_VALIDITY_PERIOD_FROM) : null;
        Date date = from != null ? KeyState.parseDateValue(from.getValue().getValue()) : null;
        return date != null && date.after(new Date());
    }
}
