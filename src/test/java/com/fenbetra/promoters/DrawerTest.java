/*
 * Checks the navigation drawer of a race screen. The first two rows must be the two scoring
 * screens of the race's mode, and the first of them must already be open with the race. Selecting
 * each listed position must then put a fragment with the expected tag into the container, with its
 * view inflated.
 */
package com.fenbetra.promoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ListView;

import com.fenbetra.objects.OptionsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * A fresh fixture is built for every test and closed in tearDown.
     */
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
     * Returns the toString of each adapter item, in list order.
     */
    private static List<String> rows(ListView drawer) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) titles.add(drawer.getAdapter().getItem(i).toString());
        return titles;
    }

    @Test
    public void drawerListsTheRaceModesScreensAndEachOpens() {
        Options options = fixture.openOptions("Spring Enduro", "Saturday Enduro");
        ListView drawer = (ListView) options.findViewById(R.id.lstDrawer);
        String[] titles = options.getResources().getStringArray(R.array.nav_drawer_items);
        // race mode 5 scores with Start (5) and Finish (6); the first opens with the race
        assertEquals(Arrays.asList(titles[5], titles[6]), rows(drawer).subList(0, 2));
        assertNotNull(options.getFragmentManager().findFragmentByTag("checkInStartFragment"));

        // Pairs of drawer position and the fragment tag that position must show.
        Object[][] screens = {{6, "checkOutFragment"}, {2, "scannedTagsFragment"}, {9, "findAlienFragment"},
                {11, "messengerFragment"}, {12, "registrationFragment"}, {13, "verifyTagsAreteFragment"},
                {23, "verifyStationFragment"}, {19, "findBTFragment"}, {20, "writeTagsBTFragment"}};
        NavigationDrawerFragment nav = (NavigationDrawerFragment) options.getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        for (Object[] screen : screens) {
            int position = (Integer) screen[0];
            // Selects each position in turn on the same drawer fragment, with the title taken from
            // nav_drawer_items.
            nav.selectItem(position, new OptionsModel(titles[position], 2, position));
            AppFixture.waitFor(() -> options.getFragmentManager().findFragmentByTag((String) screen[1]) != null);
            // The check reads the container, not just the tag lookup, so it proves the expected
            // fragment is the one on display.
            Fragment shown = options.getFragmentManager().findFragmentById(R.id.container);
            assertEquals(screen[1], shown.getTag());
            assertTrue(screen[1] + " has its view", shown.getView() != null);
        }
    }
}
