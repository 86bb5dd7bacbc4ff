package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.selrinia.access.ui.MainActivity;

import org.junit.Test;

import standin.nfc.ClassicCard;
import standin.nfc.DesfireCard;

/** Jobs 18 to 21: set up a card, install a key on it, remove it, the task queue. */
public class NfcJobsTest extends AppTest {

    static final String DESFIRE_4K = MainScreenJobTest.DESFIRE_4K;
    static final String CLASSIC_1K = "{tech:'MIFARE',mifare:{variant:'CLASSIC',size:1024}}";

    static String info(MainActivity main, String key) {
        return MainScreenJobTest.text(MainScreenJobTest.row(main, key), R.id.info_title);
    }

    static void press(MainActivity main, String key, int button) {
        ViewGroup row = MainScreenJobTest.row(main, key);
        row.findViewById(button).performClick();
    }

    @Test
    public void setUpANewCardThenLinkItToAnotherKey() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        String first = backend.offerKey(email, MainScreenJobTest.offer("{name:'Front door', approval:false, configs:[" + DESFIRE_4K + "]}"));
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Back door', approval:false, configs:[" + DESFIRE_4K + "]}"));
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));
        DesfireCard card = new DesfireCard("04A1B2C3D4E5F6", 4096);

        press(main, "Front door", R.id.key_setup_yes);
        tap(card);
        waitFor("install step", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Front door")));
        JsonArray devices = backend.devices(email);
        assertEquals(1, devices.size());
        assertEquals("04A1B2C3D4E5F6", devices.get(0).getAsJsonObject().get("elementId").getAsString());
        assertEquals(devices.get(0).getAsJsonObject().get("id").getAsString(), backend.getCard(first).get("deviceId").getAsString());

        // the same card for the second key: its device is known and is linked
        press(main, "Back door", R.id.key_setup_yes);
        tap(card);
        waitFor("second key linked", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Back door")));
        assertEquals(1, backend.devices(email).size());
    }

    @Test
    public void aCardThatFailsTheCheckAsksBeforeItIsAdded() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Front door', approval:false, configs:[" + DESFIRE_4K + "]}"));
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));
        DesfireCard used = new DesfireCard("04A1B2C3D4E5F7", 4096);
        used.setMasterKey(false, "00112233445566778899AABBCCDDEEFF");

        press(main, "Front door", R.id.key_setup_yes);
        tap(used);
        waitFor("confirm", () -> main.getString(R.string.failed_status).equals(info(main, "Front door")));
        press(main, "Front door", R.id.key_setup_no);
        waitFor("back to set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));

        press(main, "Front door", R.id.key_setup_yes);
        tap(used);
        waitFor("confirm again", () -> main.getString(R.string.failed_status).equals(info(main, "Front door")));
        press(main, "Front door", R.id.key_setup_yes);
        waitFor("added anyway", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Front door")));
        assertEquals(1, backend.devices(email).size());
    }
}
