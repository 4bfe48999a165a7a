/*
 * Drives the race screen, Options, under Robolectric through the jobs reached from its navigation
 * drawer, menu, dialogs, event bus, broadcasts and timers, and checks what they leave in
 * preferences, content providers, the fixture server's tables and the next started activity or
 * service. Each test opens a race screen through open, which records it so tearDown can pause,
 * stop and destroy it before the shared Recorder leaves the default EventBus and the fixture
 * closes. Helpers turn a drawer position into a row tap, fetch dialog and fragment views by tag,
 * and poll started intents until one matches. Where queued main-thread work must run before an
 * assertion, they idle the main looper.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.connection.CheckAlienStatus;
import com.fenbetra.connection.DeviceStatus;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.RestClient;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.DeviceConnectionStatusEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.SimpleMessageEvent;
import com.fenbetra.stubs.LanReader;
import com.fenbetra.utility.Utility;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The jobs Options offers itself, each run from the race screen as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {
    /**
     * Built fresh in setUp and closed last in tearDown; tests read its application, its server's
     * tables and its screen-opening helpers.
     */
    private AppFixture fixture;
    /**
     * Registered on the process-wide default EventBus for the whole test, so it captures every
     * device-service event any screen posts in that time.
     */
    private final Recorder bus = new Recorder();
    /**
     * Every race screen opened through open or track, in opening order, so tearDown can end each
     * one; screens built any other way are not ended here.
     */
    private final List<Options> opened = new ArrayList<>();

    /**
     * Collects the integer message of each device-service event in arrival order, duplicates kept;
     * tests only ask whether a given code is present.
     */
    public static class Recorder {
        final List<Integer> toDevice = new ArrayList<>();

        @Subscribe
        public void on(MessageToDeviceServiceEvent e) {
            toDevice.add(e.message);
        }
    }

    /**
     * The recorder stays registered until tearDown; the default EventBus throws if the same
     * subscriber is registered twice, so a test that skipped teardown would break the next setUp.
     */
    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
        EventBus.getDefault().register(bus);
    }

    @After
    public void tearDown() {
        // Ends the race screens opened here, so that they and their fragments leave the process-wide bus.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Each stage is called in the platform's order so that whatever onPause and onStop undo
        // runs as well as onDestroy's work.
        for (Options options : opened) {
            instrumentation.callActivityOnPause(options);
            instrumentation.callActivityOnStop(options);
            instrumentation.callActivityOnDestroy(options);
        }
        EventBus.getDefault().unregister(bus);
        // Closed last, after every screen that might still reach its server or application has
        // been destroyed.
        fixture.close();
    }

    /**
     * Opens the named race of the "Spring Enduro" event through the fixture and records the screen
     * for teardown.
     */
    private Options open(String race) {
        return track(fixture.openOptions("Spring Enduro", race));
    }

    private Options track(Options options) {
        opened.add(options);
        return options;
    }

    /**
     * Runs every task already due on the paused main looper; without it, posted fragment
     * transactions, broadcasts and bus deliveries would not have happened before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the drawer row titled with this title position's title. */
    private static void pick(Options options, int titlePosition) {
        // The title comes from the app's own resource array, so the tap follows whatever text sits
        // at that position; a position past the array's end throws ArrayIndexOutOfBoundsException.
        String title = options.getResources().getStringArray(R.array.nav_drawer_items)[titlePosition];
        View drawer = options.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // After the tap the looper is idled so the drawer's fragment switch has run before the
        // caller looks for the new screen.
        AppFixture.tapRow((ListView) drawer.findViewById(R.id.lstDrawer), title);
        idle();
    }

    /** The next screen the activity starts (the permission prompts it starts are passed over). */
    private static Intent next(Activity activity, Predicate<Intent> wanted) {
        // A one-slot array because the lambda can only write through an effectively final holder.
        Intent[] found = new Intent[1];
        AppFixture.waitFor(() -> {
            // Each poll consumes one started intent; those failing the predicate are dropped for
            // good, so a later call never sees them.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && wanted.test(intent)) found[0] = intent;
            // Returns true once the slot holds a match; later polls never clear it.
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent nextScreen(Activity activity) {
        // Any intent with an explicit component counts as a screen; action-only intents such as a
        // settings page do not match.
        return next(activity, intent -> intent.getComponent() != null);
    }

    /**
     * Idles first so a dialog shown by a posted transaction exists; if the tag names no added
     * DialogFragment, the cast or getDialog throws.
     */
    private static View dialogButton(Options options, String tag, int id) {
        idle();
        return ((DialogFragment) options.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    private static View screen(Options options, String tag) {
        // Returns the tagged fragment's root view; a tag with no added fragment throws
        // NullPointerException.
        return options.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Calls get-server-time with the connection's key and hash plus the given token. Only a body
     * containing the exact text "isError":"false" counts as acceptance, so differently spaced JSON
     * would read as refused.
     */
    private boolean serverAccepts(String token) {
        LLConnection con = new LLConnection(fixture.app);
        Request request = new Request("get-server-time");
        request.addParam("postTime", con.getPublicKey());
        request.addParam("hash", con.getApiHash());
        request.addParam("token", token);
        return new RestClient(fixture.server.getUrl()).get(request).getResponse().contains("\"isError\":\"false\"");
    }

    /**
     * Drains the application's started-service queue in order until a service of the given class
     * appears. Intents before it are consumed and lost, and an empty queue raises an
     * AssertionError.
     */
    private Intent startedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(fixture.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    @Test
    public void signOutFromTheDrawerEndsTheSessionAndGoesToLogin() {
        // The token is read before signing out and checked against the server on both sides of it,
        // so the test proves the server dropped it, not only the stored preference.
        Options options = open("Saturday Enduro");
        String token = Utility.getStringPreference(options, "user_token", "");
        assertTrue(serverAccepts(token));
        pick(options, 8);
        assertEquals(Login.class.getName(), nextScreen(options).getComponent().getClassName());
        assertEquals("", Utility.getStringPreference(options, "user_token", ""));
        assertFalse(serverAccepts(token));
    }

    @Test
    public void signOutFromTheMenuEndsTheSession() {
        Options options = open("Saturday Enduro");
        String token = Utility.getStringPreference(options, "user_token", "");
        // clickMenuItem drives the options-menu handler directly, with no drawer involved.
        shadowOf(options).clickMenuItem(R.id.action_logout);
        assertEquals(Login.class.getName(), nextScreen(options).getComponent().getClassName());
        assertFalse(serverAccepts(token));
    }

    @Test
    public void changeDeviceStopsTheReaderAndTheChosenDeviceIsUsedNext() {
        Options options = open("Saturday Enduro");
        // Drawer position 22 shows the change-device dialog; confirming it must post message 9 to
        // the device service and finish this screen.
        pick(options, 22);
        dialogButton(options, "fragment_change_device", R.id.btnContinue).performClick();
        assertTrue(bus.toDevice.contains(9));
        assertTrue(options.isFinishing());
        ScoringDevice devices = AppFixture.open(ScoringDevice.class, nextScreen(options));
        // The device list is the content view's first child; clicking position 2 with id 2 must
        // reopen the race screen with scoringDevice 3.
        ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 2, 2); // "Manual"
        Options again = track(AppFixture.open(Options.class, nextScreen(devices)));
        assertEquals(3, (int) again.scoringDevice);
    }

    @Test
    public void setRaceIdResetsTheChecksAndGoesBackToLogin() {
        Options options = open("Saturday Enduro");
        // Set to values other than 1 and 2 so that the reset to 1 and 2 after confirming is
        // visible.
        options.checkInNum = 3;
        options.checkOutNum = 4;
        pick(options, 21);
        TextView current = (TextView) dialogButton(options, "fragment_edit_race", R.id.txtCurrentData);
        assertTrue(current.getText().toString().contains("Saturday Enduro"));
        dialogButton(options, "fragment_edit_race", R.id.btnContinue).performClick();
        assertEquals(Login.class.getName(), nextScreen(options).getComponent().getClassName());
        assertEquals(1, (int) options.checkInNum);
        assertEquals(2, (int) options.checkOutNum);
        // Read with default true, so false proves the preference was written false, not merely
        // absent.
        assertFalse(Utility.getBooleanPreference(options, "selectFlag", true));
    }

    @Test
    public void nfcOffOnTheNfcDeviceOffersTheNfcSettings() {
        // NFC hardware, the system feature, a disabled adapter and selectedDevice 1 are all in
        // place before the screen opens, so the enable_nfc dialog must be up once it has opened.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(fixture.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(fixture.app)).setEnabled(false);
        Utility.setIntPreference(fixture.app, "selectedDevice", 1);
        Options options = open("Saturday Enduro");
        dialogButton(options, "enable_nfc", R.id.btnSettings).performClick();
        // Passes only when an intent with the NFC settings action is started; any other intents
        // started first are consumed.
        next(options, intent -> Settings.ACTION_NFC_SETTINGS.equals(intent.getAction()));
    }

    @Test
    public void backOnTheFirstScreenAsksThenCloses() {
        Options options = open("Saturday Enduro");
        // The first back press only shows the close dialog; the screen must stay alive until that
        // dialog's continue button is pressed.
        options.onBackPressed();
        assertFalse(options.isFinishing());
        dialogButton(options, "fragment_close_app", R.id.btnContinue).performClick();
        assertTrue(options.isFinishing());
    }

    @Test
    public void theRaceScreenSurvivesRecreation() {
        open("Saturday Enduro");
        // A second Options is built and recreated by Robolectric outside open; after recreation a
        // fragment must be back in the container.
        Options options = track(Robolectric.buildActivity(Options.class).setup().recreate().get());
        assertTrue(options.getFragmentManager().findFragmentById(R.id.container) != null);
    }

    @Test
    public void messengerListsThePushedMessagesAndStopsReading() {
        Options options = open("Saturday Enduro");
        // The topic is the selected race's id as decimal text; a message pushed before the
        // messenger screen opens must still appear in its list.
        String topic = String.valueOf(Options.selectedRace.getRaceId());
        FirebaseMessaging.getInstance().push(options, topic, "Lap 3 is shortened");
        pick(options, 11);
        ListView list = (ListView) screen(options, "messengerFragment");
        FirebaseMessaging.getInstance().push(options, topic, "Red flag at check 2"); // while the screen is open
        idle();
        assertEquals(2, list.getCount()); // the list itself was told of the second
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Red flag at check 2", ((TextView) row.findViewById(R.id.txtMessage)).getText().toString());
        // The second row's time field must be three two-digit groups separated by colons, such as
        // 14:05:09.
        assertTrue(((TextView) row.findViewById(R.id.txtToken)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // Opening the messenger must have posted message 2 to the device service.
        assertTrue(bus.toDevice.contains(2));
    }

    @Test
    public void aLeaderboardRowPushedToTheRaceShowsOnTheLeaderboard() throws Exception {
        Options options = open("Saturday Enduro");
        // A leaderboard row as JSON; classPos is a number while the other fields are strings.
        String row = new JSONObject().put("col_4", "+0:12").put("className", "Open A").put("firstName", "Ann")
                .put("lastName", "Lee").put("number", "27").put("classPos", 2).put("col_5", "1:02:03").toString();
        String topic = String.valueOf(Options.selectedRace.getRaceId());
        assertTrue(FirebaseMessaging.getInstance().push(options, topic, row)); // leaderboard not showing
        idle();
        // String.valueOf turns a missing toast into "null", so no toast at all passes, as does any
        // toast without "problem".
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("problem"));
        pick(options, 4);
        FirebaseMessaging.getInstance().push(options, topic, row);
        idle();
        ListView list = (ListView) screen(options, "leaderboardFragment");
        assertEquals(1, list.getAdapter().getCount());
        // The expected line reads classPos. #number firstName lastName (className) col_5 col_4,
        // which for this row gives "2. #27 Ann Lee (Open A) 1:02:03 +0:12".
        assertEquals("2. #27 Ann Lee (Open A) 1:02:03 +0:12", list.getAdapter().getItem(0));
    }

    @Test
    public void deviceAndReaderStatusShowInTheBanner() {
        Options options = open("Saturday Enduro");
        TextView text = (TextView) options.findViewById(R.id.txtAlienConnection);
        View banner = options.findViewById(R.id.bottomMessageLayout);
        // With the ints 4 and 2, the banner must show the event's text on #006699.
        EventBus.getDefault().post(new DeviceConnectionStatusEvent("Handheld is ready.", 4, 2));
        idle();
        assertEquals("Handheld is ready.", text.getText().toString());
        assertEquals(Color.parseColor("#006699"), ((ColorDrawable) banner.getBackground()).getColor());
        // A local broadcast with receiverType 1 and alienStatus 0 must replace the text with the
        // not-connected message and turn the banner #660000.
        LocalBroadcastManager.getInstance(options).sendBroadcast(new Intent("com.fenbetra.alienstatus")
                .putExtra("receiverType", 1).putExtra("alienStatus", 0));
        idle();
        assertEquals("Scoring device not connected!", text.getText().toString());
        assertEquals(Color.parseColor("#660000"), ((ColorDrawable) banner.getBackground()).getColor());
    }

    @Test
    public void statusTimerReportsTheDeviceAndProbesTheReader() throws Exception {
        // Written before the screen opens; the same name must come back in the server's
        // deviceStatus table.
        Utility.setStringPreference(fixture.app, "deviceName", "Gate 1");
        Options options = open("Saturday Enduro");
        // Port 0 lets the reader take a free port, which getPort then hands to the screen's
        // fields; the reader closes after both services have run.
        try (LanReader reader = new LanReader(0, "alien", "password")) {
            options.checkAlienFlag = true;
            options.alienAddress = "127.0.0.1";
            options.alienPort = String.valueOf(reader.getPort());
            options.alienUsername = "alien";
            options.alienPassword = "password";
            // Advancing the looper by statusCheckTime minutes lets the status timer fire, which
            // must have started both services.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(options.statusCheckTime));
            // Each IntentService is built from the intent the app started and run synchronously on
            // this thread.
            Robolectric.buildIntentService(CheckAlienStatus.class, startedService(CheckAlienStatus.class))
                    .create().handleIntent();
            Robolectric.buildIntentService(DeviceStatus.class, startedService(DeviceStatus.class))
                    .create().handleIntent();
        }
        idle();
        assertEquals("Scoring device connected!",
                ((TextView) options.findViewById(R.id.txtAlienConnection)).getText().toString());
        JSONObject status = fixture.server.table("deviceStatus").get(0);
        assertEquals("Gate 1", status.getString("deviceName"));
        // 201 is the Saturday Enduro race's id, the same id the clear-scores test deletes rows
        // for.
        assertEquals("201", status.getString("raceId"));
    }

    @Test
    public void timeSyncEveryTenMinutesWarnsOfADriftingClock() throws Exception {
        Options options = open("Saturday Enduro");
        // The server's clock, a minute behind this device.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Every request is answered with the present time less 60000 ms, formatted yyyy-MM-dd
            // HH:mm:ss, inside the isError, errorMessage and data envelope.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 60000));
            byte[] body = ("{\"isError\":\"false\",\"errorMessage\":\"\",\"data\":{\"serverTime\":\"" + time + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // Points api_url at this server's free port; the /api/3/ path still reaches the
            // handler because its context is the root.
            Utility.setStringPreference(options, "api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/3/");
            // Ten minutes of looper time lets the sync timer fire; the toast must then report how
            // far the device runs ahead of the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            AppFixture.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("seconds ahead of the server"));
        } finally {
            // Stopped with no delay, also when the toast never appears.
            server.stop(0);
        }
    }

    @Test
    public void syncStatusKeepsReachingOptionsAfterAScreenLeaves() {
        Options options = open("Saturday Enduro");
        // Scanned tags, messenger, then scanned tags again, so the broadcast arrives after a
        // screen has been left and replaced.
        pick(options, 2);
        pick(options, 11);
        pick(options, 2);
        // A global broadcast with receiverType 3, syncStatus "message" and a msg must put that msg
        // into the reopened scanned-tags screen.
        options.sendBroadcast(new Intent("com.fenbetra.registrationsync").putExtra("receiverType", 3)
                .putExtra("syncStatus", "message").putExtra("msg", "3 tags uploaded"));
        idle();
        assertEquals("3 tags uploaded", ((TextView) screen(options, "scannedTagsFragment").findViewById(R.id.manualSync)).getText().toString());
    }

    @Test
    public void verifyStationShowsTheRegistrantSyncMessage() {
        Options options = open("Saturday Enduro");
        pick(options, 23);
        // receiverType 0 with syncStatus "message" must reach the verify station's sync status
        // text.
        options.sendBroadcast(new Intent("com.fenbetra.registrantsync").putExtra("receiverType", 0)
                .putExtra("syncStatus", "message").putExtra("msg", "Server busy"));
        idle();
        assertEquals("Server busy", ((TextView) screen(options, "verifyStationFragment").findViewById(R.id.txtSyncStatus)).getText().toString());
    }

    @Test
    public void clearScoresRequestDeletesOnlyThisRacesScores() {
        Options options = open("Saturday Enduro");
        // One identical score row is inserted for race 201 and one for race 202.
        for (int race : new int[]{201, 202}) {
            ContentValues row = new ContentValues();
            row.put("raceId", race);
            row.put("riderId", "27");
            row.put("checkNumber", 1);
            row.put("checkTime", "10:00:00.000");
            row.put("checkType", "in");
            options.getContentResolver().insert(ScoringProvider.CONTENT_URI, row);
        }
        // Code 9 with empty text is the clear request; afterwards only the row for 202 may remain.
        EventBus.getDefault().post(new SimpleMessageEvent("", 9));
        idle();
        try (Cursor left = options.getContentResolver().query(ScoringProvider.CONTENT_URI, new String[]{"raceId"}, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals(202, left.getInt(0));
        }
    }

    @Test
    public void startRaceInModeSixSendsTheStartTimeToTheServer() throws Exception {
        Options options = open("Hare Scramble");
        // Hare Scramble opens on the check-in start fragment; clicking its check-in control brings
        // up the start race dialog.
        checkInStart checkIn = (checkInStart) options.getFragmentManager().findFragmentByTag("checkInStartFragment");
        checkIn.getView().findViewById(R.id.checkInSelect).performClick();
        dialogButton(options, "fragment_start_race", R.id.btnSettings).performClick();
        // waitFor covers the asynchronous server call that ends in the success toast.
        AppFixture.waitFor(() -> "Race started!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject race = null;
        // Picks race 202 from the server's races table; if it were absent, race would stay null
        // and the next line would throw NullPointerException.
        for (JSONObject r : fixture.server.table("races")) if (r.getInt("id") == 202) race = r;
        assertTrue(race.getString("startTime").length() > 0);
    }
}
