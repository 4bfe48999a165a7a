/*
 * Runs the BLE reader jobs through Robolectric on virtual time only. setUp enables the shadow
 * Bluetooth adapter, grants the location, scan and connect permissions, and opens the race screen
 * once. Each test registers a bridge or handheld peripheral with BleManager under a fixed MAC and
 * connects it the way a user would. It then moves through drawer positions and waits on the
 * banner, the connect dialog, toasts, or scoring rows in the content provider. tearDown undoes all
 * of this in reverse so that nothing registered on EventBus, in BleManager or as a service leaks
 * into the next test.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.devices.btalien.alienService;
import com.fenbetra.devices.bthandheld.handheldService;
import com.fenbetra.dialogs.ConnectDevice;
import com.fenbetra.objects.BTBean;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.stubs.BleBridgeReader;
import com.fenbetra.stubs.BleHandheldReader;
import com.fenbetra.utility.Utility;
import com.idevicesinc.sweetblue.BleManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The BLE reader jobs (scoring device 4) from the screens, with the stand-in peripherals behind
 * the SweetBlue stand-in: scan results are handed to findBT as Android's scanner hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * The two MACs differ so each peripheral can be registered and removed on its own.
     */
    private static final String BRIDGE_MAC = "C0:FF:EE:00:00:03";
    private static final String HANDHELD_MAC = "C0:FF:EE:00:00:02";
    /** A blank stock tag: a one-time code ending "DD", no number yet. */
    private static final String BLANK = "1EE" + Utility.generateMD5(Utility.TAG_SALT + "1234DD").toUpperCase().substring(0, 14) + "E1234DD";

    private AppFixture fixture;
    private Options options;
    /**
     * The type is a wildcard because the bridge and the handheld run different service classes. It
     * stays null until connect runs, which tearDown checks.
     */
    private ServiceController<? extends Service> service;

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
        Utility.setIntPreference(fixture.app, "selectedDevice", 4);
        // Bluetooth is turned on and the permissions granted before openOptions, so the screens
        // start with them in place.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(fixture.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
    }

    @After
    public void tearDown() {
        // The field is null in tests that never connect, such as the permission test.
        if (service != null)
            service.destroy();
        BleManager.removePeripheral(BRIDGE_MAC);
        BleManager.removePeripheral(HANDHELD_MAC);
        // Pauses and destroys the race screen so that it and its fragments leave the process-wide bus.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The screen's lifecycle is driven in order, pause then stop then destroy, as Android
        // would drive it.
        instrumentation.callActivityOnPause(options);
        instrumentation.callActivityOnStop(options);
        instrumentation.callActivityOnDestroy(options);
        // Sticky events outlive unregistering, so they are cleared separately.
        EventBus.getDefault().removeAllStickyEvents();
        fixture.close();
    }

    /** Runs the main looper on virtual time until the condition holds (the services use timers). */
    private static void runUntil(BooleanSupplier condition) {
        // Checks the condition before each step and advances up to 600 steps of 100 ms, which is
        // 60 s of virtual time. The final assert reports a timeout if the condition still fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void drawer(int position) {
        // Selects the item as a tap would. The idle call then runs the posted fragment transaction
        // so the new screen is in place on return.
        String title = options.getResources().getStringArray(R.array.nav_drawer_items)[position];
        ((NavigationDrawerFragment) options.getFragmentManager().findFragmentById(R.id.navigation_drawer))
                .selectItem(position, new OptionsModel(title, 4, position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer 19: the scanner sees the reader, the user taps it, and Android starts the service. */
    private void connect(String name, String mac, Class<? extends Service> type) {
        drawer(19);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device's name is set before the scan result is delivered, so the result carries that
        // name.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Every registered LE scan callback receives the result, with an RSSI of -52 and an empty
        // scan record.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(device, -52, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = options.findViewById(R.id.alienList);
        // Rows are matched by object identity with the scanned device, and each matching row is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BTBean) list.getAdapter().getItem(i)).device == device)
                list.performItemClick(null, i, i);
        // Robolectric records a started service without running it. The test therefore checks the
        // service class the app asked for and then creates and starts that service itself with the
        // same intent.
        Intent started = shadowOf(fixture.app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** A permanent FenbeTra tag for a rider number, in the layout the tag writers build. */
    private static String tag(String number) {
        // The prefix is at least 20 characters because the MD5 hex alone is 32. Cutting it to 20
        // and appending the 4-character key gives a 24-character EPC.
        String key = "A1B2";
        return (Utility.toHex(number) + "25" + "1FF" + Utility.generateMD5(Utility.TAG_SALT + key).toUpperCase()).substring(0, 20) + key;
    }

    /** Score rows of a check type ("in" or "out"). */
    private int scores(String checkType) {
        // Counts every scoring row of that check type; try-with-resources closes the cursor.
        try (Cursor c = fixture.app.getContentResolver().query(ScoringProvider.CONTENT_URI, null, "checkType=?", new String[]{checkType}, null)) {
            return c.getCount();
        }
    }

    private TextView banner() {
        return options.findViewById(R.id.txtAlienConnection);
    }

    private ConnectDevice dialog() {
        return (ConnectDevice) options.getFragmentManager().findFragmentByTag("fragment_connect_device");
    }

    private String dialogMessage() {
        ConnectDevice dialog = dialog();
        // An absent, not yet created, or dismissed dialog all read as "". Callers can therefore
        // use startsWith without null checks, and an empty message means the dialog is gone.
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing())
            return "";
        return ((TextView) dialog.getDialog().findViewById(R.id.txtMessage)).getText().toString();
    }

    /** Connects the bridge holding the stored tags; waits for the ready or the stored-tags dialog. */
    private BleBridgeReader bridge(String... stored) {
        // Stored tags are queued at RSSI -60 before the peripheral is registered. The wait below
        // expects the stored-tags message when there are any, and the ready message otherwise.
        BleBridgeReader reader = new BleBridgeReader("15.03.07");
        for (String epc : stored)
            reader.storeTag(epc, -60);
        BleManager.addPeripheral(BRIDGE_MAC, reader);
        connect("FenbeTra_Alien_07", BRIDGE_MAC, alienService.class);
        runUntil(() -> dialogMessage().startsWith(stored.length == 0 ? "Your device is ready" : "There are "));
        return reader;
    }

    private BleHandheldReader handheld() {
        BleHandheldReader reader = new BleHandheldReader(1, 4);
        BleManager.addPeripheral(HANDHELD_MAC, reader);
        connect("FenbeTra_Handheld_02", HANDHELD_MAC, handheldService.class);
        runUntil(() -> dialogMessage().startsWith("Your device is ready"));
        return reader;
    }

    @Test
    public void findAndConnectTheBridgeShowsReady() {
        bridge();
        assertEquals(3, options.selectedBT.btdevice);
        // Pressing the first button must close the dialog, which the empty message then confirms.
        dialog().getDialog().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", dialogMessage());
    }

    @Test
    public void findBTAsksForTheBluetoothPermissionsAndHearsTheAnswer() {
        // Denying BLUETOOTH_CONNECT makes the find screen request permissions. The request is
        // recorded as an activity started for result, and the test reads the requested names from
        // that intent.
        shadowOf(fixture.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        drawer(19);
        String[] asked = shadowOf(options).getNextStartedActivityForResult().intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_SCAN));
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, -1, -1});
        Object findBT = options.getFragmentManager().findFragmentById(R.id.container);
        // The result key joins the permission-request prefix with the fragment's mWho, so the
        // answer is routed to the find fragment and not to the activity.
        shadowOf(options).internalCallDispatchActivityResult("@android:requestPermissions:" + ReflectionHelpers.getField(findBT, "mWho"), 1, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("without the location preference"));
    }

    @Test
    public void findAndConnectTheHandheldShowsReady() {
        handheld();
        assertEquals(2, options.selectedBT.btdevice);
    }

    @Test
    public void storedTagsAreScoredAllFromTheScoringScreen() {
        bridge(tag("27"));
        // With one stored tag, the dialog reports a count of 1 before anything is scored.
        assertTrue(dialogMessage().contains("1 un-read tags stored"));
        dialog().getDialog().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", dialogMessage());
        drawer(6);
        // clickMenuItem returns true when the menu handles the item. Scoring the stored tags from
        // the menu must add exactly one check-out row.
        assertTrue(shadowOf(options).clickMenuItem(R.id.unsaved_scores));
        assertEquals(1, scores("out"));
    }

    @Test
    public void storedTagsClearedLeaveTheReaderReady() {
        bridge(tag("27"));
        assertTrue(dialogMessage().contains("1 un-read tags stored"));
        // The second button clears the stored tags, after which the dialog must fall back to the
        // ready message.
        dialog().getDialog().findViewById(R.id.btn2).performClick();
        runUntil(() -> dialogMessage().startsWith("Your device is ready"));
        drawer(6);
        runUntil(() -> "Alien is reading tags.".equals(banner().getText().toString()));
        // Two more virtual seconds of polling give a leftover stored tag the chance to be scored;
        // the count must stay at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, scores("out"));
    }

    @Test
    public void checkOutScoresTheBridgesReads() {
        // The tag is added after the connection is ready, and the check-out screen must score it
        // once.
        bridge().addTag(tag("27"), -55);
        drawer(6);
        runUntil(() -> scores("out") == 1);
    }

    @Test
    public void checkOutGoesOnReadingAfterTheBridgeMissesItsReplies() {
        BleBridgeReader reader = bridge();
        drawer(6);
        runUntil(() -> "Alien is reading tags.".equals(banner().getText().toString()));
        // A one-element array lets the lambda count the writes it receives.
        int[] missed = {0};
        // eight polls go unanswered, so the 4 s timeout resends; the resend is answered
        BleManager.addPeripheral(BRIDGE_MAC, (characteristic, data, link) -> {
            if (++missed[0] > 8)
                reader.onWrite(characteristic, data, link);
        });
        // A count above 9 means at least one write was forwarded, so a resend has reached the
        // reader before the tag is added.
        runUntil(() -> missed[0] > 9);
        reader.addTag(tag("27"), -55);
        runUntil(() -> scores("out") == 1);
    }

    @Test
    public void checkInScoresTheHandheldsReads() {
        // The handheld's read on the Start screen (drawer 5) must produce one check-in row.
        handheld().addTag(tag("45"), -50);
        drawer(5);
        runUntil(() -> scores("in") == 1);
    }

    @Test
    public void verifyShowsTheTagRead() {
        bridge().addTag(tag("12"), -55);
        drawer(13);
        TextView tagId = options.findViewById(R.id.txtTagId);
        // The screen shows the tag in display format, so the expected text is built with the same
        // formatter.
        runUntil(() -> TagBean.displayFormatTag(tag("12")).equals(tagId.getText().toString()));
    }

    @Test
    public void verifyStationShowsTheTagRead() {
        handheld().addTag(tag("12"), -50);
        drawer(23);
        TextView tagId = options.findViewById(R.id.txtTagId);
        runUntil(() -> TagBean.displayFormatTag(tag("12")).equals(tagId.getText().toString()));
    }

    /** Drawer 20: the reader's tag shows in the list; tapping it with "12" entered writes it. */
    private ListView writeTwelve(boolean pressRead) {
        // The handheld test presses Read first. The bridge test passes false and relies on the
        // list filling without it.
        drawer(20);
        if (pressRead)
            options.findViewById(R.id.btnRead).performClick();
        ListView list = options.findViewById(R.id.listTags);
        // The rider number is typed only after the list holds exactly one row, then that row is
        // tapped.
        runUntil(() -> list.getAdapter().getCount() == 1);
        ((TextView) options.findViewById(R.id.txtAddRiderNumber)).setText("12");
        list.performItemClick(null, 0, 0);
        runUntil(() -> "Tag written!".equals(ShadowToast.getTextOfLatestToast()));
        return list;
    }

    @Test
    public void writeTagsBTWritesTheNumberWithTheBridge() {
        BleBridgeReader reader = bridge();
        reader.addTag(BLANK, -40);
        ListView list = writeTwelve(false);
        // After the write, the single row must report rider 12. A registration row for number 12
        // must also exist.
        runUntil(() -> list.getAdapter().getCount() == 1 && "12".equals(((TagReadBean) list.getAdapter().getItem(0)).getRiderNumber()));
        try (Cursor c = fixture.app.getContentResolver().query(RegistrationSyncProvider.CONTENT_URI, null, "number=?", new String[]{"12"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void writeTagsBTWritesTheNumberWithTheHandheld() {
        handheld().addTag(BLANK, -40);
        writeTwelve(true);
    }

    @Test
    public void bannerShowsTheReaderStatus() {
        handheld();
        assertEquals("Handheld is ready.", banner().getText().toString());
        // Removing the peripheral drops the link; the banner must then read the failure text on a
        // dark red background.
        BleManager.removePeripheral(HANDHELD_MAC);
        runUntil(() -> "Could not connect.".equals(banner().getText().toString()));
        assertEquals(Color.parseColor("#660000"), ((ColorDrawable) options.findViewById(R.id.bottomMessageLayout).getBackground()).getColor());
    }

    @Test
    public void changeOfDeviceStopsTheService() {
        bridge();
        // Drawer 22 opens the change-device dialog. Continuing must make the running service stop
        // itself.
        drawer(22);
        DialogFragment change = (DialogFragment) options.getFragmentManager().findFragmentByTag("fragment_change_device");
        change.getDialog().findViewById(R.id.btnContinue).performClick();
        runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
