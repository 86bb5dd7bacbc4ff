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

    /**
     * Shared with the main-screen tests, so both offer keys with the same DESFire 4K config.
     */
    static final String DESFIRE_4K = MainScreenJobTest.DESFIRE_4K;
    /**
     * A MIFARE Classic config of 1024 bytes, written with single quotes like the other configs
     * handed to offer.
     */
    static final String CLASSIC_1K = "{tech:'MIFARE',mifare:{variant:'CLASSIC',size:1024}}";

    /**
     * Reads the title of the row for the key with this name; the tests compare it with string
     * resources to learn which step the row is on.
     */
    static String info(MainActivity main, String key) {
        return MainScreenJobTest.text(MainScreenJobTest.row(main, key), R.id.info_title);
    }

    /**
     * Clicks a button inside the key's row; key_setup_yes and key_setup_no are the row's answer
     * buttons, whatever step it shows.
     */
    static void press(MainActivity main, String key, int button) {
        ViewGroup row = MainScreenJobTest.row(main, key);
        row.findViewById(button).performClick();
    }

    @Test
    public void setUpANewCardThenLinkItToAnotherKey() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        // Only the first key's id is kept, because the test later checks that its card record
        // points at the device created by the tap.
        String first = backend.offerKey(email, MainScreenJobTest.offer("{name:'Front door', approval:false, configs:[" + DESFIRE_4K + "]}"));
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Back door', approval:false, configs:[" + DESFIRE_4K + "]}"));
        // Offers reach the main screen asynchronously, so the test waits for the row's set-up
        // title before pressing anything.
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));
        DesfireCard card = new DesfireCard("04A1B2C3D4E5F6", 4096);

        press(main, "Front door", R.id.key_setup_yes);
        tap(card);
        waitFor("install step", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Front door")));
        JsonArray devices = backend.devices(email);
        // One tap created exactly one device, named by the card UID, and the first key's card now
        // refers to that device's id.
        assertEquals(1, devices.size());
        assertEquals("04A1B2C3D4E5F6", devices.get(0).getAsJsonObject().get("elementId").getAsString());
        assertEquals(devices.get(0).getAsJsonObject().get("id").getAsString(), backend.getCard(first).get("deviceId").getAsString());

        // the same card for the second key: its device is known and is linked
        press(main, "Back door", R.id.key_setup_yes);
        // Tapping the already registered card for the second key reuses its device: the count
        // stays 1 rather than growing to 2.
        tap(card);
        waitFor("second key linked", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Back door")));
        assertEquals(1, backend.devices(email).size());
    }

    /** The key's step opens the card screen, and Back leaves it. */
    private void pressAndLeaveTheCardScreen(MainActivity main, String key) {
        press(main, key, R.id.key_setup_yes);
        // Waits until the app has asked for NfcActivity, then builds it from that very intent;
        // getNextStartedActivity takes the intent off the queue, so later checks see only what is
        // started afterwards.
        waitFor("card screen", () -> nextStarted(com.selrinia.access.ui.nfc.NfcActivity.class));
        org.robolectric.android.controller.ActivityController<com.selrinia.access.ui.nfc.NfcActivity> screen =
                org.robolectric.Robolectric.buildActivity(com.selrinia.access.ui.nfc.NfcActivity.class, org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup();
        // Back is pressed while the screen is resumed, and only then is it paused, stopped and
        // destroyed, as on leaving it for real.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
    }

    @Test
    public void onAPhoneWithoutNfcTheCardScreenOpensAndBackLeavesIt() throws Exception {
        // Robolectric's NFC shadow reports no NFC hardware; the card screen must still open and
        // Back must still return the row to set-up.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Front door', approval:false, configs:[" + DESFIRE_4K + "]}"));
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));
        pressAndLeaveTheCardScreen(main, "Front door");
        waitFor("back to set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));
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
        // No sends the row back to set-up, so the next tap of the same card runs the check again
        // and asks again.
        press(main, "Front door", R.id.key_setup_no);
        waitFor("back to set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, "Front door")));

        press(main, "Front door", R.id.key_setup_yes);
        tap(used);
        waitFor("confirm again", () -> main.getString(R.string.failed_status).equals(info(main, "Front door")));
        // Yes on the confirmation adds the card anyway; afterwards the backend holds exactly one
        // device.
        press(main, "Front door", R.id.key_setup_yes);
        waitFor("added anyway", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Front door")));
        assertEquals(1, backend.devices(email).size());
    }

    /** A key whose card is set up, on the install step. */
    private String keyOnCard(MainActivity main, String email, String name, String config, standin.nfc.NfcCard card) throws Exception {
        // Returns the backend's id of the offered key, once the card is set up and the row waits
        // on the install step.
        String key = backend.offerKey(email, MainScreenJobTest.offer("{name:'" + name + "', approval:false, configs:[" + config + "]}"));
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(info(main, name)));
        press(main, name, R.id.key_setup_yes);
        tap(card);
        waitFor("install step", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, name)));
        return key;
    }

    @Test
    public void installOnDesfireRefusingAnotherCardThenRemove() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        // A card of 8192 bytes is set up for the 4K config, so a card larger than the config asks
        // for gets through set-up.
        DesfireCard card = new DesfireCard("04A1B2C3D4E5F8", 8192);
        String key = keyOnCard(main, email, "Front door", DESFIRE_4K, card);

        press(main, "Front door", R.id.key_setup_yes);
        // A card with another UID than the one set up is refused, and wrong_card_error shows in
        // the row's text line rather than its title.
        tap(new DesfireCard("04FFFFFFFFFF01", 8192));
        waitFor("wrong card", () -> main.getString(R.string.wrong_card_error).equals(
                MainScreenJobTest.text(MainScreenJobTest.row(main, "Front door"), R.id.info_text)));
        // Retry, then Back on the card screen: the row is back on the install step
        pressAndLeaveTheCardScreen(main, "Front door");
        waitFor("install step", () -> main.getString(R.string.install_key_preamble_title).equals(info(main, "Front door")));
        // Leaving the card screen starts nothing further: no started activity is waiting.
        assertNull(org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity());
        press(main, "Front door", R.id.key_setup_yes);
        tap(card);
        // With the right card the row completes and the backend marks the key INSTALLED.
        waitFor("installed", () -> main.getString(R.string.key_complete_title).equals(info(main, "Front door")));
        assertEquals("INSTALLED", backend.getCard(key).get("status").getAsString());
        // The backend's card record gives the DESFire application id as hex; read in base 16 it
        // addresses file 1, which the install must have written.
        int aid = Integer.parseInt(standin.backend.BackendServer.desfireAid(backend.getCard(key)), 16);
        assertNotNull(card.fileData(aid, 1));

        // Yes on the completed row turns the key's status line to active.
        press(main, "Front door", R.id.key_setup_yes);
        waitFor("active", () -> main.getString(R.string.active_status).equals(
                MainScreenJobTest.text(MainScreenJobTest.row(main, "Front door"), R.id.status)));

        // the key expires: it is removed from the card, then from the list
        backend.updateCard(key, MainScreenJobTest.offer("{validity:'EXPIRED'}"));
        // Marking the key expired on the backend reaches the row with no further action by the
        // test; the row then asks for removal from the card.
        waitFor("expired", () -> main.getString(R.string.deleted_remove_from_card_description).equals(
                MainScreenJobTest.text(MainScreenJobTest.row(main, "Front door"), R.id.info_text)));
        press(main, "Front door", R.id.key_setup_yes);
        waitFor("remove step", () -> main.getString(R.string.remove_key_preamble_title).equals(info(main, "Front door")));
        press(main, "Front door", R.id.key_setup_yes);
        tap(card);
        // Removal needs the card: after the tap the list is empty, the DESFire application is gone
        // from the card and the backend no longer has the key.
        waitFor("key gone", () -> "0".equals(MainScreenJobTest.count(main)));
        assertTrue(!card.hasApplication(aid));
        assertNull(backend.getCard(key));
    }

    @Test
    public void installOnClassicAndACardThatRefusesTheKey() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        ClassicCard card = new ClassicCard("A1B2C3D4", 1024);
        String key = keyOnCard(main, email, "Garage", CLASSIC_1K, card);
        press(main, "Garage", R.id.key_setup_yes);
        tap(card);
        waitFor("installed", () -> main.getString(R.string.key_complete_title).equals(info(main, "Garage")));
        assertEquals("INSTALLED", backend.getCard(key).get("status").getAsString());
        assertTrue(!card.block(1, 3).endsWith(ClassicCard.DEFAULT_KEY));

        // a second key for the same sector: the known card is linked, but no longer takes the default key
        String other = keyOnCard(main, email, "Shed", CLASSIC_1K, card);
        press(main, "Shed", R.id.key_setup_yes);
        tap(card);
        // The install then fails its write check: the row shows classic_write_check_error and the
        // backend marks the second key FAILED.
        waitFor("failed", () -> main.getString(R.string.classic_write_check_error).equals(
                MainScreenJobTest.text(MainScreenJobTest.row(main, "Shed"), R.id.info_text)));
        assertEquals("FAILED", backend.getCard(other).get("status").getAsString());
    }

    @Test
    public void aTransientFailureQueuesTheTaskAndItIsReplayedOnline() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        DesfireCard card = new DesfireCard("04A1B2C3D4E5F9", 2048);
        // A DESFire EV1 config of 2048 bytes, given inline to match this card's size.
        String key = keyOnCard(main, email, "Front door", "{tech:'MIFARE',mifare:{variant:'DESFIRE_EV1',size:2048}}", card);

        // The next three install requests answer 503; the row shows the default HTTP error text
        // formatted with that status.
        backend.failNext("PUT", "/command-sets/INSTALL", 503, 3);
        press(main, "Front door", R.id.key_setup_yes);
        tap(card);
        waitFor("queued", () -> main.getString(com.selrinia.cm.ui.R.string.default_error_http, 503).equals(
                MainScreenJobTest.text(MainScreenJobTest.row(main, "Front door"), R.id.info_text)));
        // The failed install stays queued as an INSTALL task for this key, and the backend keeps
        // the card at USER_APPROVED rather than INSTALLED.
        assertTrue(await(com.selrinia.cm.task.TaskHandler.with(app).getTaskQueue().hasTaskAction(key, "INSTALL")));
        assertEquals("USER_APPROVED", backend.getCard(key).get("status").getAsString());
        // Failures are cleared before the connectivity broadcast, so the replay it sets off
        // reaches the backend and completes the install with no further tap.
        backend.clearFailures();

        app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("replayed", () -> main.getString(R.string.key_complete_title).equals(info(main, "Front door")));
        assertEquals("INSTALLED", backend.getCard(key).get("status").getAsString());
    }
}
