/*
 * Robolectric tests of the CIPA wearable paths: probing a wearable with CipaUtils, running APDU
 * and loader-service scripts through BleCipaDeviceAdapter, and the CipaRegistrationActivity
 * search, registration and key-install flow. They use app, backend, await, waitFor, newAccount,
 * signIn and nextStarted inherited from AppTest. Wearables are put in range with comeInRange and
 * all cleared by the static allLeave after each test. The helpers openWearables, hear and
 * wearableRow let the screen tests open the screen, feed a scan result to the running scan and
 * find a row by name.
 */
package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.selrinia.access.ui.MainActivity;
import com.selrinia.access.ui.device.CipaRegistrationActivity;
import com.selrinia.cm.device.ble.cipa.CipaDeviceInfo;
import com.selrinia.cm.device.ble.cipa.CipaUtils;

import org.junit.After;
import org.junit.Test;

import standin.ble.Wearable;

/** The probe of a wearable: its CIPA information, or none. */
public class WearableTest extends AppTest {

    @After
    public void switchOff() {
        // allLeave is static, so the in-range wearables outlive a test instance; without this, one
        // test's wearables would still answer in the next test.
        Wearable.allLeave();
    }

    @Test
    public void probeReadsACipaWearableAndRefusesAnother() throws Exception {
        // Each test switches the shadow Bluetooth adapter on before any wearable comes in range or
        // any scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Wearable("11:22:33:44:55:66", "Band", "SB-1", "BAND", "5E1A0001", true).comeInRange();
        new Wearable("11:22:33:44:55:77", "Speaker", "SP-9", "UNKNOWN", "00000000", false).comeInRange();
        // await blocks until the promise from getCipaDeviceInfo settles and gives its value.
        CipaDeviceInfo info = await(CipaUtils.getCipaDeviceInfo(app, "11:22:33:44:55:66", "Band"));
        assertEquals("5E1A0001", info.cipaInstanceId);
        assertEquals("SB-1", info.deviceModel);
        assertEquals("BAND", info.formFactor);
        // The second wearable differs in its model, form factor, id and last flag, and its probe
        // settles with null rather than failing.
        assertNull(await(CipaUtils.getCipaDeviceInfo(app, "11:22:33:44:55:77", "Speaker")));
    }

    @Test
    public void apduScriptRunsLineByLineOnTheSecureElement() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Wearable("11:22:33:44:55:88", "Ring", "SR-2", "WEARABLE", "5E1A0002", true).comeInRange();
        com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter adapter = new com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter(app);
        // The connection and each script run inside JQ.work and are awaited on the test thread.
        // connectElement gets null as its second argument, and its result is cast to
        // ApduConnection.
        com.selrinia.cm.se.apdu.ApduConnection connection = await(se.code77.jq.JQ.work(() ->
                (com.selrinia.cm.se.apdu.ApduConnection) adapter.connectElement("11:22:33:44:55:88", null)));
        // The script separates its lines with both "\r\n" and "\n". The three answers expected
        // below show that both count as line breaks.
        String out = await(se.code77.jq.JQ.work(() -> connection.executeApduScript(
                com.selrinia.cm.se.ScriptData.fromData("00A404000AA000000317F10FFE1001\r\n80CA00FE00\n00B0000000")).getData()));
        // The output holds one answer per script line, in order, joined by "\n".
        String[] lines = out.split("\n");
        assertEquals(3, lines.length);
        assertEquals("9000", lines[0]);
        // Only the first 20 hex characters (10 bytes) of this answer are fixed by the test.
        assertEquals("C1083545314130303032", lines[1].substring(0, 20));
        assertEquals("6D00", lines[2]);

