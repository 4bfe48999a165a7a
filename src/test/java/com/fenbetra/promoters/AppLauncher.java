/*
 * Walks the app from log-in through the event list and race list to the race screen using
 * AppFixture's helpers, which pump the main looper until each next activity starts. print dumps
 * visible text depth-first, expanding list rows through their adapters, and show labels each dump
 * with the activity's class name. The fixture's server closes when the try block ends.
 */
package com.fenbetra.promoters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric, the host, from its launcher against the
 * replacement server on 127.0.0.1, and prints what each screen shows on the way from log-in to the race
 * screen. -Dapp.user, -Dapp.password, -Dapp.event and -Dapp.race choose the input.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static void show(Activity screen) {
        System.out.println("\n== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView(), "  ");
    }

    /**
     * Hidden views and their children are skipped; a ListView's rows come from its adapter,
     * because the rows are built on demand rather than found among the current children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "- ");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    @Test
    public void run() throws Exception {
        // The try block closes the fixture's server even when a step fails.
        try (AppFixture app = new AppFixture()) {
            System.out.println("Replacement server: " + app.server.getUrl());
            Login login = app.logIn(System.getProperty("app.user", "promoter"), System.getProperty("app.password", "checkflag"));
            show(login);
            Intent next = AppFixture.nextStarted(login);
            EventList events = AppFixture.open(EventList.class, next);
            // The list is filled by a request on a worker thread, so the dump waits for the
            // adapter.
            AppFixture.waitFor(() -> ((ListView) events.findViewById(R.id.eventList)).getAdapter() != null);
            show(events);
            AppFixture.tapRow((ListView) events.findViewById(R.id.eventList), System.getProperty("app.event", "Spring Enduro"));
            RaceList races = AppFixture.open(RaceList.class, AppFixture.nextStarted(events));
            AppFixture.waitFor(() -> ((ListView) races.findViewById(R.id.eventList)).getAdapter() != null);
            show(races);
            AppFixture.tapRow((ListView) races.findViewById(R.id.eventList), System.getProperty("app.race", "Saturday Enduro"));
            // Picking a race returns to the event list, which then starts the race screen, as in
            // openOptions.
            EventList back = AppFixture.open(EventList.class, AppFixture.nextStarted(races));
            Options options = AppFixture.open(Options.class, AppFixture.nextStarted(back));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The tag of the fragment in the container shows which section the race screen opened
            // on.
            Fragment screen = options.getFragmentManager().findFragmentById(R.id.container);
            System.out.println("\n== Options: " + options.getActionBar().getTitle() + " (" + screen.getTag() + ") ==");
            show(options);
        }
    }
}
