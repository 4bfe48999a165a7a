/*
 * Sends stored score rows that are neither scanned nor posted to the server's post-participants
 * endpoint as one JSON batch, at most 25 rows per sync pass. Each row is flagged prepost as it
 * joins the batch. After the server replies, every prepost row is either marked posted or
 * unflagged, depending on the reply's isError field. Broadcasts on the scoresync action report
 * "running" at the start and "complete" at the end, with continueSync set when more rows remain.
 * The date and time stamped on each row come from the connection's public key string.
 */
package com.fenbetra.connection;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts unsent score rows to the server and broadcasts its progress on "com.fenbetra.scoresync".
 */
public class ScoresSyncAdapter extends AbstractThreadedSyncAdapter {
	
	/**
	 * Used to read preferences; only the two-argument constructor assigns it.
	 */
	Context mContext;
	ContentResolver mContentResolver;
	
	/**
	 * Set up the sync adapter
	 */
	public ScoresSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        
        mContentResolver = context.getContentResolver();
    }

    /**
     * Set up the sync adapter, optionally allowing parallel syncs
     */
    public ScoresSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        /*
         * If your app uses a content resolver, get an instance of it
         * from the incoming Context
         */
        mContentResolver = context.getContentResolver();
    }

    /*
     *  posts unsent scores to the server, one page at a time
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    	// Rows per pass. When a 26th unsent row exists, the loop stops and sets continueSync.
    	int pageLimit = 25;

    	// One intent serves both broadcasts, so a continueSync extra set below also travels with
    	// the "complete" broadcast.
    	Intent intent = new Intent("com.fenbetra.scoresync");
        intent.putExtra("receiverType", 2);
        intent.putExtra("syncStatus","running");
    	getContext().sendBroadcast(intent);

    	String deviceId = extras.getString("deviceId");
    	String userToken = extras.getString("userToken");

        MyNetwork connect = new MyNetwork(getContext());
        // Without a connection nothing is queried or posted, but the "complete" broadcast is still
        // sent.
        if (connect.isConnected()) {

        	LLConnection conn = new LLConnection(getContext());
    		RestClient client = new RestClient(conn.getBaseUrl());
    		JSONArray parts = new JSONArray();

    		Cursor cursor = null;
   			String androidTimeString = "";
   			String androidDateString = "";

    		String newDeviceName = Utility.getStringPreference(mContext, "deviceName", "");
   			String newDeviceId = "";
   			
   			// A device id passed in the sync extras wins. A missing or empty one falls back to the
   			// stored preference, and an empty device name falls back to this id.
   			if(deviceId == null || deviceId.isEmpty()){
   				newDeviceId = Utility.getStringPreference(getContext(), "deviceId", "");
   			} else {
   				newDeviceId = deviceId;
   			}
   			
   			if(newDeviceName.isEmpty()){
   				newDeviceName = newDeviceId;
   			}

    		try {
				/* the first 10 characters are the date, the rest the time */
				String pubKey = conn.getPublicKey();
				// A key shorter than 10 characters throws here; that is counted as an I/O
				// exception and ends the pass.
				androidTimeString = pubKey.substring(10).trim();
				androidDateString = pubKey.substring(0, 10).trim();

   			   	// Rows already flagged prepost are not excluded, so rows left flagged by an
   			   	// earlier pass are picked up again.
   			   	cursor = provider.query(ScoringProvider.CONTENT_URI, null, "scanned=0 AND posted=0", null, null);

   	            if (cursor != null) {
   	            	if (cursor.getCount() > 0) {
   	            		int i = 0;
   	            		while (cursor.moveToNext()) {
   	            			// Reached only after 25 rows have been added, meaning at least one
   	            			// more unsent row is waiting.
   	            			if(i >= pageLimit){
   	            				intent.putExtra("continueSync", true);
   	            				break;

   	            			} else if(i < pageLimit) {

   	            				ScoresBean bean = new ScoresBean();
   	             				bean.setCursor(cursor);
   	             				bean.setCheckDay(androidDateString);
   	             				bean.setSyncTime(androidTimeString);
   	             				bean.setDeviceId(newDeviceName);

   	             				/* drop the last 4 characters from long check times */
   	             				String checkTime = bean.getCheckTime();
   	             				int timeStrlen = checkTime.length();
   	                			// For example, a 12-character time keeps its first 8 characters;
   	                			// times of 8 characters or fewer pass through unchanged.
   	                			if(timeStrlen > 8){
   	                				int newLen = timeStrlen - 4;
   	                				checkTime = checkTime.substring(0, newLen);
   	                			}
   	                			bean.setCheckTime(checkTime);

   	             				/* add to the JSONArray */
   	             				parts.put(bean.toJSON());

   	             				/* set the prepost flag to true */
   	             				ContentValues cv = new ContentValues();
   	             				cv.put("prepost", 1);
   	             				// The flag records which rows belong to this batch, so the result
   	             				// updates below can target them with prepost=1 alone.
   	             				provider.update(ScoringProvider.CONTENT_URI, cv, "_id=?", new String[] {String.valueOf(bean.get_id())});
   	            			}

   	            			i++;
        				}

   	            		/* close the cursor, we're done with it */
   	             		cursor.close();

   	             		/* now send to the server */
   	             		Request req = new Request("post-participants");

   	                 	req.addParam("postTime", conn.getPublicKey());
   	                 	req.addParam("hash", conn.getApiHash());

   	                 	if(userToken == null || userToken.isEmpty()){
   	                 		req.addParam("token", Utility.getStringPreference(getContext(), "user_token", ""));
   	                 	} else {
   	                 		req.addParam("token", userToken);
   	                 	}

   	                 	// Unlike the row data, which carries the device name, the request sends
   	                 	// the device id itself.
   	                 	if(deviceId == null || deviceId.isEmpty()){
   	                 		req.addParam("deviceId", Utility.getStringPreference(getContext(), "deviceId", ""));
   	                 	} else {
   	                 		req.addParam("deviceId", deviceId);
   	                 	}

   	                 	req.addParam("syncData", parts.toString());
   	                 	req.addParam("systemId", "3");

   	                 	Response resp = client.post(req);
                        // When the post returns null, rows keep their prepost flag until a later
                        // pass resets it.
                        if (resp != null) {

                            String response = resp.getResponse();

                            JSONObject jObj = new JSONObject(response);
                            LoginDataBean ld = new LoginDataBean();

                            ld.setErrorMessage(jObj.getString("errorMessage"));
                            ld.setIsError(jObj.getString("isError"));

                            /* if it posted fine, mark the rows as posted */
                            if(ld.getIsError().equals("false")){
                            	ContentValues cv = new ContentValues();
                            	cv.put("posted", 1);
                            	cv.put("prepost", 0);
                            	// On success every flagged row becomes posted, so the next query
                            	// skips it.
                            	provider.update(ScoringProvider.CONTENT_URI, cv, "prepost=1", null);
                            } else {
                            	ContentValues cv = new ContentValues();
                            	cv.put("prepost", 0);
                            	// On a reported error rows are only unflagged and stay eligible
                            	// for the next pass.
                            	provider.update(ScoringProvider.CONTENT_URI, cv, "prepost=1", null);
                            }
                        }
   	                }
   	            }
   			} catch (Exception e1) {
   				// Any failure ends this pass and is recorded in syncResult, yet the "complete"
   				// broadcast below is still sent.
   				e1.printStackTrace();
   				// Failures parsing the server reply count as parse exceptions; everything else,
   				// including provider and network failures, counts as I/O.
   				if(e1 instanceof org.json.JSONException){
   					syncResult.stats.numParseExceptions++;
   				} else {
   					syncResult.stats.numIoExceptions++;
   				}
   			} finally {
   				// Covers exceptions thrown before the loop's own close; a cursor closed there is
   				// simply closed again.
   				if(cursor != null){
   					cursor.close();
   				}
   			}
        }

        intent.putExtra("syncStatus","complete");
        getContext().sendBroadcast(intent);
    }
}
