/*
 * Runs the audio-jack reader jobs through Robolectric. Each test plugs an AudioJackReader into the
 * AudioJackTrack shadow and opens a screen by selecting a drawer position on the race screen. It
 * then taps that screen's buttons and inspects either the reader's tag memory or the fields the
 * screen fills. The reader answers on real threads, so every wait goes through until, which moves
 * real time and the main looper's clock forward together. Preferences are set in setUp before any
 * screen opens, and tearDown closes the RcpApi2 singleton before the fixture so the singleton's
 * session does not carry into the next test.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.objects.OptionsModel;
import com.fenbetra.stubs.AudioJackReader;
import com.fenbetra.stubs.AudioJackTrack;
import com.fenbetra.utility.Utility;
import com.talvivan.rcp.RcpApi2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The audio-jack reader's jobs (scoring device 2, writer 1), from the drawer, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJackTrack.class)
public class AudioJackJobsTest {
    /** A blank event tag as handed out: "1EE", key hash, "E", a code ending "DD" (listed as "New Tag"). */
    private static final String BLANK = "1EE7452198585F9DEE1234DD";
    /**
     * The second tag in the first test; it is asserted unchanged afterwards, which shows that only
     * the picked row is written.
     */
    private static final String FOREIGN = "E20034120000000000001234";
    /** Rider 12's tag in the server data. */
    private static final String RIDER_12 = "3132251FFEA564A0C846A1C3";

    /**
     * A fresh fixture is built for every test and closed in tearDown.
     */
    private AppFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
        // These preferences are stored before any test opens the race screen, so the screens find
        // them when they start.
        Utility.setIntPreference(fixture.app, "selectedDevice", 2);
        Utility.setStringPreference(fixture.app, "writeDevice", "1");
    }

    @After
    public void tearDown() {
        // The RcpApi2 instance is process-wide, so it is closed explicitly here rather than left
        // to the fixture.
        RcpApi2.getInstance().close();
        fixture.close();
    }

    /** Lets the main looper's clock run with real time (the reader answers in real time) until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The budget is 30 s of wall time. Each pass sleeps 10 ms and then idles the looper for 10
        // ms of virtual time, so both clocks advance in step. A condition that never holds ends in
        // an AssertionError after about 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Opens the race screen and selects the drawer item as a tap would, using the title at that
     * position of nav_drawer_items. It returns the view of the fragment with the given tag once
     * that fragment exists and has inflated its view.
     */
    private View open(int position, String tag) throws InterruptedException {
        Options options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
        String title = options.getResources().getStringArray(R.array.nav_drawer_items)[position];
        ((NavigationDrawerFragment) options.getFragmentManager().findFragmentById(R.id.navigation_drawer))
                .selectItem(position, new OptionsModel(title, 2, position));
        // The lambda cannot assign a local, so the one-element array carries the found fragment
        // out of the wait.
        final Fragment[] shown = new Fragment[1];
        until(() -> (shown[0] = options.getFragmentManager().findFragmentByTag(tag)) != null && shown[0].getView() != null);
        return shown[0].getView();
    }

    /** Write screen: read the tags near, pick the listed one, write number 12 and verify it. */
    private void writeTwelve(AudioJackReader reader) throws InterruptedException {
        // The reader is plugged in before the screen opens.
        AudioJackTrack.plug(reader);
        View screen = open(3, "writeTagsAreteFragment");
        ((TextView) screen.findViewById(R.id.txtAddRiderNumber)).setText("12");
        screen.findViewById(R.id.btnRead).performClick();
        ListView tags = screen.findViewById(R.id.listTags);
        // Waits for the read to list at least one tag, then taps row 0.
        until(() -> tags.getAdapter().getCount() > 0);
        tags.performItemClick(null, 0, 0);
        View verify = screen.findViewById(R.id.btnVerify);
        // The verify button is clicked only once it turns visible, and the test then waits for the
        // exact verification toast.
        until(() -> verify.getVisibility() == View.VISIBLE);
        verify.performClick();
        until(() -> ShadowToast.showedToast("Write verified..."));
    }

    private static void assertSecuredForTwelve(AudioJackReader reader) {
        // Decodes the first tag's EPC and checks that it now names participant 12.
        assertEquals("12", Utility.validateTag(reader.epc(0), 2, 101, 0).getParticipantId());
        // The reserved bank must hold this fixed value whatever it held before, which the second
        // test checks by presetting another value.
        assertEquals("8989898989898989", reader.reserved(0));
        // EPC write-locked by password, access password locked for good
        assertEquals(0xE0, reader.lockBits(0));
    }

    @Test
    public void writesTheNumberToAPickedTagSecuresItAndVerifies() throws Exception {
        // The blank tag is index 0, the one the assertions read, and the foreign tag is index 1.
        AudioJackReader reader = new AudioJackReader(BLANK, FOREIGN);
        writeTwelve(reader);
        assertSecuredForTwelve(reader);
        assertEquals(FOREIGN, reader.epc(1));
    }

    @Test
    public void aTagWithAnotherAccessPasswordIsSecuredWithIt() throws Exception {
        AudioJackReader reader = new AudioJackReader(BLANK);
        // The reserved bank starts with a different nonzero value; the outcome must be the same as
        // for a blank tag.
        reader.setReserved(0, "00000000A1B2C3D4");
        writeTwelve(reader);
        assertSecuredForTwelve(reader);
    }

    @Test
    public void readsTagsWithRssiAndShowsTheOwner() throws Exception {
        // The expected name, number and class are the server data's owner of this tag.
        AudioJackTrack.plug(new AudioJackReader(RIDER_12));
        View screen = open(13, "verifyTagsAreteFragment");
        screen.findViewById(R.id.btnReadTag).performClick();
        TextView name = screen.findViewById(R.id.txtName11);
        // Waits until the name field is filled before checking all three fields.
        until(() -> name.getText().length() > 0);

        assertEquals("Alex Hill", name.getText().toString());
        assertEquals("12", ((TextView) screen.findViewById(R.id.txtNumber11)).getText().toString());
        assertEquals("Open Pro", ((TextView) screen.findViewById(R.id.txtClass11)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.txtTagId)).getText().length() > 0);
    }
}
