/*
 * Exercises the registration screens of Options under Robolectric: the registrant list, the
 * registrant editor, user search, open numbers, tag writing, the verify station's tag editing and
 * force sync. Each is reached through the navigation drawer or a screen's buttons. The registrant
 * sync runs as the platform would run it. The test reads the extras of the last requested sync
 * from ShadowContentResolver, binds RegistrantsSyncService, starts the sync through its
 * ISyncAdapter binder as the system uid, and waits for onFinished before idling the main looper.
 * Assertions compare list rows and counters, toasts, local RegistrantsProvider rows, and the
 * server's registrations and users tables for event 101.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.adapters.RegistrantAdapter;
import com.fenbetra.connection.RegistrantsSyncService;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.dialogs.OpenPositions;
import com.fenbetra.dialogs.editTagIdDialog;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.utility.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The registration screens, opened from the drawer as a user opens them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The authority that sync requests are read under and the adapter is started with; it has to
     * match the one the app requests syncs for, or the status read here holds none of the app's
     * requests.
     */
    private static final String AUTHORITY = "com.fenbetra.provider.registrants";
    private AppFixture fixture;
    /**
     * Set by start; every non-static helper reads it, so each test must call start first.
     */
    private Options options;

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** Options for the given device, on the registrant list with the server's registrants loaded. */
    private registration start(int device) throws RemoteException {
        // The device preference is written before the screen opens, so the screen starts up with
        // it.
        Utility.setIntPreference(fixture.app, "selectedDevice", device);
        options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
        registration list = (registration) open(12, "Registration", "registrationFragment");
        // Opening the list requests a sync; running it fills the local rows, and the wait holds
        // until exactly 3 are shown.
        runRequestedSync();
        AppFixture.waitFor(() -> rows(list).getCount() == 3);
        return list;
    }

    /**
     * Goes through NavigationDrawerFragment.selectItem with an OptionsModel built from the title
     * and position, skipping the list tap, then waits for the tagged fragment.
     */
    private Fragment open(int position, String title, String tag) {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) options.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawer.selectItem(position, new OptionsModel(title, 0, position));
        return fragment(tag);
    }

    private Fragment fragment(String tag) {
        // Waits until the tagged fragment is both added and resumed, so its view exists before
        // callers read it.
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag(tag) != null
                && options.getFragmentManager().findFragmentByTag(tag).isResumed());
        return options.getFragmentManager().findFragmentByTag(tag);
    }

    private static ListView rows(registration list) {
        return list.getView().findViewById(R.id.list_registrants);
    }

    /**
     * Sync requests recorded for the test account and authority; tests compare it with a count
     * read before an action to see exactly one or two new requests.
     */
    private int syncRequests() {
        return ShadowContentResolver.getStatus(options.mAccount, AUTHORITY).syncRequests;
    }

    /**
     * Starts the registrant sync the app last requested as the sync framework does: through the
     * binder of the adapter's service, which runs it on a thread of its own. Set when it ends.
     */
    private SyncResult[] startRequestedSync() throws RemoteException {
        // The extras of the app's last request, so eventId and any other flags reach the adapter
        // unchanged.
        Bundle extras = ShadowContentResolver.getStatus(options.mAccount, AUTHORITY).syncExtras;
        // The service is built, created and bound with the sync-adapter action, and the returned
        // binder is wrapped as the adapter interface.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(RegistrantsSyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        // Filled by onFinished from the adapter's own thread; callers poll it.
        SyncResult[] finished = new SyncResult[1];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // adapters take syncs from the system only
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, AUTHORITY, options.mAccount, extras);
        // Returns at once, usually before the sync has finished.
        return finished;
    }

    /** Delivers the sync's broadcasts on the main looper until it has ended. */
    private static void finish(SyncResult[] sync) {
        // Waits for the result first and only then idles, so every broadcast the sync posted
        // before ending is delivered.
        AppFixture.waitFor(() -> sync[0] != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runRequestedSync() throws RemoteException {
        finish(startRequestedSync());
    }

    /**
     * Back, as findUser takes it: Robolectric's Activity.onBackPressed only marks the activity
     * finished, so the fragment back stack is popped here as the platform pops it.
     */
    private void poppedBack() {
        assertTrue(options.isFinishing());
        // Writes the private mFinished field back to false; without it isFinishing would stay true
        // for the rest of the test.
        org.robolectric.util.ReflectionHelpers.setField(options, "mFinished", false);
        options.getFragmentManager().popBackStackImmediate();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi network info; offline sets none, so the active network
        // reads null.
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private registrant openRow(registration list, String number) {
        RegistrantAdapter adapter = (RegistrantAdapter) rows(list).getAdapter();
        // Clicks every row whose number matches, so a duplicated number is clicked twice; an
        // absent number leaves the following wait unsatisfied.
        for (int i = 0; i < adapter.getCount(); i++)
            if (number.equals(adapter.getRegistrantAtPosition(i).getNumber())) rows(list).performItemClick(null, i, i);
        registrant screen = (registrant) fragment("registrantFragment");
        AppFixture.waitFor(() -> text(screen, R.id.regNumber).equals(number));
        return screen;
    }

    /**
     * The new button must be visible before the click; the wait for 3 class entries means the
     * editor's choices have loaded.
     */
    private registrant newRegistrant(registration list) {
        View btnNew = list.getView().findViewById(R.id.btnNew);
        assertEquals(View.VISIBLE, btnNew.getVisibility());
        btnNew.performClick();
        registrant screen = (registrant) fragment("registrantFragment");
        AppFixture.waitFor(() -> ((android.widget.Spinner) screen.getView().findViewById(R.id.regClasses)).getCount() == 3);
        return screen;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void type(Fragment f, int id, String value) {
        ((EditText) f.getView().findViewById(id)).setText(value);
    }

    /**
     * First registration with eventId 101 and the number; optInt and optString default missing
     * fields to 0 and "", so a row without eventId never matches.
     */
    private JSONObject serverRegistration(String number) {
        for (JSONObject r : fixture.server.table("registrations"))
            if (r.optInt("eventId") == 101 && r.optString("number").equals(number)) return r;
        return null;
    }

    /**
     * Counts local registrant rows matching the raw SQL selection; null counts them all.
     */
    private int localCount(String selection) {
        try (Cursor c = fixture.app.getContentResolver().query(RegistrantsProvider.Registrants.CONTENT_URI, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Tag of the first local row with the number; with no such row, getString on the empty cursor
     * throws.
     */
    private String localTag(String number) {
        try (Cursor c = fixture.app.getContentResolver().query(RegistrantsProvider.Registrants.CONTENT_URI, new String[]{"tagId"},
                "number=?", new String[]{number}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void listShowsCountersAndSearches() throws Exception {
        registration list = start(2);
        // With device 2 the counters split the 3 registrants into 2 done and 1 left, and 2 + 1 =
        // 3.
        assertEquals("3 Total", text(list, R.id.txtTotReg));
        assertEquals("2 Done", text(list, R.id.txtTotShown));
        assertEquals("1 Left", text(list, R.id.txtTotToShow));
        // Search filters the rows: "park" must leave only number 45, and "nobody" none.
        type(list, R.id.txtSearch, "park");
        AppFixture.waitFor(() -> rows(list).getCount() == 1);
        assertEquals("45", ((RegistrantAdapter) rows(list).getAdapter()).getRegistrantAtPosition(0).getNumber());
        type(list, R.id.txtSearch, "nobody");
        AppFixture.waitFor(() -> rows(list).getCount() == 0);
    }

    @Test
    public void syncButtonAndPollRequestSyncAndShowTheBanner() throws Exception {
        registration list = start(2);
        int before = syncRequests();
        list.getView().findViewById(R.id.btnSync).performClick();
        // The button must add exactly one request, and that request carries eventId 101.
        assertEquals(before + 1, syncRequests());
        assertEquals(101, ShadowContentResolver.getStatus(options.mAccount, AUTHORITY).syncExtras.getInt("eventId"));
        View banner = list.getView().findViewById(R.id.rlSyncStatus);
        SyncResult[] sync;
        synchronized (fixture.server) { // the server holds its answer, so the sync stays running
            sync = startRequestedSync();
            // While the server is held, the banner must be visible with the in-progress text.
            AppFixture.waitFor(() -> banner.getVisibility() == View.VISIBLE && text(list, R.id.txtSyncStatus).equals("Sync in progress..."));
        }
        finish(sync);
        assertEquals("Sync complete!", text(list, R.id.txtSyncStatus));
        // The banner hides 3 seconds after completion; a further 27 seconds, 30 in all, must bring
        // exactly one more request from the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        assertEquals(before + 2, syncRequests());
    }

    @Test
    public void reloadWipesAndLoadsAgain() throws Exception {
        registration list = start(2);
        // a row lost locally: a plain sync only pulls changes, a reload brings it back
        fixture.app.getContentResolver().delete(RegistrantsProvider.Registrants.CONTENT_URI, "number=?", new String[]{"45"});
        list.getView().findViewById(R.id.btnReload).performClick();
        // The reload empties the list before any sync has run.
        assertEquals(0, rows(list).getCount());
        runRequestedSync();
        AppFixture.waitFor(() -> rows(list).getCount() == 3);
        assertEquals(3, localCount(null));
    }

    @Test
    public void newRegistrantForAFoundUserIsAddedOnTheServerAfterARefusedSave() throws Exception {
        registration list = start(1);
        registrant screen = newRegistrant(list);
        screen.getView().findViewById(R.id.btnSave).performClick(); // refused: nothing typed yet
        screen.getView().findViewById(R.id.btnFindLLUser).performClick();
        findUser finder = (findUser) fragment("findUserFragment");
        // Searching "Brooks" must give one user; picking it pops back to the editor, which then
        // shows Sam Brooks.
        type(finder, R.id.txtSearchUser, "Brooks");
        ListView users = finder.getView().findViewById(R.id.lstUsers);
        AppFixture.waitFor(() -> users.getAdapter().getCount() == 1);
        users.performItemClick(null, 0, 0);
        poppedBack();
        registrant back = (registrant) fragment("registrantFragment");
        AppFixture.waitFor(() -> text(back, R.id.userName).equals("Sam Brooks"));
        type(back, R.id.regNumber, "77");
        back.getView().findViewById(R.id.btnSave).performClick();
        AppFixture.waitFor(() -> serverRegistration("77") != null);
        // The new number-77 registration carries userId 502, the id of the user found.
        assertEquals(502, serverRegistration("77").optInt("userId"));
        registration again = (registration) fragment("registrationFragment");
        // Saving requested a sync; running it must bring the list to 4 rows.
        runRequestedSync();
        AppFixture.waitFor(() -> rows(again).getCount() == 4);
    }

    @Test
    public void aNewRiderIsAskedForTheNumberAndKeepsAPlainLastName() throws Exception {
        registration list = start(1);
        registrant screen = newRegistrant(list);
        // With only a name typed, the first save is refused with the number toast; after 91 is
        // typed, the server user for that registration must have lastName Lindqvist.
        type(screen, R.id.userName, "Tove Lindqvist");
        screen.getView().findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You are missing required information. Check your number.", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.regNumber, "91");
        screen.getView().findViewById(R.id.btnSave).performClick();
        AppFixture.waitFor(() -> serverRegistration("91") != null);
        for (JSONObject u : fixture.server.table("users"))
            if (u.optInt("id") == serverRegistration("91").optInt("userId")) assertEquals("Lindqvist", u.optString("lastName"));
    }

    @Test
    public void theBirthdayTakesADottedDateAndKeepsMonthAndDayInRange() throws Exception {
        registrant screen = newRegistrant(start(1));
        EditText birthday = screen.getView().findViewById(R.id.userBirthday);
        // A dotted date is rewritten with dashes, and a 00 month and day become 01, so 19900000
        // shows 1990-01-01.
        type(screen, R.id.userBirthday, "1990.05.14");
        assertEquals("1990-05-14", birthday.getText().toString());
        type(screen, R.id.userBirthday, "19900000");
        assertEquals("1990-01-01", birthday.getText().toString());
    }

    @Test
    public void newRegistrantOfflineIsQueuedAndSentByTheNextSync() throws Exception {
        registration list = start(1);
        registrant screen = newRegistrant(list);
        type(screen, R.id.userName, "Kim Ortiz");
        type(screen, R.id.regNumber, "88");
        // Offline before saving: the row is kept locally with a negative regId, and nothing
        // reaches the server.
        setOnline(false);
        screen.getView().findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, localCount("regId<0"));
        assertNull(serverRegistration("88"));
        registration again = (registration) fragment("registrationFragment");
        setOnline(true);
        // Back online, the sync must add both the registration and a user whose firstName is Kim.
        runRequestedSync();
        JSONObject added = serverRegistration("88");
        assertNotNull(added);
        boolean userAdded = false;
        for (JSONObject u : fixture.server.table("users"))
            userAdded |= u.optInt("id") == added.optInt("userId") && u.optString("firstName").equals("Kim");
        assertTrue(userAdded);
        AppFixture.waitFor(() -> rows(again).getCount() == 4);
    }

    @Test
    public void editKeepsTheTagAndSavesOnTheServerAndAnUnreadableChangeComesBackNextSync() throws Exception {
        registration list = start(2);
        registrant screen = openRow(list, "27");
        type(screen, R.id.txtComments, "Needs a new plate");
        screen.getView().findViewById(R.id.btnSave).performClick();
        AppFixture.waitFor(() -> serverRegistration("27").optString("comments").equals("Needs a new plate"));
        // The comment edit must leave the tag unchanged, on the server and locally alike.
        assertEquals("3237251FF7266F889C0EB2D4", serverRegistration("27").optString("tagId"));
        assertEquals("3237251FF7266F889C0EB2D4", localTag("27"));

        // the server's change of the edit, unreadable at first, is asked for again by the next sync
        JSONObject reg = serverRegistration("27");
        reg.put("notes", "Paid at the gate");
        // The server row is saved without brand, synced, then given brand back and synced again;
        // the second sync must bring the notes change into the local row.
        Object brand = reg.remove("brand");
        runRequestedSync();
        reg.put("brand", brand);
        runRequestedSync();
        try (Cursor c = fixture.app.getContentResolver().query(RegistrantsProvider.Registrants.CONTENT_URI, new String[]{"notes"},
                "number=?", new String[]{"27"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Paid at the gate", c.getString(0));
        }
    }

    @Test
    public void aScannedTagIsLookedUpAndAssociatedOnSave() throws Exception {
        start(2);
        // the verify screen's way to the list with a scanned tag
        options.switchToRegistrationFromVerifyScreen("3838251FFBA9B4C85ACFD4F6");
        registration list = (registration) fragment("registrationFragment");
        AppFixture.waitFor(() -> rows(list).getCount() == 3);
        registrant screen = openRow(list, "45");
        // With the scanned tag handed over, opening 45 must name the tag's present owner, and
        // saving must move the tag to 45 on the server.
        AppFixture.waitFor(() -> text(screen, R.id.text_tag_id).contains("already associated to: 504 Chris Lane"));
        screen.getView().findViewById(R.id.btnSave).performClick();
        AppFixture.waitFor(() -> serverRegistration("45").optString("tagId").equals("3838251FFBA9B4C85ACFD4F6"));
    }

    @Test
    public void anOpenNumberIsPickedFromTheServersList() throws Exception {
        registration list = start(2);
        registrant screen = openRow(list, "45");
        screen.getView().findViewById(R.id.btnOpenPositions).performClick();
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("fragment_open_positions") != null);
        OpenPositions dialog = (OpenPositions) options.getFragmentManager().findFragmentByTag("fragment_open_positions");
        ListView numbers = dialog.getDialog().findViewById(R.id.lstPositions);
        // The server offers 57 open numbers; the item at index 2 is number 3, and clicking it must
        // fill the editor's number.
        assertEquals(57, numbers.getAdapter().getCount());
        assertEquals("3", ((com.fenbetra.objects.OpenPositionsBean) numbers.getAdapter().getItem(2)).getPosition());
        numbers.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(screen, R.id.regNumber));
    }

    @Test
    public void writeTagOpensTheDevicesWriteScreen() throws Exception {
        // On device 1 the write-tag button opens the write screen with rider number 45 filled in.
        registration list = start(1);
        registrant screen = openRow(list, "45");
        screen.getView().findViewById(R.id.btnWriteTag).performClick();
        writeTagsNfc writer = (writeTagsNfc) fragment("writeTagsNfcFragment");
        assertEquals("45", text(writer, R.id.txtAddRiderNumber));
    }

    @Test
    public void anEditedTagIdIsQueuedAndSynced() throws Exception {
        start(5);
        // Device 5 and drawer position 23 give the verify station.
        verifyStation station = (verifyStation) open(23, "Verify Station", "verifyStationFragment");
        station.getView().findViewById(R.id.btnAddNumber).performClick();
        Fragment number = fragment("add_race_number_dialog");
        type(number, R.id.txtRaceNumber, "27");
        // Adding number 27 must show its tag on the station; tapping that tag opens the edit
        // dialog.
        number.getView().findViewById(R.id.btnAddRiderNumber).performClick();
        AppFixture.waitFor(() -> text(station, R.id.txtTagId).equals("3237251FF7266F889C0EB2D4"));
        station.getView().findViewById(R.id.txtTagId).performClick();
        editTagIdDialog edit = (editTagIdDialog) fragment("edit_tagId_dialog");
        ((android.widget.ToggleButton) edit.getView().findViewById(R.id.toggleKeyboard)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) edit.getView().findViewById(R.id.txtTagId)).getInputType() & InputType.TYPE_MASK_CLASS);
        type(edit, R.id.txtTagId, "3237251FF7266F889C0EB2D5");
        int before = syncRequests();
        edit.getView().findViewById(R.id.btnSaveTagId).performClick();
        // Saving must request exactly one sync and change the local tag before that sync runs;
        // running it then carries the tag to the server.
        assertEquals(before + 1, syncRequests());
        assertEquals("3237251FF7266F889C0EB2D5", localTag("27"));
        runRequestedSync();
        assertEquals("3237251FF7266F889C0EB2D5", serverRegistration("27").optString("tagId"));
    }

    @Test
    public void forceSyncSendsAQueuedChange() throws Exception {
        registration list = start(2);
        // Offline, so saving the sponsors change leaves the server's sponsors empty.
        setOnline(false);
        registrant screen = openRow(list, "12");
        type(screen, R.id.regSponsors, "Alpine Moto");
        screen.getView().findViewById(R.id.btnSave).performClick();
        fragment("registrationFragment");
        assertEquals("", serverRegistration("12").optString("sponsors"));
        setOnline(true);
        int before = syncRequests();
        shadowOf(options).clickMenuItem(R.id.action_forceSync); // the menu item the check-out screens show
        com.fenbetra.dialogs.forceSyncDialog dialog = (com.fenbetra.dialogs.forceSyncDialog) fragment("forceSyncDialogFragment");
        dialog.getDialog().findViewById(R.id.btnSyncNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, syncRequests());
        // The dialog's button must request one sync and show the Synchronizing toast; running that
        // sync sends the queued sponsors.
        assertEquals("Synchronizing", ShadowToast.getTextOfLatestToast());
        runRequestedSync();
        assertEquals("Alpine Moto", serverRegistration("12").optString("sponsors"));
    }
}