        // a loader-service script: one answer for each loader command, wrapped with its type
        String instance = "A00000055901015E1A0004";
        // The length byte is derived from the instance: 22 hex characters / 2 = 11, formatted as
        // "0B". So install is "80E60C000B" plus the instance, 32 hex characters in all.
        String install = "80E60C00" + String.format("%02X", instance.length() / 2) + instance;
        // There are three loader lines. The second ends with 7 as a zero-padded 128-digit hex
        // string, so 64 bytes ending in "07". The third prefixes install with its byte length, 32
        // / 2 = 16, written "10".
        String ls = await(se.code77.jq.JQ.work(() -> connection.executeLsScript(com.selrinia.cm.se.ScriptData.fromData(
                "7F21" + "9308" + "0102030405060708" + "\n" + "6042" + "4140" + String.format("%0128X", 7)
                        + "\n" + "40" + String.format("%02X", install.length() / 2) + install)).getData()));
        // trim drops a trailing line break, so it cannot give an empty fourth entry after split.
        String[] answers = ls.trim().split("\n");
        assertEquals(3, answers.length);
        for (String answer : answers) {
            assertEquals("61", answer.substring(0, 2));
        }
        // JQ.work takes a value-returning task, so the disconnect step returns null.
        await(se.code77.jq.JQ.work(() -> {
            connection.disconnect();
            return null;
        }));
    }

    /**
     * The deviceModels entry 'SB-1' is the model given to the Band and Ring wearables in the
     * screen tests.
     */
    static final String CIPA_KEY = "{tech:'MIFARE',mifare:{variant:'DESFIRE_EV1',size:4096},commandFormats:['CIPA'],deviceModels:['SB-1']}";

    /** The wearable screen the app opened, as a controller. */
    private org.robolectric.android.controller.ActivityController<CipaRegistrationActivity> openWearables() {
        // The screen is built from the very intent the app started, so it gets the app's extras.
        // setup() runs it through create, start and resume.
        waitFor("wearable screen", () -> nextStarted(CipaRegistrationActivity.class));
        android.content.Intent intent = shadowOf(app).getNextStartedActivity();
        return org.robolectric.Robolectric.buildActivity(CipaRegistrationActivity.class, intent).setup();
    }

    /** The running scan hears the wearable, as a phone's radio reports it. */
    private static void hear(Wearable wearable) {
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scan result is delivered only once the app has registered a scan callback; before
        // that, there would be no one to deliver it to.
        waitFor("scan running", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        android.bluetooth.le.ScanResult result = wearable.scanResult();
        // the name a scan learns from the advertisement
        shadowOf(result.getDevice()).setName(wearable.name);
        // Callbacks are iterated over a copy, because a callback may stop the scan and leave the
        // shadow's list while the loop runs.
        for (android.bluetooth.le.ScanCallback callback : new java.util.ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The row of the wearable list that shows the name. */
    private static android.view.View wearableRow(CipaRegistrationActivity screen, String name) {
        android.widget.ListView list = screen.findViewById(R.id.list);
        // Gives null while the screen has no list or adapter yet, so waitFor keeps polling instead
        // of failing.
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row each time. Clicking a button on it
            // runs the listener the adapter attached, though the row is not on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.display_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void aSearchStoppedTimedOutOrFailedStartsAgainAndAWearableOfUnknownFormIsAnError() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Gym', approval:false, configs:[" + CIPA_KEY + "]}"));
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(NfcJobsTest.info(main, "Gym")));
        NfcJobsTest.press(main, "Gym", R.id.key_setup_yes);
        // Accepting the Gym key with its CIPA config is what makes the app start the wearable
        // screen.
        CipaRegistrationActivity screen = openWearables().get();
        android.widget.Button search = screen.findViewById(R.id.search);
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        String searchLabel = screen.getString(R.string.search_for_selrinia_enabled_devices);
        // The clicks below would do nothing until the screen has attached its listener.
        waitFor("search button", search::hasOnClickListeners);

        // stopped by the user
        search.performClick();
        waitFor("scan running", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        // A second click while the scan runs stops it. Both conditions in the wait must hold: the
        // button is enabled again and shows the search label.
        search.performClick();
        waitFor("search button back", () -> search.isEnabled() && searchLabel.equals(search.getText().toString()));

        // run to its time limit, then started again
        search.performClick();
        // No click is made here, so the scan must end by itself at its time limit, leaving no
        // callbacks and restoring the label.
        waitFor("timed out", () -> shadowOf(scanner).getScanCallbacks().isEmpty() && searchLabel.equals(search.getText().toString()));
        search.performClick();
        waitFor("scan running again", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(screen.getString(R.string.stop_search_for_selrinia_enabled_devices), search.getText().toString());

        // the platform reports a failed scan
        for (android.bluetooth.le.ScanCallback callback : new java.util.ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            // Every registered callback is told the scan failed. The app must then drop its scan
            // and reset the button.
            callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        waitFor("search ended by the failure", () -> shadowOf(scanner).getScanCallbacks().isEmpty()
                && search.isEnabled() && searchLabel.equals(search.getText().toString()));

        // a wearable whose form factor the app does not know cannot be added: the row says so
        Wearable ring = new Wearable("11:22:33:44:55:AA", "Ring", "SB-1", "RING", "5E1A0003", true).comeInRange();
        search.performClick();
        hear(ring);
        waitFor("ring probed", () -> wearableRow(screen, "Ring") != null);
        wearableRow(screen, "Ring").findViewById(R.id.select).performClick();
        waitFor("error", () -> main.getString(R.string.error_status).equals(NfcJobsTest.info(main, "Gym")));
        // After the error, accepting the Gym key again reopens the wearable screen, so the flow
        // can be retried.
        NfcJobsTest.press(main, "Gym", R.id.key_setup_yes);
        waitFor("wearable screen again", () -> nextStarted(CipaRegistrationActivity.class));
    }

    @Test
    public void findAndRegisterAWearableThenInstallTheKeyOnIt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        // The Watch is registered on the account only, with no Wearable in range. It still appears
        // as a row, so rows come from the account's devices as well as from the scan.
        backend.addDevice(email, MainScreenJobTest.offer("{name:'Watch', elementId:'5E1A0009', bearers:[{type:'BT',address:'11:22:33:44:55:99'}],"
                + "spec:{formFactor:'WATCH',elementInfo:{type:'EMBEDDED_SE',configs:[" + CIPA_KEY + "]}}}"));
        Wearable band = new Wearable("11:22:33:44:55:66", "Band", "SB-1", "BAND", "5E1A0001", true).comeInRange();
        Wearable speaker = new Wearable("11:22:33:44:55:77", "Speaker", "SP-9", "UNKNOWN", "00000000", false).comeInRange();
        // offerKey returns the key id, used later to read the key's card from the backend.
        String key = backend.offerKey(email, MainScreenJobTest.offer("{name:'Gym', approval:false, configs:[" + CIPA_KEY + "]}"));
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(NfcJobsTest.info(main, "Gym")));

        // cancel goes back
        NfcJobsTest.press(main, "Gym", R.id.key_setup_yes);
        org.robolectric.android.controller.ActivityController<CipaRegistrationActivity> cancelled = openWearables();
        // The controller is then walked through pause, stop and destroy, as Robolectric does not
        // end the activity itself. The key returns to its set-up state.
        cancelled.get().onBackPressed();
        cancelled.pause().stop().destroy();
        waitFor("back to set-up", () -> main.getString(R.string.begin_setup_title).equals(NfcJobsTest.info(main, "Gym")));

        NfcJobsTest.press(main, "Gym", R.id.key_setup_yes);
        CipaRegistrationActivity screen = openWearables().get();
        waitFor("registered wearable", () -> wearableRow(screen, "Watch") != null);
        screen.findViewById(R.id.search).performClick();
        // heard one after another while the search runs, the device that is not CIPA first
        hear(speaker);
        // The speaker is reported only in the status line, formatted with its name and address,
        // and gets no row.
        waitFor("speaker probed", () -> screen.getString(R.string.not_cipa, "Speaker", speaker.address).equals(
                ((android.widget.TextView) screen.findViewById(R.id.status)).getText().toString()));
        hear(band);
        waitFor("new wearable probed", () -> wearableRow(screen, "Band") != null);
        assertEquals("SB-1", ((android.widget.TextView) wearableRow(screen, "Band").findViewById(R.id.device_model)).getText().toString());
        assertNull(wearableRow(screen, "Speaker"));
        wearableRow(screen, "Band").findViewById(R.id.select).performClick();
        // a wearable hosted by this phone gets the key at once
        waitFor("installed", () -> main.getString(R.string.key_complete_title).equals(NfcJobsTest.info(main, "Gym")));
        // The two devices are the registered Watch and the Band, now registered by selecting it.
        assertEquals(2, backend.devices(email).size());
        assertEquals("INSTALLED", backend.getCard(key).get("status").getAsString());
        assertEquals(32, band.key(standin.backend.BackendServer.cipaKeyId(backend.getCard(key))).length());

        // job 23 from the install step: a second key for the registered wearable
        String bandId = backend.getCard(key).get("deviceId").getAsString();
        // Targeting the Band's deviceId lets the Pool key skip the search and start at the install
        // step.
        String second = backend.offerKey(email, MainScreenJobTest.offer("{name:'Pool', approval:false, deviceId:'" + bandId + "', configs:[" + CIPA_KEY + "]}"));
        waitFor("install step", () -> main.getString(R.string.install_key_preamble_title).equals(NfcJobsTest.info(main, "Pool")));
        NfcJobsTest.press(main, "Pool", R.id.key_setup_yes);
        waitFor("second installed", () -> main.getString(R.string.key_complete_title).equals(NfcJobsTest.info(main, "Pool")));
        assertEquals(32, band.key(standin.backend.BackendServer.cipaKeyId(backend.getCard(second))).length());
    }
}
