/*
 * Runs the registrants, scores and tag-upload sync adapters end to end against the fixture's
 * server. Each test first makes the app request a sync, through a screen button, a connectivity
 * broadcast or callSync. runRequested then binds the adapter service, replays the extras recorded
 * for the race screen's account and waits for onFinished. Results are read back through the app's
 * providers with column and local, and through the server's tables. setUp must reach the race
 * screen first, because options supplies the account, and tearDown winds that screen down before
 * the server closes.
 */
package com.fenbetra.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.promoters.AppFixture;
import com.fenbetra.promoters.NavigationDrawerFragment;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The three sync jobs against the replacement server: each started by the app's own request and
 * run as the sync framework runs it, through the adapter binder its service hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdaptersTest {
    /**
     * Authorities under which Robolectric records the app's sync requests and under which
     * runRequested starts each sync, so they must equal the ones the app requests.
     */
    private static final String REGISTRANTS = "com.fenbetra.provider.registrants";
    private static final String SCORES = "com.fenbetra.provider.scores";
    private static final String TAGS = "com.fenbetra.provider.registrationsync";
    private AppFixture fixture;
    /**
     * The race screen opened in setUp; its mAccount is the account every sync request here is
     * recorded against.
     */
    private Options options;

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
        // Both names must match rows the server lists, or the fixture's tapRow fails with "no
        // row".
        options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
    }

    @After
    public void tearDown() {
        // The race screen is paused, stopped and destroyed before the server is closed.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(options);
        instrumentation.callActivityOnStop(options);
        instrumentation.callActivityOnDestroy(options);
        fixture.close();
    }

    /**
     * Counts the requests recorded so far, so callers compare a before and an after value rather
     * than an absolute number.
     */
    private int requests(String authority) {
        return ShadowContentResolver.getStatus(options.mAccount, authority).syncRequests;
    }

    /** Binds the service as the sync framework does and runs the last sync the app requested. */
    private void runRequested(Class<? extends Service> service, String authority) throws Exception {
        // Replays the bundle from the app's most recent request, so the adapter sees the extras
        // the app chose.
        Bundle extras = ShadowContentResolver.getStatus(options.mAccount, authority).syncExtras;
        // Creates the service and wraps the binder it returns for the sync adapter action, which
        // is the same path the framework takes.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(service).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array lets the anonymous callback hand the result back to this method.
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
        }, authority, options.mAccount, extras);
        // Pumps the main looper until onFinished has run; AppFixture.waitFor gives up with an
        // AssertionError after 15 seconds.
        AppFixture.waitFor(() -> finished[0] != null);
        // A second idle runs whatever main-thread work the adapter posted on finishing, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the registration screen from the drawer and taps its sync button, which records a
     * registrants request that runRequested then executes.
     */
    private void loadRegistrants() throws Exception {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) options.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawer.selectItem(12, new OptionsModel("Registration", 2, 12));
        // The fragment is added by a transaction, so the tag is looked up only once that
        // transaction has run.
        AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag("registrationFragment") != null);
        options.getFragmentManager().findFragmentByTag("registrationFragment").getView().findViewById(R.id.btnSync).performClick();
        runRequested(RegistrantsSyncService.class, REGISTRANTS);
    }

    /**
     * Collects one column of every row as strings, in cursor order, and returns an empty list when
     * nothing matches; getColumnIndexOrThrow fails on a misspelled column, and the try block
     * closes the cursor.
     */
    private List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = fixture.app.getContentResolver().query(uri, null, selection, args, null)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    private List<String> local(String table, String column, String selection, String... args) {
        // The table name becomes a path segment, for example "registrants" yields the registrants
        // provider's CONTENT_URI plus "/registrants".
        return column(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, table), column, selection, args);
    }

    @Test
    public void fullLoadFillsRegistrantsUsersTagsAndScoringGroups() throws Exception {
        loadRegistrants();
        // The expected counts and ids come from the rows the server serves for event 101.
        assertEquals(3, local("registrants", "number", "eventId=?", "101").size());
        assertTrue(local("users", "userId", null).containsAll(List.of("501", "502", "503")));
        assertEquals(List.of("3237251FF7266F889C0EB2D4"), local("tags", "tagId", "userId=?", "502"));
        // groups shared by several riders are stored once
        assertEquals(List.of("Overall"), local("scoringGroups", "scoringGroupName", "id=?", "401"));
        assertEquals(List.of("Vets"), local("scoringGroups", "scoringGroupName", "id=?", "402"));
        assertTrue(local("scoringGroupLink", "scoringGroupsIdChild", null).contains("402"));
        // Three participant links are expected even though only two group names are stored.
        assertEquals(3, local("scoringGroupParticipant", "id", null).size());
    }

    @Test
    public void queuedChangeIsPostedThenAddChangeAndRemoveArePulled() throws Exception {
        loadRegistrants();
        // queued here as registrant's offline save does: the row changed and a syncData entry
        ContentValues sponsor = new ContentValues();
        sponsor.put("sponsors", "Ridgeway Racing");
        fixture.app.getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI, "302"), sponsor, null, null);
        DataSyncBean queued = new DataSyncBean();
        queued.setEventId(101);
        queued.setChanged(1);
        queued.setTableName("registeredParticipants");
        // The queue entry points at the local sqliteRegId of registration 302, not at the server's
        // id.
        queued.setRowId(Long.parseLong(local("registrants", "sqliteRegId", "regId=?", "302").get(0)));
        fixture.app.getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, queued.getContentValues());
        // meanwhile on the server: a group renamed, another device adds rider 504 and removes rider 45
        fixture.server.table("scoringGroups").get(1).put("scoringGroupName", "Veterans");
        // Sends a sync-data post with the app's own key, hash and stored token, the way a second
        // device would, so the next pull brings back an add and a remove the app did not make.
        LLConnection conn = new LLConnection(fixture.app);
        Request other = new Request("sync-data");
        other.addParam("postTime", conn.getPublicKey());
        other.addParam("hash", conn.getApiHash());
        other.addParam("token", Utility.getStringPreference(fixture.app, "user_token", ""));
        other.addParam("syncData", new JSONArray()
                .put(new JSONObject().put("method", "add").put("tableName", "registeredParticipants").put("eventId", 101)
                        .put("data", new JSONObject().put("registration", new JSONObject().put("userId", 504).put("classId", 1002).put("number", "64"))))
                .put(new JSONObject().put("method", "remove").put("tableName", "registeredParticipants").put("eventId", 101)
                        .put("data", new JSONObject().put("registration", new JSONObject().put("id", 303)))).toString());
        new RestClient(conn.getBaseUrl()).post(other);

        // The registration fragment from loadRegistrants is still present, so a second tap records
        // a second registrants request.
        options.getFragmentManager().findFragmentByTag("registrationFragment").getView().findViewById(R.id.btnSync).performClick();
        runRequested(RegistrantsSyncService.class, REGISTRANTS);

        JSONObject onServer = null;
        for (JSONObject r : fixture.server.table("registrations")) if (r.optInt("id") == 302) onServer = r;
        // The queued sponsor change reached the server's copy of registration 302.
        assertEquals("Ridgeway Racing", onServer.optString("sponsors"));
        // The upload succeeded, so the syncs queue is emptied.
        assertEquals(0, local("syncs", "id", null).size());
        List<String> numbers = local("registrants", "number", "eventId=?", "101");
        // Sorted because row order is not part of the check: the three numbers from the first load
        // lose the removed rider and gain the added 64.
        Collections.sort(numbers);
        assertEquals(List.of("12", "27", "64"), numbers);
        assertEquals(2, local("tags", "tagId", "userId=?", "504").size());
        assertEquals(List.of("Veterans"), local("scoringGroups", "scoringGroupName", "id=?", "402"));
        // User 503 is expected to be gone from the local users after the remove.
        assertTrue(local("users", "userId", "userId=?", "503").isEmpty());
    }

    @Test
    public void aRegainedConnectionUploadsTheScores() throws Exception {
        ContentValues score = new ContentValues();
        score.put("riderId", "3132251FFEA564A0C846A1C3");
        score.put("number", "12");
        score.put("raceId", 201);
        score.put("checkNumber", 1);
        score.put("checkTime", "09:41:07.250");
        score.put("checkType", 1);
        fixture.app.getContentResolver().insert(ScoringProvider.CONTENT_URI, score);
        // Earlier requests may exist, so the broadcast must add exactly one.
        int before = requests(SCORES);
        fixture.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling runs the broadcast receiver that records the request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, requests(SCORES));

        runRequested(ScoresSyncService.class, SCORES);

        // After the upload the local row is marked posted.
        assertEquals(List.of("1"), column(ScoringProvider.CONTENT_URI, "posted", null));
        assertEquals(1, fixture.server.table("scores").size());
        JSONObject posted = fixture.server.table("scores").get(0);
        assertEquals("3132251FFEA564A0C846A1C3", posted.getString("riderId"));
        assertEquals("12", posted.getString("number"));
        // The stored time "09:41:07.250" is sent as "09:41:07", without the fraction.
        assertEquals("09:41:07", posted.getString("checkTime"));
        assertFalse(posted.getString("syncTime").startsWith(" "));
    }

    @Test
    public void writtenTagsAreUploadedAndMarkedPosted() throws Exception {
        RegistrationSyncBean written = new RegistrationSyncBean();
        written.setTagId("3838251FFBA9B4C85ACFD4F6");
        written.setNumber("45");
        written.setRaceId(201);
        fixture.app.getContentResolver().insert(RegistrationSyncProvider.CONTENT_URI, written.getContentValues());
        // callSync records the tag-upload request that runRequested below executes.
        options.callSync();

        runRequested(RegistrationSyncService.class, TAGS);

        // The single written tag is marked posted and appears once in the server's
        // registrationTags table with its tag and number.
        assertEquals(List.of("1"), column(RegistrationSyncProvider.CONTENT_URI, "posted", null));
        List<JSONObject> uploaded = fixture.server.table("registrationTags");
        assertEquals(1, uploaded.size());
        assertEquals("3838251FFBA9B4C85ACFD4F6", uploaded.get(0).getString("tagId"));
        assertEquals("45", uploaded.get(0).getString("number"));
    }
}
