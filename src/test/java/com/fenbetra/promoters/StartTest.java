/*
 * Drives the login screen, event list, race list and Options through AppFixture under Robolectric.
 * Each test then checks what the flow left behind: the stored user_token preference, the next
 * started activity, the static Options.selectedRace, and the row counts in the content providers.
 * setUp builds a fresh AppFixture for every test and tearDown closes it, so each test starts from
 * its own app and server.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;

import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RacesProvider;
import com.fenbetra.utility.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /**
     * Counts every row behind a provider URI with an unfiltered query. The try-with-resources
     * block closes the cursor before the count is returned, so repeated counts in one test do not
     * leak cursors.
     */
    private int count(Uri uri) {
        try (Cursor c = fixture.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndShown() {
        Login login = fixture.logIn("promoter", "nope");
        // The dialog is not there at once when logIn returns, so the test polls until Robolectric
        // has recorded one and only then reads it.
        AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().length() > 0);
        // A refused login must leave user_token at the default empty string and start no activity.
        // getNextStartedActivity returns null when nothing was started.
        assertEquals("", Utility.getStringPreference(login, "user_token", ""));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInPickEventAndRaceReachesOptions() {
        // openOptions logs in and taps the named event, then the named race. The asserts that
        // follow expect event 101 to hold Saturday Enduro, and picking it to have stored three
        // classes, three brands and at least one section and race-class link locally.
        Options options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
        assertTrue(Utility.getStringPreference(options, "user_token", "").length() > 0);
        assertEquals(101, Options.selectedRace.getEventId());
        assertEquals("Saturday Enduro", Options.selectedRace.getRaceName());
        assertEquals(3, count(EventsProvider.Classes.CONTENT_URI));
        assertEquals(3, count(EventsProvider.Brands.CONTENT_URI));
        assertTrue(count(RacesProvider.Sections.CONTENT_URI) > 0);
        assertTrue(count(RacesProvider.RaceClassLink.CONTENT_URI) > 0);
        // A fragment in R.id.container shows that Options has put its first screen in place.
        assertNotNull(options.getFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void logOutFromTheRaceListClearsTheToken() {
        Login login = fixture.logIn("promoter", "checkflag");
        // Each screen is opened from the intent the previous screen started, so the test follows
        // the same path a user takes.
        EventList events = AppFixture.open(EventList.class, AppFixture.nextStarted(login));
        AppFixture.tapRow((android.widget.ListView) events.findViewById(R.id.eventList), "Spring Enduro");
        RaceList races = AppFixture.open(RaceList.class, AppFixture.nextStarted(events));
        // Logging out from the race list must start Login and reset the stored token to the empty
        // default.
        shadowOf(races).clickMenuItem(R.id.action_logout);
        assertEquals(Login.class.getName(), AppFixture.nextStarted(races).getComponent().getClassName());
        assertEquals("", Utility.getStringPreference(races, "user_token", ""));
    }
}
