/*
 * Exercises the tag screens inside Options against AppFixture's server. BLE batches are posted on
 * the default EventBus as a reader service would post them, and NFC tags arrive as new intents on
 * the activity. Results are read back from view text, the local providers or the fixture server's
 * JSON tables. setUp registers the test on the bus so each MessageToDeviceServiceEvent the app
 * sends lands in toReader, and tearDown unregisters, shuts Options down and closes the fixture.
 * Every test calls open with a device number; most then open a drawer screen with screen before
 * feeding tags.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenbetra.connection.RegistrantsSyncAdapter;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.stubs.NfcTag;
import com.fenbetra.utility.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The tag jobs from their screens: verify tags (13), verify station (23), NFC write (3), and NFC
 * tags handed to Options as the system delivers them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    /**
     * Complete 24-character EPCs passed unchanged to readByBle and nfcTag; the owners noted beside
     * them are what the fixture's data is expected to hold.
     */
    private static final String TAG_12 = "3132251FFEA564A0C846A1C3"; // registration 12, rider 501
    private static final String TAG_27 = "3237251FF7266F889C0EB2D4"; // registration 27, rider 502
    private static final String TAG_504 = "3838251FFBA9B4C85ACFD4F6"; // rider 504, not registered

    private AppFixture fixture;
    private Options options;
    /**
     * Filled by onMessageToReader with every message the app posts towards the reader. Tests clear
     * it before an action to see only what that action sent.
     */
    private final List<Integer> toReader = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
        // The default EventBus is process-wide, so this registration must be undone in tearDown or
        // a later test's bus events would still reach this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // options stays null if a test failed before open, and then there is no activity to shut
        // down.
        if (options != null) {
            // Drives Options through pause, stop and destroy before the fixture closes, so the
            // activity's own shutdown callbacks run in this test and not later.
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(options);
            instrumentation.callActivityOnStop(options);
            instrumentation.callActivityOnDestroy(options);
        }
        fixture.close();
    }

    @Subscribe
    public void onMessageToReader(MessageToDeviceServiceEvent event) {
        toReader.add(event.message);
    }

    private void open(int device) {
        // selectedDevice is stored before openOptions, so Options starts with the device already
        // chosen.
        Utility.setIntPreference(fixture.app, "selectedDevice", device);
        // For device 1 the NFC feature and adapter must both be on, or Options would find no
        // usable NFC radio.
        if (device == 1) { // a phone with NFC switched on
            shadowOf(fixture.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(fixture.app)).setEnabled(true);
        }
        options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
    }

    /** Opens a drawer item as a tap does and waits for its screen. */
    private void screen(int position, String tag) {
        // The drawer titles are looked up so the OptionsModel matches the one a real tap would
        // build for that position, with the activity's own scoringDevice.
        String[] titles = options.getResources().getStringArray(R.array.nav_drawer_items);
        NavigationDrawerFragment nav = (NavigationDrawerFragment) options.getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        nav.selectItem(position, new OptionsModel(titles[position], options.scoringDevice, position));
        // The screen appears asynchronously, so the helper waits for its fragment tag before the
        // test touches its views.
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag(tag) != null);
    }

    private String text(int id) {
        return ((TextView) options.findViewById(id)).getText().toString();
    }

    private void waitForText(int id, String value) {
        AppFixture.waitFor(() -> text(id).equals(value));
    }

    /** A valid tag as the writers lay it out: hex(number), year, "1FF", hash, key. */
    private static String newTag(String number, String key) {
        // Only the first 20 characters are kept and the 4-character key is appended, so with a key
        // such as "1234" the tag is 24 characters, the same length as the TAG_ constants. An empty
        // number gives a tag that carries no rider number.
        String data = Utility.toHex(number) + "25" + "1FF" + Utility.generateMD5(Utility.TAG_SALT + key).toUpperCase();
        return data.substring(0, 20) + key;
    }

    /** A batch from a BLE reader, each tag filled in as the reader services fill it. */
    private static void readByBle(String epc) {
        // Event 101 is the event openOptions selects in these tests.
        TagValuesBean values = Utility.validateTag(epc, 4, 101, 0);
        TagReadBean read = new TagReadBean();
        read.setEpc(epc);
        read.setIsFenbeTra(values.isFenbeTraTag);
        // The rider number follows the reader services' rule. It is the participant id for a valid
        // tag that has one, "New Tag" for a valid tag with an empty id, and "Invalid Tag" for
        // anything validateTag rejects.
        read.setRiderNumber(values.isFenbeTraTag ? (values.getParticipantId().isEmpty() ? "New Tag" : values.getParticipantId()) : "Invalid Tag");
        ArrayList<TagReadBean> batch = new ArrayList<>();
        batch.add(read);
        // Posting on the default bus is how the fragments receive reads, so no reader hardware or
        // service is needed.
        EventBus.getDefault().post(new DeviceResponseEvent(1, "", batch));
    }

    /** An NFC tag holding data as the app writes it (MIME record first). */
    private static NfcTag nfcTag(String data) {
        // The MIME record comes first because payload, like the app, reads record 0. The
        // application record follows it.
        NdefRecord mime = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/com.fenbetra.promoters".getBytes(),
                new byte[0], data.getBytes());
        return new NfcTag(new byte[]{4, 1, 2, 3}, new NdefMessage(new NdefRecord[]{mime,
                NdefRecord.createApplicationRecord("com.fenbetra.promoters")}));
    }

    /** The tag held to the phone: the system delivers its intent to the foreground activity. */
    private void touch(NfcTag tag) {
        // Delivering the tag's intent through onNewIntent is how a tag reaches a foreground
        // activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(options, tag.intent());
    }

    private static String payload(NfcTag tag) {
        // Tests call this after touch, so it returns what the app left in the first record.
        return new String(tag.getMessage().getRecords()[0].getPayload());
    }

    /** The registrant sync, run as the framework runs the adapter. */
    private void syncRegistrants() throws Exception {
        // The extras carry event 101 and the device id and token stored by the login, so the
        // adapter syncs the same event as the screens.
        Bundle extras = new Bundle();
        extras.putInt("eventId", 101);
        extras.putString("deviceId", Utility.getStringPreference(fixture.app, "deviceId", ""));
        extras.putString("userToken", Utility.getStringPreference(fixture.app, "user_token", ""));
        // Calling onPerformSync directly runs the sync on the test thread and finishes before the
        // next line. The provider client is released by try-with-resources.
        try (ContentProviderClient client = fixture.app.getContentResolver()
                .acquireContentProviderClient(RegistrantsProvider.PROVIDER_NAME)) {
            new RegistrantsSyncAdapter(fixture.app, true, false)
                    .onPerformSync(options.mAccount, extras, RegistrantsProvider.PROVIDER_NAME, client, new SyncResult());
        }
    }

    private JSONObject serverRow(String table, String key, int value) {
        // Returns the first matching row or null. optInt yields 0 for a missing key, so asking for
        // value 0 would also match rows that lack the key.
        for (JSONObject row : fixture.server.table(table)) if (row.optInt(key) == value) return row;
        return null;
    }

    private static void later(long millis) {
        // Runs every main-looper task due within the next millis of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void verifyFindsTheOwnerInTheLocalTables() throws Exception {
        // Registrants are synced first and the server is then closed, so the owner can only come
        // from the local tables filled by that sync.
        open(4);
        syncRegistrants();
        fixture.server.close(); // offline: only the local tables can answer
        screen(13, "verifyTagsFragment");
        readByBle(TAG_12);
        waitForText(R.id.txtName11, "Alex Hill");
        assertEquals("Open Pro", text(R.id.txtClass11));
        assertEquals("12", text(R.id.txtNumber11));
    }

    @Test
    public void verifyAsksTheServerForRegistrantThenRider() {
        open(4);
        screen(13, "verifyTagsFragment");
        readByBle(TAG_27);
        waitForText(R.id.txtName11, "Sam Brooks");
        assertEquals("27", text(R.id.txtNumber11));
        later(3000);
        readByBle(TAG_504); // a rider with no registration for this event
        waitForText(R.id.txtName11, "Chris Lane");
        assertEquals("", text(R.id.txtClass11));
        assertEquals("Trail Riders Assoc. #: TR-1044 Exp: 2025-12-31", text(R.id.txtMember));
        // For a known rider without a registration, New opens the registrant screen rather than
        // the registration screen.
        options.findViewById(R.id.btnNew).performClick();
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("registrantFragment") != null);
    }

    @Test
    public void aTagNobodyOwnsOffersANewRegistrant() {
        open(4);
        screen(13, "verifyTagsFragment");
        readByBle(newTag("33", "1234"));
        // For a tag nobody owns, the name stays empty and only the enabled New button signals that
        // a new registration can be made.
        AppFixture.waitFor(() -> options.findViewById(R.id.btnNew).isEnabled());
        assertEquals("", text(R.id.txtName11));
        options.findViewById(R.id.btnNew).performClick();
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("registrationFragment") != null);
    }

    @Test
    public void aLaterTagNobodyOwnsOpensAnEmptyNewRegistrant() {
        open(4);
        screen(13, "verifyTagsFragment");
        readByBle(TAG_504); // a rider the server knows, with no registration here
        waitForText(R.id.txtName11, "Chris Lane");
        later(3000);
        readByBle(newTag("33", "1234"));
        AppFixture.waitFor(() -> options.findViewById(R.id.btnNew).isEnabled());
        options.findViewById(R.id.btnNew).performClick();
        // The wait also requires the fragment to be resumed, so its views are attached before the
        // next click looks up btnNew.
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("registrationFragment") != null
                && options.getFragmentManager().findFragmentByTag("registrationFragment").isResumed());
        options.findViewById(R.id.btnNew).performClick();
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("registrantFragment") != null
                && options.getFragmentManager().findFragmentByTag("registrantFragment").isResumed());
        assertEquals("", text(R.id.userName));
    }

    @Test
    public void editAssociatesTheTagWithTheRegistrant() throws Exception {
        // the rider's own tag, not yet on this event's registration
        serverRow("registrations", "id", 302).put("tagId", "");
        open(4);
        screen(13, "verifyTagsFragment");
        readByBle(TAG_27);
        waitForText(R.id.txtName11, "Sam Brooks");
        options.findViewById(R.id.btnEdit).performClick();
        AppFixture.waitFor(() -> TAG_27.equals(serverRow("registrations", "id", 302).optString("tagId")));
    }

    @Test
    public void readClearsTheScreenAndAsksTheReaderToRead() {
        open(4);
        screen(13, "verifyTagsFragment");
        readByBle(TAG_27);
        waitForText(R.id.txtName11, "Sam Brooks");
        // Cleared here so that the check after the click sees only messages caused by Read.
        toReader.clear();
        options.findViewById(R.id.btnRead).performClick();
        later(100);
        assertEquals("", text(R.id.txtName11));
        // Read must both empty the shown rider and post message 8 towards the reader.
        assertTrue(toReader.contains(8));
        readByBle(TAG_27); // the same tag at once is looked up again
        waitForText(R.id.txtName11, "Sam Brooks");
    }

    @Test
    public void verifyStationShowsTheRiderAndPostsShownUp() throws Exception {
        open(4);
        syncRegistrants();
        screen(23, "verifyStationFragment");
        readByBle(TAG_27);
        waitForText(R.id.txtName11, "Sam Brooks");
        // The plate shows the number as white text on a black ShapeDrawable background, the
        // colours this fixture's class is expected to use.
        assertEquals("Vet 40+", text(R.id.txtClass11));
        TextView plate = (TextView) options.findViewById(R.id.txtNumberColor);
        assertEquals("27", plate.getText().toString());
        assertEquals(Color.WHITE, plate.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ShapeDrawable) plate.getBackground()).getPaint().getColor());
        // The shown-up record reaches the server asynchronously, so the test polls the server
        // table for the rider.
        AppFixture.waitFor(() -> serverRow("shownUp", "userId", 502) != null);
    }

    @Test
    public void verifyStationTakesATypedRaceNumber() {
        // Device 5 with no tag read: the rider is picked only by the number typed into the dialog.
        open(5);
        screen(23, "verifyStationFragment");
        options.findViewById(R.id.btnAddNumber).performClick();
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("add_race_number_dialog") != null);
        // The dialog is a platform DialogFragment, so its fields are reached through getDialog
        // rather than the activity's views.
        android.app.DialogFragment dialog = (android.app.DialogFragment) options.getFragmentManager()
                .findFragmentByTag("add_race_number_dialog");
        ((TextView) dialog.getDialog().findViewById(R.id.txtRaceNumber)).setText("45");
        dialog.getDialog().findViewById(R.id.btnAddRiderNumber).performClick();
        waitForText(R.id.txtName11, "Jo Park");
        assertEquals("Beginner", text(R.id.txtClass11));
        AppFixture.waitFor(() -> serverRow("shownUp", "userId", 503) != null);
    }

    @Test
    public void nfcTagScoresOnTheCheckInScreen() {
        // With no drawer screen opened, the tag lands on the screen Options starts with and is
        // expected to add exactly one scoring row for rider 12.
        open(1);
        touch(nfcTag(TAG_12));
        AppFixture.waitFor(() -> {
            try (Cursor c = fixture.app.getContentResolver().query(ScoringProvider.CONTENT_URI, null,
                    "riderId=?", new String[]{"12"}, null)) {
                return c.getCount() == 1;
            }
        });
    }

    @Test
    public void nfcTagVerifiesOnTheVerifyStation() {
        open(1);
        screen(23, "verifyStationFragment");
        touch(nfcTag(TAG_27));
        waitForText(R.id.txtName11, "Sam Brooks");
        AppFixture.waitFor(() -> serverRow("shownUp", "userId", 502) != null);
    }

    @Test
    public void nfcWriteGivesTheTagTheRiderNumber() {
        open(1);
        // The number is typed and Write pressed before the tag is touched, so the write is armed
        // when the intent arrives.
        screen(3, "writeTagsNfcFragment");
        ((TextView) options.findViewById(R.id.txtAddRiderNumber)).setText("45");
        options.findViewById(R.id.writeTag).performClick();
        // A blank tag holding only the key BEEF must come back carrying rider number 45 and the
        // same key.
        NfcTag tag = nfcTag(newTag("", "BEEF"));
        touch(tag);
        TagValuesBean written = Utility.validateTag(payload(tag), 1, 101, 0);
        assertTrue(written.isFenbeTraTag);
        assertEquals("45", written.getParticipantId());
        assertEquals("BEEF", written.getPublicKey());
    }

    @Test
    public void nfcWriteForARegistrantReachedThroughVerifyRecordsAndSyncsTheTag() throws Exception {
        open(1);
        syncRegistrants();
        screen(13, "verifyTagsFragment");
        NfcTag tag = nfcTag(newTag("", "BEEF")); // a blank tag nobody owns
        touch(tag);
        AppFixture.waitFor(() -> options.findViewById(R.id.btnNew).isEnabled());
        options.findViewById(R.id.btnNew).performClick();
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("registrationFragment") != null);
        android.widget.ListView list = (android.widget.ListView) options.findViewById(R.id.list_registrants);
        // The sync filled three registrants, and the list must show all of them before the loop
        // searches for number 45.
        AppFixture.waitFor(() -> list.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++)
            if (((RegistrantsBean) list.getAdapter().getItem(i)).getNumber().equals("45")) list.performItemClick(null, i, i);
        AppFixture.waitFor(() -> options.findViewById(R.id.btnWriteTag) != null);
        options.findViewById(R.id.btnWriteTag).performClick();
        AppFixture.waitFor(() -> options.findViewById(R.id.writeTag) != null);
        // The write screen reached from the registrant must already hold that registrant's number.
        assertEquals("45", text(R.id.txtAddRiderNumber));
        options.findViewById(R.id.writeTag).performClick();
        // Sync requests are counted before the write, and the true argument creates the status
        // entry if none exists yet. The later check then only needs the count to have grown.
        int syncs = ShadowContentResolver.getStatus(options.mAccount, RegistrantsProvider.PROVIDER_NAME, true).syncRequests;
        touch(tag);
        String written = payload(tag);
        assertEquals("45", Utility.validateTag(written, 1, 101, 0).getParticipantId());
        // The local registrant row for registration 303 must hold the written tag with tagWritten
        // set to 1.
        AppFixture.waitFor(() -> {
            try (Cursor c = fixture.app.getContentResolver().query(RegistrantsProvider.Registrants.CONTENT_URI, null,
                    "regId=? AND tagId=? AND tagWritten=1", new String[]{"303", written}, null)) {
                return c.getCount() == 1;
            }
        });
        assertTrue(ShadowContentResolver.getStatus(options.mAccount, RegistrantsProvider.PROVIDER_NAME).syncRequests > syncs);
        // The adapter is run by hand to push the change, after which the server's registration 303
        // and its tags table both carry the tag for rider 503.
        syncRegistrants();
        assertEquals(written, serverRow("registrations", "id", 303).optString("tagId"));
        assertEquals(503, serverRow("tags", "userId", 503).optInt("userId"));
    }

    @Test
    public void nfcRadioSwitchedOffAndOnIsFollowed() {
        open(1);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(fixture.app);
        // Each broadcast is followed by idling the main looper so the receiver has run before the
        // asserts.
        fixture.app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Switching the radio off must turn off Options' foreground dispatch.
        assertEquals(options, shadowOf(nfc).getDisabledActivity());
        fixture.app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Switching it back on must show the toast and enable foreground dispatch again with two
        // intent filters. The toast is the last one shown, and its text sits in a custom view.
        assertEquals("Your nfc radio is on. Scoring can proceed.", shadowOf(fixture.app).getShownToasts()
                .get(shadowOf(fixture.app).getShownToasts().size() - 1).getView().<TextView>findViewById(R.id.text).getText().toString());
        assertEquals(2, shadowOf(nfc).getFilters().length);
    }
}
