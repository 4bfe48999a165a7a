package com.fenbetra.promoters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fenbetra.stubs.ApiServer;
import com.fenbetra.utility.Utility;

import android.support.v4.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The app as a person runs it, against the replacement server: the server on 127.0.0.1, the app's
 * settings pointed at it, and the start screens driven from the launcher to the race screen.
 */
public class AppFixture implements AutoCloseable {
    public static final String SECRET = "test-secret";
    public final ApiServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppFixture() throws Exception {
        // screens of earlier tests in this JVM stay subscribed to the process-wide buses: start on new ones
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = new ApiServer(0, SECRET);
        Utility.setStringPreference(app, "api_url", server.getUrl());
        Utility.setStringPreference(app, "api_secret", SECRET);
    }

    /** Runs the main looper until the condition holds; the app's requests run on worker threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity starts. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void tapRow(ListView list, String text) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(text) || rowText(list, i).contains(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String rowText(ListView list, int i) {
        android.view.View row = list.getAdapter().getView(i, null, list);
        android.widget.TextView label = row.findViewById(R.id.lblListItem);
        return label == null ? "" : label.getText().toString();
    }

    public Login logIn(String user, String password) {
        Login login = open(Login.class, null);
        ((android.widget.EditText) login.findViewById(R.id.txtUserName)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** From the launcher: log in, pick the event and the race; returns the race screen. */
    public Options openOptions(String eventName, String raceName) {
        Intent events = nextStarted(logIn("promoter", "checkflag"));
        EventList eventList = open(EventList.class, events);
        tapRow((ListView) eventList.findViewById(R.id.eventList), eventName);
        RaceList raceList = open(RaceList.class, nextStarted(eventList));
        tapRow((ListView) raceList.findViewById(R.id.eventList), raceName);
        Intent back = nextStarted(raceList);
        EventList returned = open(EventList.class, back);
        Options options = open(Options.class, nextStarted(returned));
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    @Override
    public void close() {
        server.close();
    }
}
