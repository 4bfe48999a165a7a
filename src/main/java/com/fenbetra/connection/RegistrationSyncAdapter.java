/*
 * Runs one upload pass per sync. It reads rows still unscanned and unposted in _id order and marks
 * each taken row prepost=1 while turning it into JSON. Up to 25 rows go out as one
 * post-registration-sync call. Afterwards it sets posted=1 on success and clears prepost either
 * way. A running and a complete broadcast bracket the pass, and continueSync on the complete
 * broadcast tells the listener that rows were left for another pass.
 */
package com.fenbetra.connection;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts unsent registration-tag rows (tags written for riders) to the server, 25 a pass, and
 * broadcasts its progress on "com.fenbetra.registrationsync" (receiverType 3), as ScoresSyncAdapter
 * does for scores.
 */
public class RegistrationSyncAdapter extends AbstractThreadedSyncAdapter {

    public RegistrationSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // With 30 waiting rows the loop takes 25, reaches the 26th, sets continueSync and stops;
        // with exactly 25 the cursor runs out first and continueSync is never set.
        int pageLimit = 25;
        Intent intent = new Intent("com.fenbetra.registrationsync");
        intent.putExtra("receiverType", 3);
        intent.putExtra("syncStatus", "running");
        // This and the final broadcast go through the global sendBroadcast, not
        // LocalBroadcastManager, and reuse the same intent.
        getContext().sendBroadcast(intent);

        String deviceId = extras.getString("deviceId");
        String userToken = extras.getString("userToken");
        // Sync extras win; missing or empty values fall back to the stored preferences, which may
        // themselves be empty strings.
        if (deviceId == null || deviceId.isEmpty()) deviceId = Utility.getStringPreference(getContext(), "deviceId", "");
        if (userToken == null || userToken.isEmpty()) userToken = Utility.getStringPreference(getContext(), "user_token", "");

        if (new MyNetwork(getContext()).isConnected()) {
            LLConnection conn = new LLConnection(getContext());
            JSONArray parts = new JSONArray();
            try (Cursor cursor = provider.query(RegistrationSyncProvider.CONTENT_URI, null, "scanned=0 AND posted=0", null, "_id")) {
                while (cursor != null && cursor.moveToNext()) {
                    if (parts.length() >= pageLimit) {
                        intent.putExtra("continueSync", true);
                        break;
                    }
                    RegistrationSyncBean bean = new RegistrationSyncBean();
                    bean.setCursor(cursor);
                    // Every row in the batch carries the same sync time, the timestamp this
                    // LLConnection captured.
                    bean.setSyncTime(conn.getPublicKey());
                    parts.put(bean.toJSON());
                    ContentValues cv = new ContentValues();
                    cv.put("prepost", 1);
                    // The prepost flag tags the rows of this batch so the update after the post
                    // can reach them without a list of ids.
                    provider.update(RegistrationSyncProvider.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(bean.get_id())});
                }
                if (parts.length() > 0) {
                    Request req = new Request("post-registration-sync");
                    req.addParam("postTime", conn.getPublicKey());
                    req.addParam("hash", conn.getApiHash());
                    req.addParam("token", userToken);
                    req.addParam("deviceId", deviceId);
                    req.addParam("syncData", parts.toString());
                    req.addParam("systemId", "3");
                    Response resp = new RestClient(conn.getBaseUrl()).post(req);
                    // posted on success; otherwise the rows are released for the next pass
                    ContentValues cv = new ContentValues();
                    // A null response (no connection or a non-2xx status) or an isError other than
                    // "false" leaves posted at 0; a body that is not JSON or lacks isError throws
                    // into the catch.
                    if (resp != null && new JSONObject(resp.getResponse()).getString("isError").equals("false")) {
                        cv.put("posted", 1);
                    }
                    cv.put("prepost", 0);
                    provider.update(RegistrationSyncProvider.CONTENT_URI, cv, "prepost=1", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Counting an I/O error marks the pass as a soft error for the sync framework; the
                // complete broadcast below is still sent.
                syncResult.stats.numIoExceptions++;
            }
        }

        intent.putExtra("syncStatus", "complete");
        getContext().sendBroadcast(intent);
    }
}
