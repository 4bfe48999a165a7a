/*
 * Robolectric tests that drive the Options activity the way a timekeeper would, then check the
 * rows in the scoring provider and the fixture's server tables. The inputs are drawer taps, typed
 * numbers, menu items, dialogs, an NFC intent, LAN and BLE tag reads, and sync adapter runs. Each
 * test gets its own AppFixture in setUp and closes it in tearDown. Every test opens the activity
 * through open() before it uses show() to reach a screen. After each input it waits or ticks the
 * main looper so that queued work has run before the assertions read the provider with scores() or
 * rows().
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenbetra.connection.RegistrantsSyncAdapter;
import com.fenbetra.connection.ScoresSyncAdapter;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.CheckInBean;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.EventClassesBean;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.ScoreCalculatorBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.objects.SelectCheckBean;
import com.fenbetra.objects.SimpleMessageEvent;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.Utility;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.tags.Tag;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The scoring screens as a timekeeper runs them: scores land in the provider and, uploaded, on the server. */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
    // rider 12's tag (user 501, "Open Pro"), as the replacement server hands it out
    private static final String TAG_12 = "3132251FFEA564A0C846A1C3";
    // rider 27's tag (user 502, "Vet 40+")
    private static final String TAG_27 = "3237251FF7266F889C0EB2D4";
    /**
     * Used with String.matches, so the whole value must be a clock time with milliseconds, such as
     * "10:15:00.050"; "10:15:00" or "10:15:00.05" fails.
     */
    private static final String CLOCK = "\\d\\d:\\d\\d:\\d\\d\\.\\d{3}";
    /**
     * Rebuilt before each test and closed after it; it supplies the application, the fake server
     * and the opened activity.
     */
    private AppFixture fixture;

    /**
     * Runs before every test, so no test reuses another test's fixture object.
     */
    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
    }

    /**
     * JUnit runs this even when a test fails, so the fixture is closed every time.
     */
    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    /**
     * The device is stored before the activity opens, so the preference is already set when
     * Options starts. The event is always "Spring Enduro". Tests that open "Saturday Enduro" later
     * filter on raceId=201, and tests that open "Hare Scramble" filter on raceId=202.
     */
    private Options open(String race, int device) {
        Utility.setIntPreference(fixture.app, "selectedDevice", device);
        return fixture.openOptions("Spring Enduro", race);
    }

    /** Opens a drawer entry as a tap does and lets the clock run. */
    private View show(Options options, int position, String tag) {
        // The title comes from the same array the drawer shows, at the same position. An
        // out-of-range position throws here, before anything is selected.
        String[] titles = options.getResources().getStringArray(R.array.nav_drawer_items);
        ((NavigationDrawerFragment) options.getFragmentManager().findFragmentById(R.id.navigation_drawer))
                .selectItem(position, new OptionsModel(titles[position], 0, position));
        // The wait needs both the fragment and its view: a fragment can be found by tag before its
        // view exists, and the lookups that follow need the view.
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag(tag) != null
                && options.getFragmentManager().findFragmentByTag(tag).getView() != null);
        // Runs the main-looper tasks that fall due within 200 ms, so that delayed work queued by
        // the new screen has run before the view is returned.
        tick(200);
        return options.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Robolectric's paused main looper runs nothing by itself; idleFor moves its clock forward and
     * runs each task due by the new time.
     */
    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Fills the rider-number field and presses the add button, the same path a typed entry takes
     * on the check-in and check-out screens.
     */
    private static void typeNumber(View root, String number) {
        ((TextView) root.findViewById(R.id.txtAddRiderNumber)).setText(number);
        root.findViewById(R.id.btnAddRiderNumber).performClick();
        // The condition already holds, so the wait ends at its first check instead of waiting for
        // a particular state.
        AppFixture.waitFor(() -> true);
    }

    /**
     * Clicks every wave whose name matches, passing the position as the id. If no wave matches,
     * nothing is clicked and the method returns silently.
     */
    private static void startClass(ListView waves, String name) {
        // The wave list may fill after the dialog appears, so the loop below only runs once the
        // adapter has at least one item.
        AppFixture.waitFor(() -> waves.getAdapter().getCount() > 0);
        for (int i = 0; i < waves.getAdapter().getCount(); i++)
            if (((EventClassesBean) waves.getAdapter().getItem(i)).getName().equals(name)) waves.performItemClick(null, i, i);
        AppFixture.waitFor(() -> true);
    }

    /**
     * Waits until the DialogFragment is found and its Dialog is created, then returns the dialog's
     * content root so callers can look up views from its layout. A tag that belongs to a fragment
     * that is not a dialog throws a ClassCastException.
     */
    private View dialog(Options options, String tag) {
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) options.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) options.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(android.R.id.content);
    }

    /**
     * Queries with a null projection, so every column comes back. Each cursor row is copied into
     * its own ContentValues, and the try-with-resources block closes the cursor before the list is
     * returned.
     */
    private List<ContentValues> rows(Uri uri, String where, String... args) {
        List<ContentValues> out = new ArrayList<>();
        // The where clause may use "?" placeholders, which are filled in order from args.
        try (Cursor c = fixture.app.getContentResolver().query(uri, null, where, args, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                out.add(row);
            }
        }
        return out;
    }

    /**
     * A shortcut for rows() on the scoring provider; every score assertion in these tests goes
     * through it.
     */
    private List<ContentValues> scores(String where, String... args) {
        return rows(ScoringProvider.CONTENT_URI, where, args);
    }

    /** Runs a sync adapter the way the framework runs it for the app's request: on a worker, with a provider client. */
    private void sync(Options options, AbstractThreadedSyncAdapter adapter, String authority) throws Exception {
        // The extras carry the selected event's id and the stored user token. When no token is
        // stored, an empty string is sent.
        Bundle extras = new Bundle();
        extras.putInt("eventId", options.selectedEvent.getEventId());
        extras.putString("userToken", Utility.getStringPreference(options, "user_token", ""));
        // The client is bound to the same authority that is passed to onPerformSync, as the
        // framework pairs them.
        ContentProviderClient client = fixture.app.getContentResolver().acquireContentProviderClient(authority);
        // onPerformSync runs on its own thread, as it would under the sync framework. The
        // SyncResult is created here and never read.
        Thread worker = new Thread(() -> adapter.onPerformSync(options.mAccount, extras, authority, client, new SyncResult()));
        worker.start();
        // join makes the test wait until the whole sync has returned before it checks the provider
        // or the screen.
        worker.join();
        AppFixture.waitFor(() -> true);
    }

    private void syncRegistrants(Options options) throws Exception {
        // The authority string must name the registrants provider, or no client is acquired for
        // the adapter.
        sync(options, new RegistrantsSyncAdapter(fixture.app, true), "com.fenbetra.provider.registrants");
    }

    private void uploadScores(Options options) throws Exception {
        // Runs the upload with the scores authority. The tests then read the posted flag in the
        // provider and the fixture server's "scores" table.
        sync(options, new ScoresSyncAdapter(fixture.app, true), "com.fenbetra.provider.scores");
    }

    /**
     * Builds one TagReadBean per EPC, with only the epc field set, and posts all of them in a
     * single DeviceResponseEvent.
     */
    private static void readTags(String... epcs) throws InterruptedException {
        ArrayList<TagReadBean> tags = new ArrayList<>();
        for (String epc : epcs) {
            TagReadBean tag = new TagReadBean();
            tag.epc = epc;
            tags.add(tag);
        }
        // the BLE reader services post from their own threads
        Thread service = new Thread(() -> EventBus.getDefault().post(new DeviceResponseEvent(1, "", tags)));
        // Posting from another thread and joining it means every subscriber has seen the event as
        // the reader services deliver it, before the test goes on.
        service.start();
        service.join();
        AppFixture.waitFor(() -> true);
    }

    @Test
    public void typedNumberChecksInOnceAtTheClockTime() {
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 5, "checkInStartFragment");
        assertTrue(text(screen, R.id.checkInTime).matches(CLOCK));

        typeNumber(screen, "12");
        typeNumber(screen, "12");

        List<ContentValues> in = scores("raceId=201");
        assertEquals(1, in.size());
        assertEquals("12", in.get(0).getAsString("riderId"));
        assertEquals("in", in.get(0).getAsString("checkType"));
        assertEquals(1, (int) in.get(0).getAsInteger("checkNumber"));
        assertEquals(1, (int) in.get(0).getAsInteger("scanned"));
        assertTrue(in.get(0).getAsString("checkTime").matches(CLOCK));
        ListView list = screen.findViewById(R.id.checkInList);
        assertEquals("12", ((CheckInBean) list.getAdapter().getItem(0)).getRiderNumber());
    }

    /**
     * After the send-off both typed riders' rows have scanned=0, and each holds the clock time
     * that was on screen.
     */
    @Test
    public void sendOffStampsTheClockTimeAndEmptiesTheList() {
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 5, "checkInStartFragment");
        typeNumber(screen, "12");
        typeNumber(screen, "27");

        // The clock is read just before the click, so the comparison uses the same displayed time
        // the send-off stamps into each row.
        String clock = text(screen, R.id.checkInTime);
        screen.findViewById(R.id.sendOffButton).performClick();

        List<ContentValues> sent = scores("raceId=201 AND scanned=0");
        assertEquals(2, sent.size());
        for (ContentValues row : sent) assertEquals(clock, row.getAsString("checkTime"));
        assertEquals(0, ((ListView) screen.findViewById(R.id.checkInList)).getAdapter().getCount());
    }

    /**
     * Sets a 30-second send-off preference before the activity opens. The test then checks that
     * writing the clock text triggers the timed send-off: 10:14:59.950 leaves rider 88 waiting,
     * 10:15:00.050 sends them off, and 10:15:30.010 sends rider 89 once half-minute mode is on.
     */
    @Test
    public void timedSendOffGoesAtTheNextMinuteAndHalfMinute() {
        // typed numbers no other test scores, so no score left behind by another test can match
        Utility.setIntPreference(fixture.app, "sendOffTime", 30);
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 5, "checkInStartFragment");

        ((CheckBox) screen.findViewById(R.id.onMinute)).setChecked(true);
        // Ticking the box opens a confirmation dialog, and the mode only takes effect after
        // Continue is pressed.
        dialog(options, "confirm_change").findViewById(R.id.btnContinue).performClick();
        assertTrue(options.onNextMin);
        // In timed mode the manual send-off button is hidden, so only the clock can send riders
        // off.
        assertEquals(View.GONE, screen.findViewById(R.id.sendOffButton).getVisibility());
        typeNumber(screen, "88");
        // the clock reaches the minute
        ((TextView) screen.findViewById(R.id.checkInTime)).setText("10:14:59.950");
        assertEquals(1, scores("riderId='88' AND scanned=1").size());
        ((TextView) screen.findViewById(R.id.checkInTime)).setText("10:15:00.050");
        assertEquals("10:15:00.050", scores("riderId='88' AND scanned=0").get(0).getAsString("checkTime"));

        ((CheckBox) screen.findViewById(R.id.onHalfMinute)).setChecked(true);
        dialog(options, "confirm_change").findViewById(R.id.btnContinue).performClick();
        assertTrue(options.onNextHalfMin);
        // Choosing the half-minute mode clears the minute box, so only one timed mode is active at
        // a time.
        assertFalse(((CheckBox) screen.findViewById(R.id.onMinute)).isChecked());
        typeNumber(screen, "89");
        ((TextView) screen.findViewById(R.id.checkInTime)).setText("10:15:30.010");
        assertEquals("10:15:30.010", scores("riderId='89' AND scanned=0").get(0).getAsString("checkTime"));
    }

    @Test
    public void bleReaderTagsCheckInAtTheClockTimeOnTheCheckInEntry() throws Exception {
        Options options = open("Saturday Enduro", 4);
        show(options, 15, "checkInStartFragment");

        readTags(TAG_12);

        // For this read the riderId stored is the EPC itself.
        List<ContentValues> in = scores("riderId=? AND checkType='in'", TAG_12);
        assertEquals(1, in.size());
        // device 4 reads the check-in screen's clock (it was left at 00:00:00.000)
        assertNotEquals("00:00:00.000", in.get(0).getAsString("checkTime"));
        assertTrue(in.get(0).getAsString("checkTime").matches(CLOCK));
    }

    @Test
    public void lanReaderStreamChecksInFromItsListenerThreadAndPlaysTheSound() throws Exception {
        // A one-element array, so the lambda can increase the count.
        int[] played = {0};
        // The provider is asked once for each data source a MediaPlayer is given. With
        // playScoreSound on, exactly one call for one tag shows that the sound was loaded once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played[0]++;
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        Utility.setBooleanPreference(fixture.app, "playScoreSound", true);
        Options options = open("Saturday Enduro", 2);
        show(options, 5, "checkInStartFragment");

        Message message = new Message();
        message.setTagList(new Tag[]{new Tag(TAG_12, -40)});
        // StartTagStream is an inner class, so it is created from the options instance. Calling
        // messageReceived on a separate thread matches how a LAN listener delivers tags.
        Thread listener = new Thread(() -> options.new StartTagStream(options).messageReceived(message));
        listener.start();
        listener.join();
        AppFixture.waitFor(() -> true);

        assertEquals(1, scores("riderId=? AND checkType='in' AND raceId=201", TAG_12).size());
        assertEquals(1, played[0]);
    }

    @Test
    public void nfcTagChecksOutTheRiderItHolds() {
        Options options = open("Saturday Enduro", 1);
        View screen = show(options, 6, "checkOutFragment");

        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(
                NdefRecord.createMime("application/com.fenbetra.promoters", TAG_12.getBytes()))});
        options.onNewIntent(tag);
        AppFixture.waitFor(() -> true);

        List<ContentValues> out = scores("checkType='out' AND raceId=201");
        assertEquals(1, out.size());
        assertEquals("12", out.get(0).getAsString("riderId"));
        assertEquals("1", text(screen, R.id.txtScored));
    }

    @Test
    public void typedCheckOutCountsScoredSyncedAndLastRider() throws Exception {
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 6, "checkOutFragment");

        typeNumber(screen, "27");

        List<ContentValues> out = scores("checkType='out' AND raceId=201");
        assertEquals(1, out.size());
        assertEquals(2, (int) out.get(0).getAsInteger("checkNumber"));
        // race mode 5 combines checks: the check-out is also the next section's check-in
        assertEquals(1, scores("checkType='in' AND riderId='27' AND checkNumber=2").size());
        assertEquals("1", text(screen, R.id.txtScored));
        assertEquals("0", text(screen, R.id.txtSynced));
        assertEquals("27", text(screen, R.id.txtLastId));

        uploadScores(options);
        assertEquals("1", text(screen, R.id.txtSynced));
    }

    @Test
    public void typedCheckOutNumberKeepsItsRidersClass() throws Exception {
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 6, "checkOutFragment");
        syncRegistrants(options);

        typeNumber(screen, "27");

        assertEquals(1002, (int) scores("checkType='out' AND riderId='27'").get(0).getAsInteger("classId"));
    }

    @Test
    public void sectionRaceWithoutSectionsStillRefreshesAfterACheckOut() {
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 6, "checkOutFragment");
        options.sections.clear();

        typeNumber(screen, "27");

        assertEquals(1, scores("checkType='out' AND riderId='27'").size());
        assertEquals("1", text(screen, R.id.txtScored));
    }

    @Test
    public void changingTheCheckScoresAtTheNewCheck() {
        Options options = open("Saturday Enduro", 3);
        View screen = show(options, 6, "checkOutFragment");

        shadowOf(options).clickMenuItem(R.id.action_change_check);
        ListView checks = dialog(options, "checkOutCheckFragment").findViewById(R.id.lstSelectCheck);
        AppFixture.waitFor(() -> checks.getAdapter().getCount() > 0);
        for (int i = 0; i < checks.getAdapter().getCount(); i++)
            if (((SelectCheckBean) checks.getAdapter().getItem(i)).getCheckNum() == 3) checks.performItemClick(null, i, i);
        dialog(options, "changeCheckConfirmFragment").findViewById(R.id.btnSettings).performClick();
        AppFixture.waitFor(() -> true);

        assertEquals("Section #3", text(screen, R.id.checkInSelect));
        typeNumber(screen, "12");
        assertEquals(3, (int) scores("checkType='out' AND riderId='12'").get(0).getAsInteger("checkNumber"));
    }

    @Test
    public void checkOutInModeSixShowsTheRidersLocalStanding() throws Exception {
        Options options = open("Hare Scramble", 4);
        View screen = show(options, 7, "checkOutFragment");
        syncRegistrants(options);

        readTags(TAG_12);
        // The place is filled in after the read, so the test waits for "1" before it checks the
        // other fields.
        AppFixture.waitFor(() -> text(screen, R.id.txtPlace).equals("1"));

        assertEquals(1, scores("checkType='out' AND raceId=202 AND classId=1001 AND number='12'").size());
        assertEquals("Alex Hill", text(screen, R.id.txtName));
        assertEquals("12", text(screen, R.id.txtNumber));
        assertEquals("Lead", text(screen, R.id.txtBehindBy));
    }

    @Test
    public void aRiderInTwoScoringGroupsCountsEachPassOnce() throws Exception {
        Options options = open("Hare Scramble", 4);
        View screen = show(options, 7, "checkOutFragment");
        syncRegistrants(options);
        // another Vet 40+ rider, through the line earlier on one lap
        ContentValues rival = new ContentValues();
        rival.put("regId", 399);
        rival.put("eventId", 101);
        rival.put("userId", 505);
        rival.put("classId", 1002);
        rival.put("number", "31");
        fixture.app.getContentResolver().insert(RegistrantsProvider.Registrants.CONTENT_URI, rival);
        ScoresBean pass = new ScoresBean();
        pass.setRiderId("31");
        pass.setNumber("31");
        pass.setClassId(1002);
        pass.setRaceId(202);
        pass.setCheckNumber(1);
        pass.setCheckType("out");
        pass.setCheckTime("00:00:01.000");
        fixture.app.getContentResolver().insert(ScoringProvider.CONTENT_URI, pass.getContentValues());

        // Rider 27 then places 2. The score list holds 2 entries, one for 31 and one for 27, so
        // rider 27 is not listed once for each group.
        readTags(TAG_27); // rider 27 is in the groups "Overall" and "Vets"
        AppFixture.waitFor(() -> text(screen, R.id.txtNumber).equals("27"));
        assertEquals("2", text(screen, R.id.txtPlace));

        shadowOf(options).clickMenuItem(R.id.action_scannedTags);
        ListView list = dialog(options, "scannedTagsDialogFragment").findViewById(R.id.lstWaves);
        AppFixture.waitFor(() -> list.getAdapter().getCount() >= 2);
        // Asserts exactly 2 after waiting for at least 2, so a third row would fail the test.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void removingACheckInDeletesOnlyThatCheckIn() {
        Options options = open("Hare Scramble", 3);
        typeNumber(show(options, 7, "checkOutFragment"), "12");
        View screen = show(options, 5, "checkInStartFragment");
        typeNumber(screen, "12");

        ListView list = screen.findViewById(R.id.checkInList);
        // The row view is built straight from the adapter, so the remove button's click handler
        // runs without the ListView laying the row out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgRemove).performClick();

        assertEquals(0, scores("riderId='12' AND checkType='in'").size());
        assertEquals(1, scores("riderId='12' AND checkType='out'").size());
    }

    @Test
    public void classStartsAtTheRunningClockTime() {
        Options options = open("Hare Scramble", 3);
        View screen = show(options, 5, "checkInStartFragment");

        shadowOf(options).clickMenuItem(R.id.action_change_check);
        startClass(dialog(options, "waveDialogFragment").findViewById(R.id.lstWaves), "Open Pro");

        List<ContentValues> start = scores("checkNumber=-1 AND raceId=202");
        assertEquals(1, start.size());
        assertEquals("Open Pro", start.get(0).getAsString("riderId"));
        assertEquals(1001, (int) start.get(0).getAsInteger("classId"));
        assertTrue(start.get(0).getAsString("checkTime").matches(CLOCK));
        assertEquals(start.get(0).getAsString("checkTime"),
                rows(EventsProvider.Classes.CONTENT_URI, "classId=1001").get(0).getAsString("startTime"));
        CheckInBean row = (CheckInBean) ((ListView) screen.findViewById(R.id.checkInList)).getAdapter().getItem(0);
        // The check-in list shows the start as a "class" entry, not a rider entry.
        assertEquals("class", row.getStartType());
    }

    @Test
    public void scoreListDialogNamesRidersAndClassStarts() throws Exception {
        Options options = open("Hare Scramble", 4);
        show(options, 5, "checkInStartFragment");
        shadowOf(options).clickMenuItem(R.id.action_change_check);
        startClass(dialog(options, "waveDialogFragment").findViewById(R.id.lstWaves), "Open Pro");
        show(options, 7, "checkOutFragment");
        syncRegistrants(options);
        readTags(TAG_12);

        shadowOf(options).clickMenuItem(R.id.action_scannedTags);
        ListView list = dialog(options, "scannedTagsDialogFragment").findViewById(R.id.lstWaves);
        List<String> names = new ArrayList<>();
        AppFixture.waitFor(() -> list.getAdapter().getCount() >= 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ScoreCalculatorBean row = (ScoreCalculatorBean) list.getAdapter().getItem(i);
            names.add(row.number + " " + row.firstName + " " + row.lastName);
        }
        assertTrue(names.toString(), names.contains("12 Alex Hill"));
        // The expected text has two spaces between "Class" and "Start", so one of the name fields
        // supplies the extra space. The comparison is exact.
        assertTrue(names.toString(), names.contains("Open Pro Class  Start"));
    }

    @Test
    public void addedScoreTakesThePickedRiderAndTime() throws Exception {
        Options options = open("Saturday Enduro", 3);
        show(options, 6, "checkOutFragment");
        syncRegistrants(options);

        shadowOf(options).clickMenuItem(R.id.action_addScore);
        View dialog = dialog(options, "addScoreDialogFragment");
        Spinner riders = dialog.findViewById(R.id.racerListSpinner);
        // The spinner's adapter appears after the dialog does, so both the null check and the
        // count of 3 are needed before the selection.
        AppFixture.waitFor(() -> riders.getAdapter() != null && riders.getAdapter().getCount() == 3);
        for (int i = 0; i < riders.getAdapter().getCount(); i++)
            if (riders.getAdapter().getItem(i).toString().startsWith("27 ")) riders.setSelection(i);
        TimePicker picker = dialog.findViewById(R.id.timePickerScore);
        picker.setCurrentHour(9);
        picker.setCurrentMinute(5);
        dialog.findViewById(R.id.btnAddRiderNumber).performClick();

        List<ContentValues> out = scores("checkType='out' AND raceId=201");
        assertEquals(1, out.size());
        assertEquals("27", out.get(0).getAsString("number"));
        assertEquals(1002, (int) out.get(0).getAsInteger("classId"));
        // The picker sets only the hour and minute; the seconds and milliseconds in the expected
        // time come from the app, not from this test.
        assertEquals("09:05:02.102", out.get(0).getAsString("checkTime"));
    }

    @Test
    public void clearingScoresEmptiesTheRace() {
        Options options = open("Saturday Enduro", 3);
        typeNumber(show(options, 6, "checkOutFragment"), "12");
        assertFalse(scores("raceId=201").isEmpty());

        shadowOf(options).clickMenuItem(R.id.action_clearScore);
        View dialog = dialog(options, "clearScoreDialogFragment");
        dialog.findViewById(R.id.btnClearScores).performClick();
        // Clearing needs a second confirmation in an AlertDialog; without this click no rows are
        // deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(() -> true);

        assertTrue(scores("raceId=201").isEmpty());
        assertTrue(text(dialog, R.id.txtMessage).startsWith("2 scores deleted in: Saturday Enduro"));
    }

    @Test
    public void scannedTagsListsScoresAndRegistrationTagsAndSyncsNow() throws Exception {
        Options options = open("Saturday Enduro", 3);
        typeNumber(show(options, 6, "checkOutFragment"), "12");
        RegistrationSyncBean written = new RegistrationSyncBean();
        written.setTagId(TAG_12);
        written.setNumber("12");
        written.setRaceId(201);
        fixture.app.getContentResolver().insert(RegistrationSyncProvider.CONTENT_URI, written.getContentValues());

        View screen = show(options, 2, "scannedTagsFragment");
        ListView list = screen.findViewById(R.id.list_scanned);
        AppFixture.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("12", ((ScoresBean) list.getAdapter().getItem(0)).riderId);

        screen.findViewById(R.id.registrationSync).performClick();
        AppFixture.waitFor(() -> list.getAdapter().getCount() == 1);
        // a later change to the scores (the upload) leaves the registration list alone
        uploadScores(options);
        assertEquals(TAG_12, ((RegistrationSyncBean) list.getAdapter().getItem(0)).getTagId());

        // The request count is read before the click, so the check depends only on the manual-sync
        // button adding exactly one sync request for the scores authority.
        int requests = ShadowContentResolver.getStatus(options.mAccount, "com.fenbetra.provider.scores").syncRequests;
        screen.findViewById(R.id.manualSync).performClick();
        assertEquals(requests + 1, ShadowContentResolver.getStatus(options.mAccount, "com.fenbetra.provider.scores").syncRequests);
    }

    @Test
    public void uploadPostsScoresToTheServerAndTheListShowsThemPosted() throws Exception {
        Options options = open("Saturday Enduro", 3);
        typeNumber(show(options, 6, "checkOutFragment"), "27");
        View screen = show(options, 2, "scannedTagsFragment");

        uploadScores(options);

        List<JSONObject> posted = fixture.server.table("scores");
        assertEquals(2, posted.size());
        assertEquals("27", posted.get(0).optString("number"));
        assertTrue(scores("raceId=201 AND posted=0").isEmpty());
        ListView list = screen.findViewById(R.id.list_scanned);
        AppFixture.waitFor(() -> list.getAdapter().getCount() == 2 && ((ScoresBean) list.getAdapter().getItem(0)).posted == 1);
        // the race's scores cleared on request leave the list empty
        EventBus.getDefault().post(new SimpleMessageEvent("", 9));
        AppFixture.waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
