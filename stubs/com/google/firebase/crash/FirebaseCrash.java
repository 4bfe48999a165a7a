/*
 * Stand-in for Firebase crash reporting (a cloud service, not served as a jar): the report goes to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
