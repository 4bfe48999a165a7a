/*
 * Runs the LAN reader jobs against a LanReader on the loopback address over real sockets, so waits
 * go through AppFixture.waitFor rather than virtual time. setUp creates the reader with port 0;
 * tests then address it through getPort(). The preferences point the app's own listener at
 * 127.0.0.1. Each test opens the race screen and connects by heartbeat discovery, the manual
 * dialog or saved settings. It then feeds tags and checks scoring rows, the verify screen, the
 * reader's settings or its tag memory. tearDown must close the screen, drain the AsyncTask serial
 * executor and stop both services before it closes the reader and the fixture.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.connection.CheckAlienStatus;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.TagBean;
import com.fenbetra.stubs.LanReader;
import com.fenbetra.utility.Utility;
import com.pribezo.enterpriseRFID.discovery.NetworkDiscoveryListenerService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The LAN reader jobs (scoring device 2, writer 2) from the screens, against the stand-in reader
 * on 127.0.0.1; the app streams tags to its listener on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LanReaderJobsTest {
    private AppFixture fixture;
    private LanReader lan;
    /**
     * Stays null until open(); every test calls open directly or through connectSavedReader, and
     * tearDown relies on that.
     */
    private Options options;

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
        // These credentials match the ones typed into the dialogs and stored as preferences below.
        lan = new LanReader(0, "alien", "password");
        Utility.setIntPreference(fixture.app, "selectedDevice", 2);
        Utility.setStringPreference(fixture.app, "writeDevice", "2");
        Utility.setBooleanPreference(fixture.app, "this_ip", true);
        Utility.setStringPreference(fixture.app, "this_ipaddress", "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        // Pauses and destroys the race screen so that it and its fragments leave the bus.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(options);
        instrumentation.callActivityOnStop(options);
        instrumentation.callActivityOnDestroy(options);
        // the reader tasks run one after another: wait for the last, then free the app's ports
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it. The wait is capped at 10 s and its result is ignored.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Either service may never have started in a given test, hence the null checks.
        if (options.tagService != null) options.tagService.stopService();
        if (options.service != null) options.service.stopService();
        lan.close();
        fixture.close();
    }

    private void open() {
        options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
    }

    private void drawer(int position) {
        String title = options.getResources().getStringArray(R.array.nav_drawer_items)[position];
        ((NavigationDrawerFragment) options.getFragmentManager().findFragmentById(R.id.navigation_drawer))
                .selectItem(position, new OptionsModel(title, 2, position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(String tag) {
        // Waits until the dialog fragment is attached and returns it cast to DialogFragment.
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) options.getFragmentManager().findFragmentByTag(tag);
    }

    private void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    /** A tap on the first row whose "address:port" text holds this. */
    private static void tapRow(ListView list, String address) {
        // Builds each row's view through the adapter and reads its rssi text, then clicks the
        // first row containing the address. An empty address matches the first row.
        AppFixture.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row.findViewById(R.id.rssi)).getText().toString().contains(address)) {
                    list.performItemClick(row, i, i);
                    return true;
                }
            }
            return false;
        });
    }

    private String banner() {
        return ((TextView) options.findViewById(R.id.txtAlienConnection)).getText().toString();
    }

    /** Waits until the reader streams to the app's listener and Options shows it connected. */
    private void waitStreaming(LanReader reader) {
        // Both the reader side (AutoMode ON) and the screen side (banner text) must show the
        // connection before the stream address is checked.
        AppFixture.waitFor(() -> "ON".equals(reader.setting("AutoMode")) && "Scoring device connected!".equals(banner()));
        assertEquals("127.0.0.1:4000", reader.setting("TagStreamAddress"));
    }

    /** Drawer 9, the last-used reader row (saved settings), verified, streaming. */
    private void connectSavedReader() {
        // The saved reader settings are stored before the race screen opens, so the last-used row
        // offers this reader.
        Utility.setStringPreference(fixture.app, "alienName", "LanReader");
        Utility.setStringPreference(fixture.app, "alienAddress", "127.0.0.1");
        Utility.setStringPreference(fixture.app, "alienPort", "" + lan.getPort());
        Utility.setStringPreference(fixture.app, "alienUsername", "alien");
        Utility.setStringPreference(fixture.app, "alienPassword", "password");
        open();
        drawer(9);
        options.findViewById(R.id.lastAlien).performClick();
        waitStreaming(lan);
    }

    /** A permanent tag as the app writes it: hex(number), year, "1FF", the hash cut to 20, key. */
    private static String tag(String number) {
        // Each character becomes two hex digits; for example, "12" becomes "3132". The last two
        // digits of the current year and "1FF" follow, making a 9-character prefix. Eleven
        // uppercased hash characters fill it to 20, and "ABCD" is appended for 24 in all.
        StringBuilder hex = new StringBuilder();
        for (char c : number.toCharArray()) hex.append(String.format("%02X", (int) c));
        String epc = hex + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2) + "1FF"
                + Utility.generateMD5(Utility.TAG_SALT + "ABCD").toUpperCase();
        return epc.substring(0, 20) + "ABCD";
    }

    private boolean scored(String riderId, String checkType) {
        // The tests pass the EPC as riderId, so this matches a scoring row for that exact tag and
        // check type.
        try (Cursor c = fixture.app.getContentResolver().query(ScoringProvider.CONTENT_URI, null,
                "riderId=? AND checkType=?", new String[]{riderId, checkType}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    @Test
    public void findReaderByHeartbeatAndConnectWithPassword() throws Exception {
        open();
        drawer(9);
        ListView list = options.findViewById(R.id.alienList);
        tapRow(list, ""); // the "waiting for heartbeat" row opens nothing
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(options.getFragmentManager().findFragmentByTag("fragment_alien_password"));

        // The discovery service must be running before the heartbeat is sent.
        AppFixture.waitFor(() -> options.service != null && options.service.isRunning());
        lan.sendHeartbeat(NetworkDiscoveryListenerService.HEARTBEAT_PORT);
        tapRow(list, "127.0.0.1:" + lan.getPort());
        DialogFragment password = dialog("fragment_alien_password");
        password.getDialog().findViewById(R.id.btnOut).performClick();
        waitStreaming(lan);
        // A successful connection stores the reader's port as a preference.
        assertEquals("" + lan.getPort(), Utility.getStringPreference(options, "alienPort", ""));
    }

    @Test
    public void connectByManualConnection() {
        open();
        drawer(9);
        options.findViewById(R.id.btnManual).performClick();
        DialogFragment manual = dialog("fragment_alien_manual");
        type(manual, R.id.username, "alien");
        type(manual, R.id.password, "password");
        type(manual, R.id.address, "127.0.0.1");
        type(manual, R.id.port, "" + lan.getPort());
        manual.getDialog().findViewById(R.id.btnValidate).performClick();
        waitStreaming(lan);
    }

    @Test
    public void aPortThatIsNotANumberIsReportedAndNothingConnects() {
        open();
        drawer(9);
        options.findViewById(R.id.btnManual).performClick();
        DialogFragment manual = dialog("fragment_alien_manual");
        type(manual, R.id.address, "127.0.0.1");
        // The port text is not a number. The toast must name it, the status must stay false and
        // the reader must never switch AutoMode on.
        type(manual, R.id.port, "23x");
        manual.getDialog().findViewById(R.id.btnValidate).performClick();
        AppFixture.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("23x"));
        assertFalse(options.alienStatus);
        assertEquals("OFF", lan.setting("AutoMode"));
    }

    @Test
    public void streamedTagsScoreCheckOuts() {
        connectSavedReader();
        drawer(6); // Finish
        String epc = tag("12");
        lan.addTag(epc, -45);
        AppFixture.waitFor(() -> scored(epc, "out"));
    }

    @Test
    public void aReaderNamedWithAnAccentKeepsStreaming() {
        // The reader's name, with a non-ASCII character, is set before connecting, and streaming
        // must still score tags.
        lan.execute("Set ReaderName = Entrée Nord");
        connectSavedReader();
        drawer(6); // Finish
        String epc = tag("12");
        lan.addTag(epc, -45);
        AppFixture.waitFor(() -> scored(epc, "out"));
    }

    @Test
    public void streamedTagsScoreAfterMovingFromVerifyToCheckOut() {
        connectSavedReader();
        drawer(13);
        drawer(6);
        String epc = tag("12");
        lan.addTag(epc, -45);
        AppFixture.waitFor(() -> scored(epc, "out"));
        // Leaving for a screen that reads no tags must clear startReading.
        drawer(11); // a screen that reads no tags
        assertFalse(options.startReading);
    }

    @Test
    public void streamedTagsScoreCheckIns() {
        connectSavedReader();
        drawer(5); // Start
        String epc = tag("27");
        lan.addTag(epc, -45);
        AppFixture.waitFor(() -> scored(epc, "in"));
    }

    @Test
    public void streamedTagsFeedTheVerifyScreen() {
        connectSavedReader();
        drawer(13);
        String epc = tag("45");
        lan.addTag(epc, -45);
        TextView shown = options.findViewById(R.id.txtTagId);
        AppFixture.waitFor(() -> TagBean.displayFormatTag(epc).equals(shown.getText().toString()));
    }

    @Test
    public void writeANumberToATagProgramsLocksAndReadsItBack() {
        connectSavedReader();
        drawer(3);
        // The write screen must switch the stream format to Custom before a tag is fed.
        AppFixture.waitFor(() -> "Custom".equals(lan.setting("TagStreamFormat")));
        lan.addTag(tag("12"), -45);
        ListView list = options.findViewById(R.id.listTags);
        AppFixture.waitFor(() -> list.getAdapter().getCount() > 0);
        ((EditText) options.findViewById(R.id.txtAddRiderNumber)).setText("45");
        list.performItemClick(null, 0, 0);
        AppFixture.waitFor(() -> ShadowToast.showedToast("Tag is written and verified."));
        // The reader's first tag id must now decode to number 45. A later read of the password
        // bank must fail because the write locked it.
        String written = lan.tagIds().get(0);
        assertEquals("45", Utility.validateTag(written, 2, 101, 0).getParticipantId());
        assertTrue(lan.execute("G2Read = 0 2 2").startsWith("Error")); // passwords now locked
    }

    @Test
    public void statusCheckShowsTheReaderDownThenUpAndRestartsTheStream() throws Exception {
        connectSavedReader();
        int port = lan.getPort();
        // The port is kept so a new reader can reopen on it and the saved settings still match.
        lan.close();
        runStatusCheck();
        AppFixture.waitFor(() -> "Scoring device not connected!".equals(banner()));

        lan = new LanReader(port, "alien", "password");
        runStatusCheck();
        waitStreaming(lan);
    }

    /** The status timer fires and Android runs the CheckAlienStatus service it starts. */
    private void runStatusCheck() {
        // Advances virtual time by statusCheckTime minutes so the status timer fires. It then
        // drains every recorded service start and runs only the CheckAlienStatus ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(options.statusCheckTime));
        Intent started;
        while ((started = shadowOf(fixture.app).getNextStartedService()) != null) {
            if (CheckAlienStatus.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildService(CheckAlienStatus.class, started).create().startCommand(0, 1);
        }
    }
}
