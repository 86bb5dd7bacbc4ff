/*
 * Signs a new account in through the launcher, then changes keys on the test backend with
 * offerKey, updateCard and addDevice. It then waits, with waitFor letting the app's looper and
 * services run, until the main screen's key count and rows show the result. Rows are found by key
 * name and read by view id, with hidden views read as null, and notifications and broadcasts are
 * read from Robolectric's shadows. Further tests cover accepting, declining and deleting keys, a
 * cached list after a process restart with failing card requests, and the debug log screen.
 */
package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrinia.access.ui.MainActivity;
import com.selrinia.access.ui.debug.DebugActivity;
import com.selrinia.access.ui.nfc.NfcActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 11 to 17: the key list and its rows in each state, push updates, the debug screen. */
public class MainScreenJobTest extends AppTest {

    /**
     * One MIFARE config of a 4096-byte variant, put in each offer's configs list.
     */
    static final String DESFIRE_4K = "{tech:'MIFARE',mifare:{variant:'DESFIRE_EV1',size:4096}}";

    /**
     * Gson's JsonParser.parseString reads leniently, so the single-quoted text with bare names
     * used here parses.
     */
    static JsonObject offer(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Compared as a string, an empty count before the first load never matches "0".
     */
    static String count(MainActivity main) {
        return ((TextView) main.findViewById(R.id.number_of_keys)).getText().toString();
    }

    /** The key row whose texts include the key's name. */
    static ViewGroup row(MainActivity main, String name) {
        // Only direct children of key_list are scanned; a child without a key_name view is
        // skipped, and null comes back when no name matches, which text() turns into null.
        ViewGroup list = main.findViewById(R.id.key_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            TextView keyName = row.findViewById(R.id.key_name);
            if (keyName != null && name.equals(keyName.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static String text(ViewGroup row, int id) {
        View view = row == null ? null : row.findViewById(id);
        // Null both for a missing row or view and for one not visible, so assertNull checks that
        // an area is hidden.
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Whether a notification of the app shows the text. */
    static boolean notified(String text) {
        android.app.NotificationManager notifications = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The content text must equal the expected one exactly.
        return shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> text.equals(shadowOf(n).getContentText().toString()));
    }

    /** A passive DESFire card the user has set up with this phone, as a device on the backend. */
    static String card(String email, String uid) throws Exception {
        // Uses the first host the backend lists for the account; the uid becomes both the element
        // id and the NFC bearer address, and the returned device id is what offers pass as
        // deviceId.
        String phone = backend.hosts(email).get(0).getAsJsonObject().get("id").getAsString();
        return backend.addDevice(email, offer("{name:'Card " + uid + "', elementId:'" + uid + "', hostId:'" + phone + "', bearers:[{type:'NFC',address:'" + uid + "'}],"
                + "spec:{formFactor:'PASSIVE_CARD',elementInfo:{type:'EMBEDDED_SE',configs:[" + DESFIRE_4K + "]}}}"));
    }

    @Test
    public void keysAreListedWithTheirCount() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        // Waiting for "0" first makes sure the initial list has loaded, so the counts below come
        // from the offers.
        waitFor("no keys", () -> "0".equals(count(main)));
        backend.offerKey(email, offer("{name:'Front door', configs:[" + DESFIRE_4K + "]}"));
        backend.offerKey(email, offer("{name:'Garage', approval:false, configs:[" + DESFIRE_4K + "]}"));
        waitFor("two keys", () -> "2".equals(count(main)));
        // Front door, offered with approval, shows the pushed description; Garage, with
        // approval:false, goes straight to the set-up title.
        assertEquals(main.getString(R.string.pushed_key_description), text(row(main, "Front door"), R.id.info_text));
        assertEquals(main.getString(R.string.begin_setup_title), text(row(main, "Garage"), R.id.info_title));
        // The app's EventService tells of the offer in the background.
        waitFor("offer notification", () -> notified(main.getString(R.string.notify_key_offered, "Front door")));
    }

    @Test
    public void acceptOneOfferedKeyAndDeclineAnother() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        String accepted = backend.offerKey(email, offer("{name:'Front door', configs:[" + DESFIRE_4K + "]}"));
        String declined = backend.offerKey(email, offer("{name:'Side door', configs:[" + DESFIRE_4K + "]}"));
        waitFor("two keys", () -> "2".equals(count(main)));

        // The yes button approves on the backend and moves the row to set-up; the no button below
        // deletes the card there, leaving one key.
        row(main, "Front door").findViewById(R.id.key_setup_yes).performClick();
        waitFor("set-up", () -> main.getString(R.string.begin_setup_title).equals(text(row(main, "Front door"), R.id.info_title)));
        assertEquals("USER_APPROVED", backend.getCard(accepted).get("approvalStatus").getAsString());

        row(main, "Side door").findViewById(R.id.key_setup_no).performClick();
        waitFor("declined key gone", () -> "1".equals(count(main)));
        assertNull(backend.getCard(declined));
    }

    @Test
    public void activeKeyExpandsCollapsesAndIsDeletedFromItsMenu() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        String device = card(email, "04A1B2C3D4E5F6");
        String key = backend.offerKey(email, offer("{name:'Office', approval:false, deviceId:'" + device + "', installResults:['SUCCESS'],"
                + "resource:'Floor 3', configs:[" + DESFIRE_4K + "]}"));
        // A device plus a SUCCESS install result is what gives the row its active status.
        waitFor("active key", () -> main.getString(R.string.active_status).equals(text(row(main, "Office"), R.id.status)));

        ViewGroup office = row(main, "Office");
        // The expanded text is hidden at first, shows the resource after a click on the expandable
        // area, and hides again after a second click.
        assertNull(text(office, R.id.expanded_text));
        office.findViewById(R.id.expandable_area).performClick();
        assertTrue(text(office, R.id.expanded_text).contains("Floor 3"));
        office.findViewById(R.id.expandable_area).performClick();
        assertNull(text(office, R.id.expanded_text));

        office.findViewById(R.id.expandable_area).performClick();
        office.findViewById(R.id.overflow_expand).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The latest popup comes from ShadowPopupMenu, and its listener is called with the delete
        // item, as choosing it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        waitFor("key deleted", () -> "0".equals(count(main)));
        assertNull(backend.getCard(key));
    }

    @Test
    public void expiredInactiveAndFutureKeysAndDeletingAnExpiredOne() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        String device = card(email, "04A1B2C3D4E5F7");
        // A validTo in the past gives an expired banner, SUSPENDED activation an inactive banner,
        // and a validFrom far ahead the inactive title.
        String expired = backend.offerKey(email, offer("{name:'Old gym', approval:false, validTo:'2020-01-01T00:00:00.000Z', configs:[" + DESFIRE_4K + "]}"));
        backend.offerKey(email, offer("{name:'Pool', approval:false, deviceId:'" + device + "', installResults:['SUCCESS'], activationStatus:'SUSPENDED', configs:[" + DESFIRE_4K + "]}"));
        backend.offerKey(email, offer("{name:'New wing', approval:false, deviceId:'" + device + "', installResults:['SUCCESS'], validFrom:'2099-01-01T00:00:00.000Z', configs:[" + DESFIRE_4K + "]}"));
        waitFor("three keys", () -> "3".equals(count(main)));
        assertEquals(main.getString(R.string.expired_status), text(row(main, "Old gym"), R.id.banner_text));
        assertEquals(main.getString(R.string.inactive_status), text(row(main, "Pool"), R.id.banner_text));
        assertEquals(main.getString(R.string.inactive_title), text(row(main, "New wing"), R.id.info_title));

        // On the expired row the yes button deletes the key on the backend.
        row(main, "Old gym").findViewById(R.id.key_setup_yes).performClick();
        waitFor("expired key deleted", () -> "2".equals(count(main)));
        assertNull(backend.getCard(expired));
    }

    @Test
    public void serviceErrorAndFailedInstallWithRetry() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        String device = card(email, "04A1B2C3D4E5F8");
        // An error with empty configs shows the not-found description; the FAILURE install's
        // parsed status code gives the check-error text, which is waited for rather than asserted
        // at once.
        backend.offerKey(email, offer("{name:'Lab', approval:false, deviceId:'" + device + "', error:{code:1,reason:'gone'}, configs:[]}"));
        backend.offerKey(email, offer("{name:'Roof', approval:false, deviceId:'" + device + "', installResults:['FAILURE'],"
                + "parsedResponses:[{type:'MIFARE',result:'FAILURE',mifare:{statusCode:'6F01'}}], configs:[" + DESFIRE_4K + "]}"));
        waitFor("two keys", () -> "2".equals(count(main)));
        assertEquals(main.getString(R.string.backend_failed_key_not_found_description), text(row(main, "Lab"), R.id.info_text));
        waitFor("failure reason", () -> main.getString(R.string.classic_write_check_error).equals(text(row(main, "Roof"), R.id.info_text)));

        // On a failed install the yes button retries by opening the card screen.
        row(main, "Roof").findViewById(R.id.key_setup_yes).performClick();
        waitFor("card screen", () -> nextStarted(NfcActivity.class));
    }

