/*
 * Keeps a local content provider's registrant, user, tag and scoring tables for one event in step
 * with a REST server, as an Android sync adapter. onPerformSync broadcasts status intents, checks
 * the network and the "eventId" extra, and then picks one of two paths. If the event already has
 * local registrants, syncAllRegistrantData runs an incremental sync: it pushes the local change
 * queue, then pulls the server changes made since a stored sync id. Otherwise getAllRegistrantData
 * wipes the tables and reloads everything. eventId, deviceId, userToken and mSyncResult are set in
 * onPerformSync and read by the other methods, so those methods depend on onPerformSync running
 * first. The preferences "registrantsSyncId" and "registrantsSyncTime" carry the pull position
 * from one run to the next.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.UserBean;
import com.fenbetra.utility.Utility;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrantsSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Set from the sync extras only when they contain "eventId". Both the incremental pull and the
	 * full reload send it as the "eventId" request parameter. Otherwise it keeps the value from an
	 * earlier run, or 0.
	 */
	int eventId;
	ContentResolver mContentResolver;
	/**
	 * Held so that markSyncError, called from the helper methods, increments the I/O error count
	 * of the same SyncResult that the framework passed to onPerformSync.
	 */
	SyncResult mSyncResult;
	/**
	 * deviceId and userToken start empty and are overwritten from the extras on each sync.
	 * Bundle.getString returns null for an absent key, so both can be null. Every request below
	 * falls back to the stored preference when the value is null or empty.
	 */
	String deviceId = "";
	String userToken = "";
	/**
	 * Assigned only by the three-argument constructor. The methods shown use getContext() instead.
	 */
	Context mContext;

	/**
	 * Set up the sync adapter.
	 */
	public RegistrantsSyncAdapter(
			Context context,
			boolean autoInitialize) {
		// This constructor leaves mContext null. Only the content resolver is cached.
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();   
	}

	/**
	 * Same as the two-argument constructor, but it passes allowParallelSyncs to the framework and
	 * also keeps the context in mContext.
	 */
	public RegistrantsSyncAdapter(Context context,
			boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();    
		mContext = context;
		
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		
		// One Intent carries every status broadcast in this method. putExtra replaces values by
		// key, so the later "complete" broadcast still carries any "msg" extra set on the
		// full-reload path. The helper methods send their own intents with the same action and
		// receiverType 0.
		Intent i = new Intent("com.fenbetra.registrantsync");
		i.putExtra("receiverType", 0);    		

		i.putExtra("syncStatus", "running");
		getContext().sendBroadcast(i);

		// Stored before any work so the helpers' error paths can count failures against this run's
		// statistics.
		mSyncResult = syncResult;
		deviceId = extras.getString("deviceId");
		userToken = extras.getString("userToken");
		
		MyNetwork myNetwork = new MyNetwork(getContext());
		// With no network or no "eventId" extra, nothing is queried or sent. The method goes
		// straight to the "complete" broadcast and counts no error.
		if (myNetwork.isConnected() && extras.containsKey("eventId")) {
		
			eventId = extras.getInt("eventId");

			Cursor c = null;
			try {

				String[] selectionArgs = {String.valueOf(eventId)};
				// Looks up the local registrants of this event to decide between an incremental
				// sync and a full reload.
				c = provider.query(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants"), null, "eventId=?", selectionArgs, null);
				// A non-null cursor with a first row selects the incremental path. A null cursor
				// or an empty result selects the full reload, which first deletes all local rows.
				// For example, if event 12 has 40 local registrants, the queue is pushed and the
				// changes are pulled. If it has none, everything is fetched again.
				if (c != null && c.moveToFirst()) {
					if (c.getCount() != 0) {
						syncAllRegistrantData(provider);   


					} else {
						getAllRegistrantData(provider);  
						
						// The "Loading all..." message is broadcast only after
						// getAllRegistrantData has returned, so receivers see it after the reload
						// work is done.
						i.putExtra("syncStatus", "message");    		
						i.putExtra("msg", "Loading all...");   
						getContext().sendBroadcast(i);

					}
				} else {
					getAllRegistrantData(provider);   

					
					i.putExtra("syncStatus", "message");    		
					i.putExtra("msg", "Loading all...");   
					getContext().sendBroadcast(i);

				}
			} catch (Exception e) {
				// Only exceptions thrown here, such as a RemoteException from the query, land
				// here. Both helper methods catch their own exceptions, so their failures are
				// counted through markSyncError instead.
				e.printStackTrace();
				syncResult.stats.numIoExceptions++;
			} finally {
				if (c != null)
					c.close();
			}  
		}

		// Sent on every path, including when the network check failed or an exception was caught
		// above.
		i.putExtra("syncStatus", "complete");    		
		getContext().sendBroadcast(i);

	}



	/**
	 * Runs in two phases that share one RestClient. The push phase reads the whole local sync
	 * queue, builds a JSON array of registeredParticipants entries and posts it as "sync-data". If
	 * the server accepts it, uploaded adds and the queue are deleted. The pull phase then sends
	 * "get-syncdata" from the stored position, applies each returned add, remove or change, and
	 * stores the id of the last entry applied. The pull runs even when the push was rejected or
	 * got no response. Any exception not caught inside ends both phases at the final handler.
	 */
	public void syncAllRegistrantData(ContentProviderClient provider) {
		try {

			LLConnection llConnection = new LLConnection(getContext());
			RestClient restClient = new RestClient(llConnection.getBaseUrl());
			JSONArray jdata = new JSONArray();

			Cursor c = null;
			try {
				// The queue is read without a selection, so entries for every table and every
				// event are included.
				c = provider.query(RegistrantsProvider.Syncs.CONTENT_URI, null, null, null, null);
				
				// With an empty queue, no "sync-data" request is made and execution continues with
				// the pull.
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						DataSyncBean dataSyncBean = new DataSyncBean();
						dataSyncBean.setCursor(c);
						
						// Only queue entries for "registeredParticipants" go into the payload, and
						// entries whose removed flag is 1 add nothing. The other queue rows are
						// not sent, but the queue clear after an accepted upload deletes them too.
						if (dataSyncBean.getTableName().equals("registeredParticipants")) {
							RegistrantsBean registrantsBean = new RegistrantsBean();
						    if (dataSyncBean.getRemoved() == 1) {
						        
						    } else {
						        String[] selectionArgs = {String.valueOf(dataSyncBean.getRowId())};
                                Cursor c1 = null;
						        try {
							        // Finds the local registrant the queue entry points at,
							        // matched by sqliteRegId equal to the entry's rowId. If that
							        // row no longer exists, the entry adds nothing to the payload.
							        c1 = provider.query(RegistrantsProvider.Registrants.CONTENT_URI, null, "sqliteRegId=?", selectionArgs, null);
							        if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
								        registrantsBean.setCursor(c1);
								
								        try {
									        // Each payload element is the queue entry's own JSON
									        // with a "data" object added. That object holds
									        // "registration" and, when the registrant has a local
									        // user id other than -1 and that user row exists,
									        // "user".
									        JSONObject jsonObject1 = dataSyncBean.toJSON();
									        JSONObject jsonObject2 = new JSONObject();
									        jsonObject2.put("registration", registrantsBean.toJSON());
                                            Cursor c2 = null;
                                            try {
									            if (registrantsBean.getLocalUserId() != -1) {
										            String[] selectionArgs1 = {String.valueOf(registrantsBean.getLocalUserId())};
										            c2 = provider.query(RegistrantsProvider.Users.CONTENT_URI, null, "id=?", selectionArgs1, null);
										            if (c2 != null && c2.getCount() > 0 && c2.moveToFirst()) {
											            UserBean userBean = new UserBean();
											            userBean.setCursor(c2);
											            jsonObject2.put("user", userBean.toJSON());
										            }
									            }
                                            } finally {
                                                if (c2 != null) c2.close();
                                            }
									        jsonObject1.put("data", jsonObject2);
									        jdata.put(jsonObject1);

								        } catch (JSONException e) {
									        e.printStackTrace();
								        }
							        }
						        } finally {
							        if (c1 != null) c1.close();
						        }
					        }
                        }
					}
					// The upload request is built only when the queue had rows. Its authentication
					// fields come from LLConnection, as in the other requests in this class.
					Request request = new Request("sync-data");
					request.addParam("postTime", llConnection.getPublicKey());
					request.addParam("hash", llConnection.getApiHash());
					// The token from the sync extras wins. When it is null or empty, the
					// "user_token" preference is used, and if that is missing too, an empty string
					// is sent. deviceId follows the same rule below.
					if (userToken != null && !userToken.isEmpty()) {
						request.addParam("token", userToken);
					} else {
						request.addParam("token", Utility.getStringPreference(getContext(), "user_token", ""));
					}


					if (deviceId != null && !deviceId.isEmpty()) {
						request.addParam("deviceId", deviceId);
					} else {
						request.addParam("deviceId", Utility.getStringPreference(getContext(), "deviceId", ""));
					}


					// The whole payload travels as one string parameter, the serialized JSON
					// array, for example "[{...},{...}]", or "[]" when every queue row was
					// skipped.
					request.addParam("syncData", jdata.toString());
					request.addParam("systemId", "3");

                    //Sync data up to database
					Response response = restClient.post(request);
					if (response != null) {
						String resp = response.getResponse();

						// getString and getJSONObject throw when a key is missing. A reply without
						// "errorMessage", "isError" or "loginDetails" therefore goes to the outer
						// catch, which skips the pull phase for this run.
						JSONObject jObject = new JSONObject(resp);
						LoginDataBean loginDataBean = new LoginDataBean();
						loginDataBean.setErrorMessage(jObject.getString("errorMessage"));
						loginDataBean.setIsError(jObject.getString("isError"));
						JSONObject loginObject = jObject.getJSONObject("loginDetails");
						loginDataBean.setDeviceId(loginObject.getString("deviceId"));
						loginDataBean.setId(loginObject.getString("id"));
						loginDataBean.setToken(loginObject.getString("token"));
						loginDataBean.setUserId(loginObject.getString("userId"));

						// The upload counts as accepted only when "isError" is "false" in any
						// letter case and the returned token is non-empty.
						if (loginDataBean.getIsError().equalsIgnoreCase("false") && (loginDataBean.getToken() != null && !loginDataBean.getToken().isEmpty())) {

							// Walks the payload that was sent, not the server reply. It reads the
							// method, tableName and rowId keys that DataSyncBean.toJSON put there.
							// Each uploaded "add" for registeredParticipants has its local row
							// deleted by sqliteRegId. Rows sent for other methods stay in place.
							for (int k = 0; k < jdata.length(); k++) {
								JSONObject jObjectCR = jdata.getJSONObject(k);
								String method = jObjectCR.getString("method");

								if (method.equals("add")) {
									String tableName = jObjectCR.getString("tableName");

									if (tableName.equals("registeredParticipants")) {
										String[] selectionArgs = {jObjectCR.getString("rowId")};
										provider.delete(RegistrantsProvider.Registrants.CONTENT_URI, "sqliteRegId=?", selectionArgs);

									}
								}

							}
							// This clears the whole sync queue, also when nothing in it was left
							// to send.
							provider.delete(RegistrantsProvider.Syncs.CONTENT_URI, null, null);

						} else {

							// When the login is rejected, the queue and the local rows are kept
							// for the next run. This path is not counted in the sync statistics,
							// and the pull below still runs.
							FirebaseCrash.report(new Exception("Incorrect login in syncAllRegistrantData in sync. API response: " + response.toString()));
							Intent i = new Intent("com.fenbetra.registrantsync");
							i.putExtra("receiverType", 0);

							i.putExtra("syncStatus", "message");
							i.putExtra("msg", "Login Error");

							getContext().sendBroadcast(i);


						}
					} else {
					    // A null response is counted as an I/O error and leaves the queue intact
					    // so the entries are sent again next time. The pull phase still runs
					    // afterwards.
					    FirebaseCrash.report(new Exception("Null response from syncAllRegistrantData in sync."));
					    markSyncError();
					    Intent i = new Intent("com.fenbetra.registrantsync");
					    i.putExtra("receiverType", 0);
					    i.putExtra("syncStatus", "message");
					    i.putExtra("msg", "Error 1. Maybe reload.");
					    getContext().sendBroadcast(i);


					}
				}
			} finally {
				// The queue cursor is closed before the pull starts, whether or not the upload
				// path threw.
				if (c != null) c.close();
			}


			Request request = new Request("get-syncdata");
			// Both values come from earlier runs. getAllRegistrantData writes the time string and
			// the server's syncId, and updateSyncId stores the last applied pull entry. The
			// defaults "" and -1 apply when neither has been stored.
			String fromTime = Utility.getStringPreference(getContext(), "registrantsSyncTime", "");
            int fromId = Utility.getIntPreference(getContext(), "registrantsSyncId", -1);

			
			request.addParam("postTime", llConnection.getPublicKey());
			request.addParam("hash", llConnection.getApiHash());

			if (userToken != null && !userToken.isEmpty()) {
				request.addParam("token", userToken);
			} else {
				request.addParam("token", Utility.getStringPreference(getContext(), "user_token", ""));
			}

			if (deviceId != null && !deviceId.isEmpty()) {
				request.addParam("deviceId", deviceId);
			} else {
				request.addParam("deviceId", Utility.getStringPreference(getContext(), "deviceId", ""));
			}
			request.addParam("tableName", "registeredParticipants");
			// deviceTime carries the same public-key value that is sent as postTime.
			request.addParam("deviceTime", llConnection.getPublicKey());

			// fromId is always sent, and fromTime only when no id is stored. For example, a stored
			// id of 57 sends fromId=57 alone. A stored id of -1 sends fromId=-1 together with the
			// time string written by the last full reload.
			request.addParam("fromId", String.valueOf(fromId));

			if (fromId == -1) {
                request.addParam("fromTime", fromTime);
            }

			request.addParam("eventId", String.valueOf(eventId));
			request.addParam("systemId", "3");


			Response response = restClient.get(request);
			if (response != null) {
				String resp = response.getResponse();

				JSONObject jObject = new JSONObject(resp);
				LoginDataBean loginDataBean = new LoginDataBean();
				loginDataBean.setErrorMessage(jObject.getString("errorMessage"));
				loginDataBean.setIsError(jObject.getString("isError"));
				JSONObject loginObject = jObject.getJSONObject("loginDetails");
				loginDataBean.setDeviceId(loginObject.getString("deviceId"));
				loginDataBean.setId(loginObject.getString("id"));
				loginDataBean.setToken(loginObject.getString("token"));
				loginDataBean.setUserId(loginObject.getString("userId"));

				// Same acceptance rule as for the upload: "isError" must equal "false" ignoring
				// case, and the token must be non-empty.
				if (loginDataBean.getIsError().equalsIgnoreCase("false") && (loginDataBean.getToken() != null && !loginDataBean.getToken().isEmpty())) {

					JSONArray jArray = jObject.getJSONArray("data");

					// getJSONArray throws when "data" is absent. In that case the outer catch
					// handles it and the stored sync id is not rewritten.
					if (jArray != null && jArray.length() > 0) {
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject dataObject = jArray.getJSONObject(j);
                            String method = dataObject.getString("method");
                            // For "remove" entries, "data" holds the registrant's numeric id. For
                            // add and change entries it holds an object, so optInt falls back to 0
                            // and rowId becomes "0". rowId is read only by the remove case.
                            String rowId = String.valueOf(dataObject.optInt("data"));
                            try {

                                // For "remove" entries item stays this empty object, so the three
                                // optJSONArray lookups below return null for them.
                                JSONObject item = new JSONObject();

                                ContentValues values = null;
                                ContentValues userValues = null;
                                int olderUserId = -1;

								if (!method.equals("remove")) {
									item = dataObject.getJSONObject("data");

									JSONObject regObj = item.getJSONObject("registration");
                                    // optInt gives 0 when "id" is missing. Most other fields use
                                    // getInt or getString, which throw JSONException when a field
                                    // is missing. That exception reaches the catch below and stops
                                    // the whole loop.
                                    int id = regObj.optInt("id");

									values = new ContentValues();

                                    values.put("regId", id);
									values.put("userId", regObj.getInt("userId"));
									values.put("eventId", regObj.getInt("eventId"));
									values.put("tagId", regObj.optString("tagId"));
									values.put("classId", regObj.getInt("classId"));
									values.put("className", regObj.getString("className"));
									values.put("number", regObj.getString("number"));
									values.put("brand", regObj.getString("brand"));
									values.put("emergencyPOC", regObj.getString("emergencyPOC"));
									values.put("pocPhone", regObj.getString("pocPhone"));
									values.put("comments", regObj.getString("comments"));
									values.put("token", regObj.getString("token"));
									values.put("notes", regObj.getString("notes"));
									values.put("createdDate", regObj.getString("createdDate"));
									values.put("sponsors", regObj.getString("sponsors"));
									values.put("clubName", regObj.getString("clubName"));
									values.put("seriesNumber", regObj.getString("seriesNumber"));
									values.put("amaNumber", regObj.getString("amaNumber"));
									values.put("amaExpiration", regObj.getString("amaExpiration"));
									values.put("waitingForGroup", regObj.getInt("waitingForGroup"));
									values.put("preferredRow", regObj.getString("preferredRow"));
									values.put("preapprovedPaypal", regObj.getString("preapprovedPaypal"));
									values.put("buddiesArray", regObj.getString("buddiesArray"));
									values.put("waitingList", regObj.getInt("waitingList"));
									values.put("feesArray", regObj.getString("feesArray"));
									values.put("needRefund", regObj.getInt("needRefund"));
									values.put("inPayment", regObj.getInt("inPayment"));
									values.put("status", regObj.getString("status"));
									values.put("processing", regObj.getInt("processing"));
									values.put("vehicle", regObj.getString("vehicle"));
									values.put("tagWritten", regObj.getInt("tagWritten"));
									
									// getString turns a JSON null into the text "null", which is
									// stored as -1. Any other value must parse as an int.
									if (regObj.getString("registeredBy").equals("null")) {
										values.put("registeredBy", -1);
									} else {
										values.put("registeredBy", regObj.getInt("registeredBy"));
									}
										
									values.put("updated", regObj.getString("updated"));

									// The user block has its own catch, so a missing "user" object
									// leaves userValues null and the registrant is still written.
									// If a later field such as "phone" is missing, userValues
									// keeps the fields put so far and the switch below still
									// writes it.
									try {
                                        JSONObject userObj = item.getJSONObject("user");
                                        if (userObj != null && userObj.length() > 0) {

                                            olderUserId = userObj.optInt("id");

                                            userValues = new ContentValues();

                                            userValues.put("userId", userObj.optInt("id"));
                                            userValues.put("firstName", userObj.optString("firstName"));
                                            userValues.put("lastName", userObj.optString("lastName"));
                                            userValues.put("phone", userObj.getString("phone"));
                                            userValues.put("birthday", userObj.getString("birthday"));
                                            userValues.put("emailAddress", userObj.getString("emailAddress"));
                                            userValues.put("address", userObj.getString("address"));
                                            userValues.put("country", userObj.getString("country"));
                                            userValues.put("state", userObj.getString("state"));
                                            userValues.put("city", userObj.getString("city"));
                                            userValues.put("zip", userObj.getString("zip"));
                                            userValues.put("image", userObj.getString("image"));
                                            userValues.put("updated", userObj.getString("updated"));

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }


                                }

                                // All three scoring arrays are optional. A missing key yields null
                                // and the matching loop is skipped.
                                JSONArray scoringGroups = item.optJSONArray("scoringGroups");
                                JSONArray scoringGroupLink = item.optJSONArray("scoringGroupLink");
                                JSONArray scoringGroupParticipant = item.optJSONArray("scoringGroupParticipant");

								// An unknown method value matches no case and writes nothing, but
								// fromId still advances past that entry after the switch.
								switch (method) {
									case "add": {
										if (values != null) provider.insert(RegistrantsProvider.Registrants.CONTENT_URI, values);
                                        if (userValues != null) provider.insert(RegistrantsProvider.Users.CONTENT_URI, userValues);
										// Tags are replaced per user. All stored tags for the
										// userId of the first element are deleted, then every
										// element is inserted. For example, tags A and B for user
										// 5 delete every user-5 tag and insert exactly A and B.
										JSONArray regUserTagArray = item.optJSONArray("tags");
										if (regUserTagArray != null && regUserTagArray.length() > 0) {
											String[] selectionArgs = {regUserTagArray.optJSONObject(0).getString("userId")};
											provider.delete(RegistrantsProvider.Tags.CONTENT_URI, "userId=?", selectionArgs);
											for (int k=0; k < regUserTagArray.length(); k++) {
												JSONObject tObj = regUserTagArray.optJSONObject(k);
												String tagId = tObj.getString("tagId");
												ContentValues tagValues = new ContentValues();

												tagValues.put("tagId", tagId);
												tagValues.put("userId", tObj.getString("userId"));

												provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), tagValues);
											}
										}


                                        //Scoring Add
                                        if (scoringGroups != null) {
                                            for (int k = 0; k < scoringGroups.length(); k++) {
                                                JSONObject scoringGroupObj = scoringGroups.optJSONObject(k);
                                                int scoringGroupId = scoringGroupObj.optInt("id");


                                                ContentValues scoringGroupValues = new ContentValues();

                                                scoringGroupValues.put("id", scoringGroupId);
                                                scoringGroupValues.put("eventsId", scoringGroupObj.optInt("eventsId"));
                                                scoringGroupValues.put("scoringGroupName", scoringGroupObj.optString("scoringGroupName"));
                                                scoringGroupValues.put("createdTime", scoringGroupObj.optString("createdTime"));
                                                scoringGroupValues.put("updatedTime", scoringGroupObj.optString("updatedTime"));
                                                scoringGroupValues.put("isScored", scoringGroupObj.optInt("isScored"));
                                                scoringGroupValues.put("groupType", scoringGroupObj.optString("groupType"));

                                                // groups are shared by riders: one stored row each
                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups/" + scoringGroupId), null, null);
                                                provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), scoringGroupValues);
                                            }

                                        }

                                        // Each link row is deleted by its id before it is
                                        // inserted, so receiving the same link again keeps a
                                        // single stored copy.
                                        if (scoringGroupLink != null) {
                                            for (int k = 0; k < scoringGroupLink.length(); k++) {
                                                JSONObject scoringGroupLinkObj = scoringGroupLink.optJSONObject(k);
                                                int linkId = scoringGroupLinkObj.optInt("id");


                                                ContentValues scoringGroupLinkValues = new ContentValues();

                                                scoringGroupLinkValues.put("id", linkId);
                                                scoringGroupLinkValues.put("scoringGroupsIdParent", scoringGroupLinkObj.optInt("scoringGroupsIdParent"));
                                                scoringGroupLinkValues.put("scoringGroupsIdChild", scoringGroupLinkObj.optInt("scoringGroupsIdChild"));

                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink/" + linkId), null, null);
                                                provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink"), scoringGroupLinkValues);
                                            }

                                        }

                                        // In the add case, participant rows are inserted without
                                        // deleting by id first. The change case below deletes by
                                        // id before inserting.
                                        if (scoringGroupParticipant != null) {
                                            for (int k = 0; k < scoringGroupParticipant.length(); k++) {
                                                JSONObject scoringGroupParticipantObj = scoringGroupParticipant.optJSONObject(k);
                                                int scoringGroupParticipantId = scoringGroupParticipantObj.optInt("id");


                                                ContentValues scoringGroupParticipantValues = new ContentValues();

                                                scoringGroupParticipantValues.put("id", scoringGroupParticipantId);
                                                scoringGroupParticipantValues.put("scoringGroupId", scoringGroupParticipantObj.optInt("scoringGroupId"));
                                                scoringGroupParticipantValues.put("participantsId", scoringGroupParticipantObj.optInt("participantsId"));
                                                scoringGroupParticipantValues.put("userId", scoringGroupParticipantObj.optInt("userId"));
                                                scoringGroupParticipantValues.put("registeredParticipantsId", scoringGroupParticipantObj.optInt("registeredParticipantsId"));
                                                scoringGroupParticipantValues.put("racesId", scoringGroupParticipantObj.optInt("racesId"));
                                                scoringGroupParticipantValues.put("grpPartSecPos", scoringGroupParticipantObj.optInt("grpPartSecPos"));
                                                scoringGroupParticipantValues.put("grpPartPos", scoringGroupParticipantObj.optInt("grpPartPos"));
                                                scoringGroupParticipantValues.put("updatedTime", scoringGroupParticipantObj.optString("updatedTime"));

                                                provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant"), scoringGroupParticipantValues);
                                            }

                                        }



									}
									break;

									// Finds the user of the local registrant addressed by rowId.
									// It deletes that user's rows and tags, then the registrant
									// itself. If no local registrant exists, nothing is deleted. A
									// RemoteException here is caught locally, so the loop
									// continues and fromId still advances.
									case "remove":
                                        String[] sc = {"userId"};
                                        Cursor cur = null;
                                        try {
                                            // The projection asks only for "userId", which is why
                                            // the value is read from column index 0 below.
                                            cur = provider.query(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants/" + rowId), sc, null, null, null);
                                            if (cur != null && cur.getCount() > 0) {

                                                if (cur.moveToFirst()) {

                                                    int userId = cur.getInt(0);
                                                    String[] s = {String.valueOf(userId)};
                                                    provider.delete(RegistrantsProvider.Users.CONTENT_URI, "userId=?", s);
                                                    provider.delete(RegistrantsProvider.Tags.CONTENT_URI, "userId=?", s);
                                                    provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants/" + rowId), null, null);
                                                }
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (cur != null) cur.close();

                                        }

                                        //Scoring Remove
                                        if (scoringGroups != null) {
                                            for (int k = 0; k < scoringGroups.length(); k++) {
                                                int regId = scoringGroups.optJSONObject(k).optInt("id");

                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups/" + regId), null, null);
                                            }

                                        }

                                        if (scoringGroupLink != null) {
                                            for (int k = 0; k < scoringGroupLink.length(); k++) {
                                                int regId = scoringGroupLink.optJSONObject(k).optInt("id");

                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink/" + regId), null, null);
                                            }

                                        }

                                        if (scoringGroupParticipant != null) {
                                            for (int k = 0; k < scoringGroupParticipant.length(); k++) {
                                                int regId = scoringGroupParticipant.optJSONObject(k).optInt("id");

                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant/" + regId), null, null);
                                            }

                                        }


										break;
									case "change":
										// The registrant is addressed by the server id in the URI
										// path, "registrants/<regId>", and the user below by
										// "users/<userId>". An entry without a "user" object
										// leaves userValues null and changes only the
										// registration.
										if (values != null) provider.update(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants/" + values.get("regId")), values, null, null);
										if (userValues != null) {
											String[] s = {String.valueOf(olderUserId)};
											provider.update(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "users/" + userValues.get("userId")), userValues, null, null);

										}
										// Replaces the user's tag set the same way as the add
										// case: delete by the first element's userId, then insert
										// every element.
										JSONArray regUserTagArray = item.optJSONArray("tags");
										if (regUserTagArray != null && regUserTagArray.length() > 0) {
											String[] selectionArgs = {regUserTagArray.optJSONObject(0).getString("userId")};
											provider.delete(RegistrantsProvider.Tags.CONTENT_URI, "userId=?", selectionArgs);
											for (int k=0; k < regUserTagArray.length(); k++) {
												JSONObject tObj = regUserTagArray.optJSONObject(k);
												String tagId = tObj.getString("tagId");
												ContentValues tagValues = new ContentValues();

												tagValues.put("tagId", tagId);
												tagValues.put("userId", tObj.getString("userId"));

												provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), tagValues);
											}
										}

                                        //Scoring Update
                                        if (scoringGroups != null) {
                                            for (int k = 0; k < scoringGroups.length(); k++) {
                                                JSONObject scoringGroupObj = scoringGroups.optJSONObject(k);
                                                int scoringGroupId = scoringGroupObj.optInt("id");


                                                ContentValues scoringGroupValues = new ContentValues();

                                                scoringGroupValues.put("id", scoringGroupId);
                                                scoringGroupValues.put("eventsId", scoringGroupObj.optInt("eventsId"));
                                                scoringGroupValues.put("scoringGroupName", scoringGroupObj.optString("scoringGroupName"));
                                                scoringGroupValues.put("createdTime", scoringGroupObj.optString("createdTime"));
                                                scoringGroupValues.put("updatedTime", scoringGroupObj.optString("updatedTime"));
                                                scoringGroupValues.put("isScored", scoringGroupObj.optInt("isScored"));
                                                scoringGroupValues.put("groupType", scoringGroupObj.optString("groupType"));

                                                // the provider updates no scoring rows: the changed row replaces the stored one
                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups/" + scoringGroupId), null, null);
                                                provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), scoringGroupValues);
                                            }

                                        }

                                        if (scoringGroupLink != null) {
                                            for (int k = 0; k < scoringGroupLink.length(); k++) {
                                                JSONObject scoringGroupLinkObj = scoringGroupLink.optJSONObject(k);
                                                int linkId = scoringGroupLinkObj.optInt("id");


                                                ContentValues scoringGroupLinkValues = new ContentValues();

                                                scoringGroupLinkValues.put("id", linkId);
                                                scoringGroupLinkValues.put("scoringGroupsIdParent", scoringGroupLinkObj.optInt("scoringGroupsIdParent"));
                                                scoringGroupLinkValues.put("scoringGroupsIdChild", scoringGroupLinkObj.optInt("scoringGroupsIdChild"));

                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink/" + linkId), null, null);
                                                provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink"), scoringGroupLinkValues);
                                            }

                                        }

                                        if (scoringGroupParticipant != null) {
                                            for (int k = 0; k < scoringGroupParticipant.length(); k++) {
                                                JSONObject scoringGroupParticipantObj = scoringGroupParticipant.optJSONObject(k);
                                                int scoringGroupParticipantId = scoringGroupParticipantObj.optInt("id");


                                                ContentValues scoringGroupParticipantValues = new ContentValues();

                                                scoringGroupParticipantValues.put("id", scoringGroupParticipantId);
                                                scoringGroupParticipantValues.put("scoringGroupId", scoringGroupParticipantObj.optInt("scoringGroupId"));
                                                scoringGroupParticipantValues.put("participantsId", scoringGroupParticipantObj.optInt("participantsId"));
                                                scoringGroupParticipantValues.put("userId", scoringGroupParticipantObj.optInt("userId"));
                                                scoringGroupParticipantValues.put("registeredParticipantsId", scoringGroupParticipantObj.optInt("registeredParticipantsId"));
                                                scoringGroupParticipantValues.put("racesId", scoringGroupParticipantObj.optInt("racesId"));
                                                scoringGroupParticipantValues.put("grpPartSecPos", scoringGroupParticipantObj.optInt("grpPartSecPos"));
                                                scoringGroupParticipantValues.put("grpPartPos", scoringGroupParticipantObj.optInt("grpPartPos"));
                                                scoringGroupParticipantValues.put("updatedTime", scoringGroupParticipantObj.optString("updatedTime"));

                                                // In this case participant rows are replaced by id,
                                                // delete then insert, like groups and links.
                                                provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant/" + scoringGroupParticipantId), null, null);
                                                provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant"), scoringGroupParticipantValues);
                                            }

                                        }




										break;
								}
								// Reached only when the entry raised no JSONException. For
								// example, with server entries 101, 102 and 103 and a malformed
								// 103, fromId ends at 102.
								fromId = dataObject.getInt("id");

							} catch (JSONException ej) {
								ej.printStackTrace();
								// A JSON error is reported, broadcast as "Error 2", and ends the
								// loop. The position reached so far is still saved below. A
								// RemoteException from the provider is not caught here: it reaches
								// the outer catch and no id is saved.
								FirebaseCrash.report(new Exception("JSON error receiving server changes. Error: " + ej.getMessage()));

								Intent i = new Intent("com.fenbetra.registrantsync");
								i.putExtra("receiverType", 0);


								i.putExtra("syncStatus", "message");
								i.putExtra("msg", "Error 2. Maybe reload.");
								getContext().sendBroadcast(i);
								break;
							}

                        }

                    }

                    // After the loop, fromId holds the "id" of the last server entry applied. A
                    // JSON error stops the loop before that entry, so the next get-syncdata call
                    // asks for it again. When "data" is empty,
                    // fromId keeps the value read from preferences, so the stored id stays the
                    // same.
                    int newSyncId = fromId;
                    // Saved on the accepted path even when the loop stopped early. A later full
                    // reload overwrites this preference with the server's syncId, or with -1.
                    updateSyncId(newSyncId);

				} else {

					// When the login is rejected, no server change is applied and the stored sync
					// id is left as it was.
					FirebaseCrash.report(new Exception("Incorrect login in syncAllRegistrantData in sync. 2. API response: " + response.toString()));
					Intent i = new Intent("com.fenbetra.registrantsync");
					i.putExtra("receiverType", 0);


					i.putExtra("syncStatus", "message");
					i.putExtra("msg", "Login Error");
					getContext().sendBroadcast(i);
				}
			} else {
				// A null pull response is counted as an I/O error and leaves the stored position
				// unchanged.
				FirebaseCrash.report(new Exception("NULL in syncAllRegistrantData in sync. 2."));
				markSyncError();
				Intent i = new Intent("com.fenbetra.registrantsync");
				i.putExtra("receiverType", 0);


				i.putExtra("syncStatus", "message");
				i.putExtra("msg", "Error 3. Maybe reload.");
				getContext().sendBroadcast(i);

			}


		} catch (Exception e) {
			e.printStackTrace();
			// Catches everything not handled above, such as a missing top-level key or a
			// RemoteException from a provider write. It reports and counts the error. Whatever the
			// provider has already written stays in place.
			FirebaseCrash.report(new Exception("SyncAllRegistrantData sync error. Error: " + e.getMessage()));
			markSyncError();

		}
	}

	/**
	 * Builds the time from the device's local calendar with no zero padding. Calendar.MONTH is
	 * zero-based, so month 2 is written as 3, and 9:07:03 as "9:7:3". This string is what a later
	 * pull sends as fromTime when no sync id is stored.
	 */
	public void updateSyncTime() {
		Calendar cal = Calendar.getInstance();
		String dateStr = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" +cal.get(Calendar.SECOND); 
		Utility.setStringPreference(getContext(), "registrantsSyncTime", dateStr);

	}

	/**
	 * Stores the pull position that syncAllRegistrantData reads as fromId on its next run.
	 */
	public void updateSyncId(int syncId) {
		Utility.setIntPreference(getContext(), "registrantsSyncId", syncId);
	}

	/**
	 * mSyncResult is set only by onPerformSync. The null check keeps these helpers from failing if
	 * they are called before any sync has run.
	 */
	private void markSyncError() {
		if (mSyncResult != null) mSyncResult.stats.numIoExceptions++;
	}

	/**
	 * Deletes the registrant, user, tag and scoring tables before any network call, so a failed
	 * request leaves them empty until a later reload succeeds. It then requests "get-registrants"
	 * for eventId. It saves the sync time and the server's syncId as the starting point for later
	 * incremental pulls. Each returned record is inserted as a registrant, a user, tags and
	 * scoring rows.
	 */
	public void getAllRegistrantData(ContentProviderClient provider) {

		try {

			//Delete previous data
			provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants"), null, null);
			provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "users"), null, null); 
			provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), null, null);
            provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), null, null);
            provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink"), null, null);
            provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant"), null, null);


			//Set up REST call
			LLConnection llConnection = new LLConnection(getContext());
			RestClient restClient = new RestClient(llConnection.getBaseUrl());
			Request request = new Request("get-registrants");
			request.addParam("postTime", llConnection.getPublicKey());
			request.addParam("hash", llConnection.getApiHash());


			if (userToken != null && !userToken.isEmpty()) {
				request.addParam("token", userToken);
			} else {
				request.addParam("token", Utility.getStringPreference(getContext(), "user_token", ""));
			}




			if (deviceId != null && !deviceId.isEmpty()) {
				request.addParam("deviceId", deviceId);
			} else {
				request.addParam("deviceId", Utility.getStringPreference(getContext(), "deviceId", ""));
			}

			request.addParam("eventId", String.valueOf(eventId));
			request.addParam("systemId", "3");
            //Get all records
			Response response = restClient.get(request);
			// The sync time is saved right after the call and before the response is checked, so a
			// null or rejected response still moves the stored time forward.
			updateSyncTime();
			if (response != null) {
				String resp = response.getResponse();

				JSONObject jObject = new JSONObject(resp);
				LoginDataBean loginDataBean = new LoginDataBean();
				loginDataBean.setErrorMessage(jObject.getString("errorMessage"));
				loginDataBean.setIsError(jObject.getString("isError"));
				// isNull is true for a missing key as well as a JSON null. Both store -1, which
				// makes the next incremental pull send fromTime. A value such as 340 makes the
				// next pull start from fromId=340. This runs before the login check, so a rejected
				// login still stores it.
				if (!jObject.isNull("syncId")) {
					updateSyncId(jObject.getInt("syncId"));
				} else {
                    updateSyncId(-1);
                }
				JSONObject loginObject = jObject.getJSONObject("loginDetails");
				loginDataBean.setDeviceId(loginObject.getString("deviceId"));
				loginDataBean.setId(loginObject.getString("id"));
				loginDataBean.setToken(loginObject.getString("token"));
				loginDataBean.setUserId(loginObject.getString("userId"));

				// Same acceptance rule as the incremental sync. TextUtils.isEmpty covers both a
				// null and an empty token.
				if (loginDataBean.getIsError().equalsIgnoreCase("false") && (!TextUtils.isEmpty(loginDataBean.getToken()))) {

					JSONArray jArray = jObject.getJSONArray("data");

					if (jArray != null && jArray.length() > 0) {
						for (int j = 0; j < jArray.length(); j++) {
                            // The try covers a single record. A failure skips the rest of that
                            // record only, and rows already inserted for it stay. For example, the
                            // registrant is kept when its "user" object is missing.
                            try {
                                JSONObject dataObject = jArray.getJSONObject(j);
                                JSONObject regObj = dataObject.getJSONObject("registration");

								ContentValues values = new ContentValues();

                                values.put("regId", regObj.getInt("id"));
								values.put("userId", regObj.getInt("userId"));
								values.put("eventId", regObj.getInt("eventId"));
								values.put("tagId", regObj.optString("tagId"));
								values.put("classId", regObj.getInt("classId"));
								values.put("className", regObj.getString("className"));
								values.put("number", regObj.getString("number"));
								values.put("brand", regObj.getString("brand"));
								values.put("emergencyPOC", regObj.getString("emergencyPOC"));
								values.put("pocPhone", regObj.getString("pocPhone"));
								values.put("comments", regObj.getString("comments"));
								values.put("token", regObj.getString("token"));
								values.put("notes", regObj.getString("notes"));
								values.put("createdDate", regObj.getString("createdDate"));
								values.put("sponsors", regObj.getString("sponsors"));
								values.put("clubName", regObj.getString("clubName"));
								values.put("seriesNumber", regObj.getString("seriesNumber"));
								values.put("amaNumber", regObj.getString("amaNumber"));
								values.put("amaExpiration", regObj.getString("amaExpiration"));
								values.put("waitingForGroup", regObj.getInt("waitingForGroup"));
								values.put("preferredRow", regObj.getString("preferredRow"));
								values.put("preapprovedPaypal", regObj.getString("preapprovedPaypal"));
								values.put("buddiesArray", regObj.getString("buddiesArray"));
								values.put("waitingList", regObj.getInt("waitingList"));
								values.put("feesArray", regObj.getString("feesArray"));
								values.put("needRefund", regObj.getInt("needRefund"));
								values.put("inPayment", regObj.getInt("inPayment"));
								values.put("status", regObj.getString("status"));
								values.put("processing", regObj.getInt("processing"));
								values.put("vehicle", regObj.getString("vehicle"));
								
								// Here "tagWritten" is optional. In the incremental pull it is
								// read with getInt and must be present.
								if (regObj.has("tagWritten")) {
									values.put("tagWritten", regObj.getInt("tagWritten"));
								}
								if (regObj.getString("registeredBy").equals("null")) {
									values.put("registeredBy", -1);
								} else {
									values.put("registeredBy", regObj.getInt("registeredBy"));
								}
									
								values.put("updated", regObj.getString("updated"));

								provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants"), values);


                                // Unlike the incremental pull, the "user" object is required. If
                                // it is missing, the exception is thrown after the registrant row
                                // has been inserted.
                                JSONObject userObj = dataObject.getJSONObject("user");

								ContentValues userValues = new ContentValues();

                                userValues.put("userId", userObj.getInt("id"));
								userValues.put("firstName", userObj.optString("firstName"));
								userValues.put("lastName", userObj.optString("lastName"));
								userValues.put("phone", userObj.getString("phone"));
								userValues.put("birthday", userObj.getString("birthday"));
								userValues.put("emailAddress", userObj.getString("emailAddress"));
								userValues.put("address", userObj.getString("address"));
								userValues.put("country", userObj.getString("country"));
								userValues.put("state", userObj.getString("state"));
								userValues.put("city", userObj.getString("city"));
								userValues.put("zip", userObj.getString("zip"));
								userValues.put("image", userObj.getString("image"));
								userValues.put("updated", userObj.getString("updated"));

								provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "users"), userValues);

                                JSONArray regUserTagArray = dataObject.optJSONArray("tags");
                                // The tag tables were emptied above, so tags are simply inserted
                                // here without a per-user delete.
                                if (regUserTagArray != null && regUserTagArray.length() > 0) {
                                    for (int k = 0; k < regUserTagArray.length(); k++) {
                                        JSONObject tObj = regUserTagArray.optJSONObject(k);
                                        String tagId = tObj.getString("tagId");
                                        ContentValues tagValues = new ContentValues();

                                        tagValues.put("tagId", tagId);
                                        tagValues.put("userId", tObj.getString("userId"));

                                        provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), tagValues);
                                    }

                                }

                                //Scoring
                                JSONArray scoringGroups = dataObject.optJSONArray("scoringGroups");
                                // The null check sits in the loop condition, so a record without
                                // scoring groups runs zero iterations.
                                for (int k = 0; scoringGroups != null && k < scoringGroups.length(); k++) {
                                    JSONObject scoringGroupObj = scoringGroups.optJSONObject(k);


                                    ContentValues scoringGroupValues = new ContentValues();

                                    scoringGroupValues.put("id", scoringGroupObj.optInt("id"));
                                    scoringGroupValues.put("eventsId", scoringGroupObj.optInt("eventsId"));
                                    scoringGroupValues.put("scoringGroupName", scoringGroupObj.optString("scoringGroupName"));
                                    scoringGroupValues.put("createdTime", scoringGroupObj.optString("createdTime"));
                                    scoringGroupValues.put("updatedTime", scoringGroupObj.optString("updatedTime"));
                                    scoringGroupValues.put("isScored", scoringGroupObj.optInt("isScored"));
                                    scoringGroupValues.put("groupType", scoringGroupObj.optString("groupType"));

                                    // groups are shared by riders: one stored row each
                                    provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups/" + scoringGroupObj.optInt("id")), null, null);
                                    provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), scoringGroupValues);
                                }

                                JSONArray scoringGroupLink = dataObject.optJSONArray("scoringGroupLink");
                                for (int k = 0; scoringGroupLink != null && k < scoringGroupLink.length(); k++) {
                                    JSONObject scoringGroupLinkObj = scoringGroupLink.optJSONObject(k);


                                    ContentValues scoringGroupLinkValues = new ContentValues();

                                    scoringGroupLinkValues.put("id", scoringGroupLinkObj.optInt("id"));
                                    scoringGroupLinkValues.put("scoringGroupsIdParent", scoringGroupLinkObj.optInt("scoringGroupsIdParent"));
                                    scoringGroupLinkValues.put("scoringGroupsIdChild", scoringGroupLinkObj.optInt("scoringGroupsIdChild"));

                                    // Links shared between records are replaced by id, so each
                                    // link id keeps one stored row.
                                    provider.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink/" + scoringGroupLinkObj.optInt("id")), null, null);
                                    provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink"), scoringGroupLinkValues);
                                }

                                JSONArray scoringGroupParticipant = dataObject.optJSONArray("scoringGroupParticipant");
                                for (int k = 0; scoringGroupParticipant != null && k < scoringGroupParticipant.length(); k++) {
                                    JSONObject scoringGroupParticipantObj = scoringGroupParticipant.optJSONObject(k);


                                    ContentValues scoringGroupParticipantValues = new ContentValues();

                                    scoringGroupParticipantValues.put("id", scoringGroupParticipantObj.optInt("id"));
                                    scoringGroupParticipantValues.put("scoringGroupId", scoringGroupParticipantObj.optInt("scoringGroupId"));
                                    scoringGroupParticipantValues.put("participantsId", scoringGroupParticipantObj.optInt("participantsId"));
                                    scoringGroupParticipantValues.put("userId", scoringGroupParticipantObj.optInt("userId"));
                                    scoringGroupParticipantValues.put("registeredParticipantsId", scoringGroupParticipantObj.optInt("registeredParticipantsId"));
                                    scoringGroupParticipantValues.put("racesId", scoringGroupParticipantObj.optInt("racesId"));
                                    scoringGroupParticipantValues.put("grpPartSecPos", scoringGroupParticipantObj.optInt("grpPartSecPos"));
                                    scoringGroupParticipantValues.put("grpPartPos", scoringGroupParticipantObj.optInt("grpPartPos"));
                                    scoringGroupParticipantValues.put("updatedTime", scoringGroupParticipantObj.optString("updatedTime"));

                                    // Participant rows are inserted without a delete by id. The
                                    // table was emptied at the start of this reload.
                                    provider.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant"), scoringGroupParticipantValues);
                                }
                            } catch (Exception ej) {
                                ej.printStackTrace();
                            }


                        }


					}
				} else {
					// When the login is rejected, the tables stay empty, while the sync time and
					// the sync id have already been saved.
					FirebaseCrash.report(new Exception("Incorrect login in syncAllRegistrantData in sync. 3. API response: " + response.toString()));
					Intent i = new Intent("com.fenbetra.registrantsync");
					i.putExtra("receiverType", 0);
					i.putExtra("syncStatus", "message");
					i.putExtra("msg", "Login Error");
					getContext().sendBroadcast(i);
				}

			} else {
				// A null response leaves the tables empty and the time already updated, but the
				// stored sync id unchanged. It is counted as an I/O error.
				FirebaseCrash.report(new Exception("Null in getAllRegistrants API call."));
				markSyncError();
				Intent i = new Intent("com.fenbetra.registrantsync");
				i.putExtra("receiverType", 0);
				i.putExtra("syncStatus", "message");
				i.putExtra("msg", "Error 4. Maybe reload.");
				getContext().sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Catches failures of the deletes, the request or the top-level JSON parsing. Whatever
			// was deleted or inserted before the failure stays as it is.
			FirebaseCrash.report(new Exception("Error in receiving all registrants in reg sync. Error: " + e.getMessage()));
			markSyncError();

		}
	}
}
