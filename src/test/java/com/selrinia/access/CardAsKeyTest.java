/*
 * Parses short card JSON fragments with the app's Gson into Card objects and checks which
 * key-state class CardAsKey.getKeyState picks for each. The cases cover approval, validity, the
 * INSTALL command set's result, activation status, errors and a validity-period attribute.
 */
package com.selrinia.access;

import static org.junit.Assert.assertEquals;

import com.selrinia.access.ui.CardAsKey;
import com.selrinia.access.ui.state.ActiveState;
import com.selrinia.access.ui.state.BeginSetupState;
import com.selrinia.access.ui.state.ExpiredState;
import com.selrinia.access.ui.state.FutureState;
import com.selrinia.access.ui.state.InactiveState;
import com.selrinia.access.ui.state.InstallFailedState;
import com.selrinia.access.ui.state.InstallKeyPreambleState;
import com.selrinia.access.ui.state.KeyPreparationState;
import com.selrinia.access.ui.state.PushedState;
import com.selrinia.access.ui.state.ServiceErrorState;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.backend.wallet.model.Card;

import org.junit.Test;

/** The state a key's row starts in, for each kind of card. */
public class CardAsKeyTest extends AppTest {

    /**
     * Ends in a comma and space, like install(), so fragments chain; the cards given a device are
     * the ones decided by install result, error or activation.
     */
    static final String DEVICE = "deviceId:'d1', device:{id:'d1', _links:{self:{href:'/d/d1'}}}, ";

    static Class<?> state(String cardJson) {
        // Example: state("approvalStatus:'USER_APPROVED'") parses {id:'c1', name:'Key',
        // _links:{self:{href:'/c/c1'}}, approvalStatus:'USER_APPROVED'}; the single quotes and
        // bare names need the lenient reading of Gson's fromJson.
        Card card = BackendHelper.getGson().fromJson("{id:'c1', name:'Key', _links:{self:{href:'/c/c1'}}, " + cardJson + "}", Card.class);
        return CardAsKey.getKeyState(app(), card);
    }

    static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static String install(String result) {
        return "commandSets:[{name:'INSTALL', versions:[{version:1, parsedResult:'" + result + "'}]}], ";
    }

    @Test
    public void eachCardStateHasItsKeyState() {
        // Without a device, approval and validity decide: pending and valid is Pushed, pending and
        // expired is Expired, approved and valid is BeginSetup.
        assertEquals(PushedState.class, state("approvalStatus:'PENDING_USER_APPROVAL', validity:'VALID'"));
        assertEquals(ExpiredState.class, state("approvalStatus:'PENDING_USER_APPROVAL', validity:'EXPIRED'"));
        assertEquals(BeginSetupState.class, state("approvalStatus:'USER_APPROVED', validity:'VALID'"));
        assertEquals(InstallKeyPreambleState.class, state(DEVICE + install("NONE") + "approvalStatus:'USER_APPROVED'"));
        assertEquals(InstallFailedState.class, state(DEVICE + install("FAILURE") + "approvalStatus:'USER_APPROVED'"));
        assertEquals(ActiveState.class, state(DEVICE + install("SUCCESS") + "approvalStatus:'USER_APPROVED', validity:'VALID'"));
        assertEquals(InactiveState.class, state(DEVICE + install("SUCCESS") + "approvalStatus:'USER_APPROVED', activationStatus:'SUSPENDED'"));
        assertEquals(InactiveState.class, state(DEVICE + install("SUCCESS") + "approvalStatus:'USER_APPROVED', validity:'INVALID'"));
        // The same INVALID validity as the row above becomes FutureState once a
        // validity_period_from attribute lies ahead.
        assertEquals(FutureState.class, state(DEVICE + install("SUCCESS") + "approvalStatus:'USER_APPROVED', validity:'INVALID',"
                + "attributes:[{key:'validity_period_from', name:'From', value:'2099-01-01T00:00:00.000'}]"));
        // With a device but no command sets, an error gives ServiceErrorState and its absence
        // gives KeyPreparationState; a successful install still waiting on
        // PENDING_USER_AUTHENTICATION is also KeyPreparationState.
        assertEquals(ServiceErrorState.class, state(DEVICE + "approvalStatus:'USER_APPROVED', error:{code:1}"));
        assertEquals(KeyPreparationState.class, state(DEVICE + "approvalStatus:'USER_APPROVED'"));
        assertEquals(KeyPreparationState.class, state(DEVICE + install("SUCCESS") + "approvalStatus:'USER_APPROVED', activationStatus:'PENDING_USER_AUTHENTICATION'"));
    }
}