    @Test
    public void pushedUpdateChangesTheRow() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        String device = card(email, "04A1B2C3D4E5F9");
        String key = backend.offerKey(email, offer("{name:'Office', approval:false, deviceId:'" + device + "', installResults:['SUCCESS'], configs:[" + DESFIRE_4K + "]}"));
        waitFor("active key", () -> main.getString(R.string.active_status).equals(text(row(main, "Office"), R.id.status)));
        // The test never reloads the screen, so the row changes only through the backend's push,
        // delivered by the sink set in startBackend and the services waitFor runs.
        backend.updateCard(key, offer("{activationStatus:'DEACTIVATED'}"));
        waitFor("inactive key", () -> main.getString(R.string.inactive_status).equals(text(row(main, "Office"), R.id.banner_text)));

        // the provider gives a key the user's card: its new command sets are pushed, fetched, and told of
        String garage = backend.offerKey(email, offer("{name:'Garage', approval:false, configs:[" + DESFIRE_4K + "]}"));
        waitFor("two keys", () -> "2".equals(count(main)));
        backend.updateCard(garage, offer("{deviceId:'" + device + "'}"));
        // getBroadcastIntents keeps every broadcast sent, so it does not matter when the app sent
        // it relative to this check.
        waitFor("command sets changed", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.selrinia.intent.action.CARD_COMMAND_SETS_CHANGED".equals(i.getAction())
                        && i.getStringArrayListExtra("com.selrinia.intent.extra.COMMAND_SET_NAMES").contains("INSTALL")));
        waitFor("install notification", () -> notified(main.getString(R.string.notify_key_install_card, "Garage")));
    }

    @Test
    public void keysStayOnScreenFromTheCacheWhenTheBackendCannotBeReached() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        backend.offerKey(email, offer("{name:'Front door', configs:[" + DESFIRE_4K + "]}"));
        waitFor("one key", () -> "1".equals(count(main)));
        // restartProcess clears what the app holds in memory but keeps stored data, and failNext
        // makes card-list requests fail as its arguments set, so a new MainActivity built directly
        // can only show the key from its cache.
        restartProcess();
        backend.failNext("GET", "/cards", 0, 100);
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("cached key", () -> "1".equals(count(again)) && row(again, "Front door") != null);
    }

    @Test
    public void debugScreenShowsTheDebugLog() {
        MainActivity main = signIn(newAccount("secret-pass-1", false), "secret-pass-1");
        // Choosing the debug item starts DebugActivity, which startNext then creates and shows.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_debug));
        DebugActivity debug = startNext(DebugActivity.class);
        waitFor("log shown", () -> ((TextView) debug.findViewById(R.id.debug_log)).getText().toString().contains("Current status"));
        // The entry is absent before it is logged, so the later check proves the new screen reads
        // the log afresh.
        assertFalse(((TextView) debug.findViewById(R.id.debug_log)).getText().toString().contains("nfc-test-entry"));

        com.selrinia.cm.utils.DebugHelper.getLogger().log(app, "NFC", "nfc-test-entry");
        // A fresh DebugActivity is built to read the log again after the entry is written.
        DebugActivity again = org.robolectric.Robolectric.buildActivity(DebugActivity.class).setup().get();
        waitFor("entry logged", () -> ((TextView) again.findViewById(R.id.debug_log)).getText().toString().contains("nfc-test-entry"));
    }
}
