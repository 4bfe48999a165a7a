/*
 * Acts as the host screen that keeps the race session state (chosen event and race, check number,
 * race mode, scoring device, reader settings) that its fragments read, and passes status, scan
 * results and list refreshes to whichever fragment is attached, looked up by tag. Reader tag
 * streaming is started and stopped through background tasks. Check-out scans enter through
 * scoreCheckOut, which picks the time, rejects duplicates, appends a line to a log file, resolves
 * the rider's number and class, inserts score rows, then refreshes the check-out screen and plays
 * the sound. The session fields must be set before a scan is scored.
 */
package com.fenbetra.promoters;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.AlienBean;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.RaceClassBean;
import com.fenbetra.objects.RaceSectionsBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Options extends Activity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {
	

	/**
	 * Used as the context for reading the deviceId preference that is stamped on every score row.
	 */
	private Context optionsContext;

	/**
	 * Holds the task launched by startTagStream.
	 */
	private AsyncTask mStartTagStream;

	/**
	 * Supplies the event id passed to Utility.validateTag when tags are checked.
	 */
	public EventsBean selectedEvent;
	
	/**
	 * Static, so every instance shares it; supplies the race id for score queries and rows, and
	 * the sprint flag that puts mode 8 on the time-window duplicate check.
	 */
	public static RacesBean selectedRace;
	/**
	 * In race mode 5 the last section's toCheck is taken as the end check, so this must hold at
	 * least one section then.
	 */
	public ArrayList<RaceSectionsBean> sections;
	/**
	 * When a registrant has several entries, the first entry whose class id appears here decides
	 * the number and class stored on the score.
	 */
	public ArrayList<RaceClassBean> raceClassesList;

	/**
	 * Mode 6, or mode 8 with a sprint race, detects duplicates by time window; mode 5 adds the
	 * mirrored "in" row and log line.
	 */
	public Integer raceModeInt;

	/**
	 * In mode 5, when true, each check-out below the end check is also stored as an "in" at the
	 * same time.
	 */
	public Boolean combineChecks;
	

	/**
	 * endTagStream stops this service first if it is running.
	 */
	public MessageListenerService tagService;

	/**
	 * Passed unchanged to Utility.validateTag.
	 */
	private int oneTimeTags;

	/**
	 * When true, the raw tag id is taken as the participant id and Utility.validateTag is skipped.
	 */
	public boolean use_racetimer;

	/**
	 * startTagStream unboxes this outside its try block, so it must be non-null before that call.
	 */
	public Boolean alienStatus;

	/**
	 * Replaced with a new player each time the score sound plays.
	 */
	private MediaPlayer chirp;


	/**
	 * Copied onto every score row this activity inserts, along with lng.
	 */
	private Double lat;
	private Double lng;

	/**
	 * Set to the rider id of the last non-duplicate scan on a scoring screen.
	 */
	public String lastScannedId;

	/**
	 * Current check number; written on score rows and used by the non-time duplicate query.
	 */
	public Integer checkNum;
	/**
	 * Tags already handled this session; a tag found here is treated as a duplicate without any
	 * database query.
	 */
	private ArrayList<TagBean> tagsArray;

	/**
	 * These four reader settings are passed to the tag write task; the port is parsed as an
	 * integer, so it must be numeric.
	 */
	public String alienUsername;
	public String alienPassword;
	public String alienAddress;
	public String alienPort;

	/**
	 * Duplicate window in milliseconds, compared against differences measured in whole seconds.
	 */
	public int mode6ScanTime;

	/**
	 * Picks which check-in fragment is refreshed and read: 1, 3 or 4 use the start fragment, 2 the
	 * plain one.
	 */
	public int scoringDevice;

	/**
	 * When true, the start check-in fragment is used whatever the device.
	 */
	private boolean isStart;

	/**
	 * Only positions 1, 6, 7, 16 and 17 record a non-duplicate check-out.
	 */
	public int navPosition;

	/**
	 * Log that every recorded check is appended to as comma-separated text.
	 */
	public File file;


	/**
	 * Resets the reader in the background: it clears the outer check flag, opens the reader,
	 * resets auto mode, turns tag stream mode off and closes it again. It returns "done" on
	 * success or null on any exception, and the result is not used afterwards.
	 */
	public class EndTagStream extends AsyncTask<Object, Void, String> {
		Options options;

		public EndTagStream(Options options) {
			this.options = options;
		}

		@Override
		protected String doInBackground(Object...voids) {

			try{
				options.checkAlienFlag = false;
				options.reader.open();
				options.reader.autoModeReset();
				options.reader.setTagStreamMode(0);
				options.reader.close();
				return "done";

			} catch(Exception e){
				return null;
			}
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
		}

		public EndTagStream() throws Exception {
		}
	}


	/**
	 * Sends the status to both tag-verification screens, each only if it is currently attached.
	 */
	private void verifyTagsStatus(int status, String message) {
		verifyTags fragment = (verifyTags) getFragmentManager()
				.findFragmentByTag("verifyTagsFragment");
		verifyTagsArete areteFragment = (verifyTagsArete) getFragmentManager()
				.findFragmentByTag("verifyTagsAreteFragment");
		if (fragment != null) {
			fragment.syncStatus(status, message);
		}
		if (areteFragment != null) {
			areteFragment.syncStatus(status, message);
		}
	}

	private void verifyStationStatus(int status, String message) {
		verifyStation fragment = (verifyStation) getFragmentManager()
				.findFragmentByTag("verifyStationFragment");
		if (fragment != null) {
			fragment.syncStatus(status, message);
		}
	}

	private void verifyTagsScan(String id, String text, Boolean success) {
		verifyTags fragment = (verifyTags) getFragmentManager()
				.findFragmentByTag("verifyTagsFragment");
		if (fragment != null) {
			fragment.showScan(id, text, success);
		}
	}

	public void verifyStationScan(String id, String text, Boolean success) {
		verifyStation fragment = (verifyStation) getFragmentManager()
				.findFragmentByTag("verifyStationFragment");
		if (fragment != null) {
			fragment.showScan(id, text, success);
		}
	}

	private void registrationStatus(int status, String message) {
		registration fragment = (registration) getFragmentManager()
				.findFragmentByTag("registrationFragment");
		if (fragment != null) {
			fragment.syncStatus(status, message);
		}
	}

	/**
	 * Calls the check-out fragment without a null check, so that fragment must be attached.
	 */
	private void changeCheckOutCheck(Integer check) {
		checkOut fragment = (checkOut) getFragmentManager()
				.findFragmentByTag("checkOutFragment");
		fragment.changeCheckOutTime(check);
	}

	/**
	 * Devices 1, 3 and 4 (or isStart) refresh the start check-in list, device 2 the plain one, and
	 * any other value refreshes nothing.
	 */
	public void updateCheckIn(){
		if(scoringDevice == 1 || scoringDevice == 3 || scoringDevice == 4 | isStart == true){
			checkInStart fragment = (checkInStart) getFragmentManager()
			.findFragmentByTag("checkInStartFragment");
			if (fragment != null) {
				fragment.updateList();
			}
		} else if(scoringDevice == 2) {
			checkIn fragment = (checkIn) getFragmentManager()
			.findFragmentByTag("checkInFragment");
			if (fragment != null) {
				fragment.updateList();
			}
		}

	}





	/**
	 * Like the next three helpers, this calls its fragment without a null check, so the fragment
	 * must be attached.
	 */
	private void alienWriteShowTags(){
		writeTagsAlien fragment = (writeTagsAlien) getFragmentManager()
				.findFragmentByTag("writeTagsAlienFragment");
		fragment.showTags();
	}
	

	private void updateScannedTags(){
		scannedTags fragment = (scannedTags) getFragmentManager()
				.findFragmentByTag("scannedTagsFragment");
		fragment.updateScannedTags();
	}

    private void checkOutTags(String id, Boolean success, int device, int classId){
        checkOut fragment = (checkOut) getFragmentManager().findFragmentByTag("checkOutFragment");
        fragment.showScan(id, success, device, classId);
    }
	
	public void updateRegistrantNumber(String number) {
		registrant fragment = (registrant) getFragmentManager()
				.findFragmentByTag("registrantFragment");
		fragment.updateRegistrantNumber(number);

	}

	private void changeSyncText(String text) {
		scannedTags fragment = (scannedTags) getFragmentManager()
				.findFragmentByTag("scannedTagsFragment");
		if (fragment != null) {
			fragment.changeSyncText(text);
		}
	}



	private void updateCheckOut() {
		checkOut fragment = (checkOut) getFragmentManager().findFragmentByTag(
				"checkOutFragment");
		if (fragment != null) {
			fragment.updateList();
		}		
	}

	/**
	 * Device 4 is not in this list, so unless isStart is set it falls to the default; for example
	 * device 4 with isStart false returns "00:00:00.000". A missing fragment also leaves the
	 * default.
	 */
	public String getCheckInTime() {
		String checkInTime = "00:00:00.000";
		if(scoringDevice == 1 || scoringDevice == 3 || isStart == true){
			checkInStart fragment = (checkInStart) getFragmentManager().findFragmentByTag(
					"checkInStartFragment");
			if (fragment != null) {
				checkInTime = fragment.getTime();
			} 	
		} else if(scoringDevice == 2){
			checkIn fragment = (checkIn) getFragmentManager().findFragmentByTag(
					"checkInFragment");
			if (fragment != null) {
				checkInTime = fragment.getTime();
			} 
		} else {
			return checkInTime;
		}
		return checkInTime;			
	}

	/**
	 * A missing fragment, or a null or empty time from it, gives "00:00:00.000", so later
	 * substring and parse steps always get a full time string.
	 */
	private String getCheckOutTime() {
		String checkOutTime = "";
        checkOut fragment = (checkOut) getFragmentManager().findFragmentByTag(
				"checkOutFragment");
		if (fragment != null) {
			checkOutTime = fragment.getTime();
		} 
		if(checkOutTime == null || checkOutTime.equals("")){
            checkOutTime = "00:00:00.000";
        }
		return checkOutTime;			
	}


	private void addReader(AlienBean reader) {
		findAlien fragment = (findAlien) getFragmentManager().findFragmentByTag(
				"findAlienFragment");
		if (fragment != null) {
			fragment.addAlien(reader);

		}
	}

	private void removeReader(AlienBean reader) {
		findAlien fragment = (findAlien) getFragmentManager().findFragmentByTag(
				"findAlienFragment");
		if (fragment != null) {
			fragment.removeAlien(reader);
		}
	}


	/**
	 * Hands this activity to findAlienReader; any exception thrown while constructing it is
	 * swallowed.
	 */
	public void startFindAlien(){
		try {
			new findAlienReader(this);
		} catch (Exception e) {

		}
	}




	private void verifyAlienClose(Boolean keep) {
		verifyAlien fragment = (verifyAlien) getFragmentManager().findFragmentByTag("verifyAlienFragment");
		if(fragment != null){
			fragment.hideDialog(keep);
		}
	}



	/**
	 * Does nothing unless alienStatus is true; exceptions from starting the task are swallowed.
	 */
	public void startTagStream() {
		if(alienStatus){
			try {
				mStartTagStream = new StartTagStream(this).execute();  
			} catch (Exception e) {
				
			}
		}

	}

	/**
	 * Stops the notify service before resetting the reader; if any step throws, the exception is
	 * swallowed and the reset task may not start.
	 */
	public void endTagStream() {
		try {
			if(tagService.isRunning()){
				tagService.stopService();				
			}
			new EndTagStream(this).execute();
		} catch (Exception e) {

		}
	}

	public void writeTagsAlienRead(String id, TagReadBean reader) {
		// Arguments go to the task in this order: address, port, username, password, tag id.
		new writeTagsAlienReadAsync(this, reader).execute(alienAddress, Integer.parseInt(alienPort), alienUsername, alienPassword, id);
	}



	/**
	 * Records a check-out for the tag unless it counts as a duplicate. On devices 1 and 3 a
	 * duplicate shows a message instead. Any exception thrown anywhere below is printed and ends
	 * the call.
	 */
	public void scoreCheckOut(TagBean theTag, int scoreDevice){
        
		try {
			String riderId = "";
			String checkOutTime;
			// Starts true, so any path that never clears it, such as a non-FenbeTra tag, ends as a
			// duplicate and nothing is stored.
			Boolean duplicate = true;
			int checkMillis=0;
			// A time carried on the tag takes priority over the check-out screen's clock.
			if(theTag.getCheckTime() != null && !theTag.getCheckTime().isEmpty()){
				checkOutTime = theTag.getCheckTime();
				// For a "yyyy-MM-dd HH:mm:ss.SSS" value this keeps "HH:mm:ss.SSS" from index 11
				// onward.
				if(checkOutTime.length() > 12){ 
					//keep only the time part of a full timestamp
					checkOutTime = checkOutTime.substring(11, checkOutTime.length());
				}
			} else {
				checkOutTime = getCheckOutTime();
			}
			// Time-window duplicate check: a rider may pass many times, but not twice within
			// mode6ScanTime.
			if(raceModeInt == 6 || (raceModeInt == 8 && selectedRace.getSprint() == 1)){				
				//check duplicates using time passed
                TagValuesBean values;
                if(!use_racetimer){
                    values = Utility.validateTag(theTag.getTagId(), scoreDevice, selectedEvent.getEventId(), oneTimeTags);
                } else {
                    values = new TagValuesBean();
                    values.setParticipantId(theTag.getTagId());
                    values.setIsFenbeTraTag(true);
                }

				// Only a FenbeTra tag with a participant id is scored; otherwise riderId is
				// emptied and duplicate stays true.
				if (values.getIsFenbeTraTag() && !values.participantId.isEmpty()) {
					// Device 1 scores by participant id; other devices keep the raw tag id as the
					// rider id.
					if(scoreDevice == 1){
						riderId = values.participantId;

					} else {
						riderId = theTag.getTagId();
					}
					// Takes the milliseconds after index 9: "12:34:56.789" gives 789.
					checkMillis = Integer.parseInt(checkOutTime.substring(9, checkOutTime.length()));

					String order = null;
					String[] selectionArgs = { riderId, "out", String.valueOf(selectedRace.getRaceId()) };

					Cursor scoresCursor = null;
                    try{
                        // Device 3 reading a type-3 tag matches earlier rows by the number column
                        // instead of riderId.
                        if (scoreDevice == 3 && theTag.getTagType() == 3) {
                            scoresCursor = getContentResolver().query(ScoringProvider.CONTENT_URI, null,
                                    "number LIKE ? AND checkType LIKE ? AND raceId = ?", selectionArgs, order);
                        } else {
                            scoresCursor = getContentResolver().query(ScoringProvider.CONTENT_URI, null,
                                    "riderId LIKE ? AND checkType LIKE ? AND raceId = ?", selectionArgs, order);
                        }

					    // Rows are compared to whole seconds and the first match within the window
					    // marks a duplicate; no rows means not a duplicate. Example: last
					    // 12:00:05, this 12:00:30, window 30000, difference 25000, so it is a
					    // duplicate.
					    if(scoresCursor != null && scoresCursor.getCount() != 0){
					    	if(scoresCursor.moveToFirst()){
					    		do {
					    			String[] lastTime = scoresCursor.getString(scoresCursor.getColumnIndex("checkTime")).substring(0, 8).split(":");
					    			String[] thisTime = checkOutTime.substring(0, 8).split(":");
					    			int lastMillis = (Integer.parseInt(lastTime[0]) * 3600000) + (Integer.parseInt(lastTime[1]) * 60000) + (Integer.parseInt(lastTime[2]) * 1000);
					    			int thisMillis = (Integer.parseInt(thisTime[0]) * 3600000) + (Integer.parseInt(thisTime[1]) * 60000) + (Integer.parseInt(thisTime[2]) * 1000);
					    			//a pass within the scan time of an earlier one is a duplicate
					    			if(Math.abs(thisMillis - lastMillis) < mode6ScanTime){
					    				duplicate = true;
					    				break;
					    			}
					    			duplicate = false;
					    		} while (scoresCursor.moveToNext());
					    	}
					    } else {
					    	duplicate = false;
						}
					} finally {
					    if (scoresCursor != null)
							scoresCursor.close();
					}
				} else {
                    riderId = "";
                }
			} else {
				//Check if participant is already in list of tags
				if (!tagsArray.contains(theTag)) {
                    TagValuesBean values;
                    if(!use_racetimer){
                        values = Utility.validateTag(theTag.getTagId(), scoreDevice, selectedEvent.getEventId(), oneTimeTags);
                    } else {
                        values = new TagValuesBean();
                        values.setParticipantId(theTag.getTagId());
                        values.setIsFenbeTraTag(true);
                    }
	            	
					if (values.getIsFenbeTraTag() && !values.participantId.isEmpty()) {

						if(scoreDevice == 1){
							 riderId = values.participantId;

						} else {
							riderId = theTag.getTagId();
						}
						// The tag is remembered before the database check, so a later scan of it
						// is rejected here even if this one is a duplicate.
						tagsArray.add(theTag);

						String order = null;

						Cursor scoresCursor = null;
						try{
							// Any existing "out" row for this rider, check number and race makes
							// the scan a duplicate.
							scoresCursor = getContentResolver().query(ScoringProvider.CONTENT_URI, null,
									"riderId LIKE ? AND checkNumber = ? AND checkType LIKE ? AND raceId = ?",
									new String[]{ riderId, String.valueOf(checkNum.intValue()), "out", String.valueOf(selectedRace.getRaceId()) }, order);

							// A null cursor leaves duplicate true.
							if(scoresCursor != null){
								if(scoresCursor.getCount() > 0){
									duplicate = true;
								} else {
									duplicate = false;
									checkMillis = Integer.parseInt(checkOutTime.substring(9, checkOutTime.length()));
								}
							}
						} finally {
							if (scoresCursor != null)
								scoresCursor.close();
						}
					} else {
                        riderId = "";
                    }
				}
			}
            if (!duplicate) {
                if(navPosition == 1 || navPosition == 6 || navPosition == 7 || navPosition == 16 || navPosition == 17){       

                    // The check number is captured once, so every row and log line from this scan
                    // carries the same value.
                    Integer check = checkNum;
                    lastScannedId = riderId;

                    //store check
                    try {
                        // Writes rider id, number, time, check and "out"; the newline plus
                        // newLine() leave a blank line after each record. Write failures are
                        // ignored and the database insert still goes ahead.
                        String writeOut = riderId + "," + theTag.getNumber() + "," + checkOutTime + "," + check + "," + "out" + "\n";
                        BufferedWriter aWriter = new BufferedWriter(new FileWriter(file, true));
                        aWriter.append(writeOut );
                        aWriter.newLine();
                        aWriter.close();
                    } catch (IOException e) {

                    }
                    String number = theTag.getNumber();
                    int classIdentifier = theTag.getClassId();

                    // When the rider id is a tag id, it is mapped through the Tags table to a
                    // userId and then to that user's registrant entries.
                    if (scoreDevice != 1 && theTag.getTagType() != 3) {
                        //look up the registrant by tag id
                        Cursor c;
                        try {
                            String[] projection1 = {"userId"};
                            String selection = "tagId = ?";
                            String[] selectionArgs = {riderId};

                            c = getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI, projection1, selection, selectionArgs, null);
                            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                                int icol = c.getColumnIndex("userId");
                                int userId = c.getInt(icol);
                                c.close();
                                Log.d("scores", "UserId: " + String.valueOf(userId));
                                // Both columns are requested through one projection string.
                                String[] projection2 = {"registrants.classId,registrants.number"};
                                String selection2 = "registrants.userId = ?";
                                String[] selectionArgs2 = {String.valueOf(userId)};

                                c = getContentResolver().query(RegistrantsProvider.Entities.CONTENT_URI, projection2, selection2, selectionArgs2, null);
                                if (c != null && c.moveToFirst() && c.getCount() > 0) {
                                    // With several entries, the first whose class belongs to this
                                    // race wins; if none does, the tag's own number and class
                                    // stay.
                                    if (c.getCount() > 1) {

                                        //use the first entry in one of this race's classes
                                        c.moveToFirst();
                                        boolean boolDone = false;
                                        do {
                                            int icol2 = c.getColumnIndex("classId");
                                            int classId = c.getInt(icol2);
                                            for (int i = 0; i < raceClassesList.size(); i++) {
                                                if (raceClassesList.get(i).getRaceClassesId() == classId) {
                                                    icol2 = c.getColumnIndex("number");
                                                    number = c.getString(icol2);
                                                    boolDone = true;

                                                    break;
                                                }
                                            }
                                            if (boolDone) {
                                                classIdentifier = classId;
                                                break;
                                            }
                                        } while (c.moveToNext());
                                        c.close();

                                    } else {
                                        int icol2 = c.getColumnIndex("classId");
                                        int classId = c.getInt(icol2);

                                        classIdentifier = classId;
                                        icol2 = c.getColumnIndex("number");
                                        number = c.getString(icol2);
                                        c.close();
                                    }
                                } else {
                                    // With no registrant found, the rider id is used as the number
                                    // and class -1 marks it unresolved.
                                    number = riderId;
                                    classIdentifier = -1;
                                }
                            } else {
                                number = riderId;
                                classIdentifier = -1;

                            }

                        } catch (Exception e) {
                            // On a lookup failure the number and class carried by the tag are
                            // kept.
                            e.printStackTrace();
                        }
                    } else {
                        //look up the registrant by number
                        Cursor c;
                        // Device 1, or a type-3 tag, has a rider id that is a registrant number,
                        // so entries are looked up by number directly.
                        try {
                            String[] projection2 = {"registrants.classId,registrants.number"};
                            String selection2 = "registrants.number = ?";
                            String[] selectionArgs2 = {riderId};

                            c = getContentResolver().query(RegistrantsProvider.Entities.CONTENT_URI, projection2, selection2, selectionArgs2, null);
                            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                                if (c.getCount() > 1) {

                                    //use the first entry in one of this race's classes
                                    c.moveToFirst();
                                    boolean boolDone = false;
                                    do {
                                        int icol2 = c.getColumnIndex("classId");
                                        int classId = c.getInt(icol2);
                                        for (int i = 0; i < raceClassesList.size(); i++) {
                                            if (raceClassesList.get(i).getRaceClassesId() == classId) {
                                                icol2 = c.getColumnIndex("number");
                                                number = c.getString(icol2);
                                                boolDone = true;

                                                break;
                                            }
                                        }
                                        if (boolDone) {
                                            classIdentifier = classId;
                                            break;
                                        }
                                    } while (c.moveToNext());
                                    c.close();

                                } else {
                                    int icol2 = c.getColumnIndex("classId");
                                    int classId = c.getInt(icol2);
                                    classIdentifier = classId;

                                    icol2 = c.getColumnIndex("number");
                                    number = c.getString(icol2);
                                    c.close();

                                }
                            } else {
                                number = riderId;
                                classIdentifier = -1;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // New rows start not posted, not scanned and not pre-posted.
                    ScoresBean score = new ScoresBean();
                    score.setRiderId(riderId);
                    score.setCheckNumber(check);
                    score.setCheckTime(checkOutTime);
                    score.setRaceId(selectedRace.getRaceId());
                    score.setCheckType("out");
                    score.setPosted(0);
                    score.checkMillis = checkMillis;
                    score.setScanned(0);
                    score.setPrepost(0);
                    // An unset preference gives an empty device id.
                    String deviceId = Utility.getStringPreference(optionsContext, "deviceId", "");
                    score.setDeviceId(deviceId);
                    score.lat = lat;
                    score.lng = lng;
                    score.setClassId(classIdentifier);
                    score.setNumber(number);

                    getContentResolver().insert(ScoringProvider.CONTENT_URI, score.getContentValues());

                    if(raceModeInt == 5){
                        int numChecks = sections.size();
                        // The end check is the toCheck of the last section; a check-out at it gets
                        // no mirrored "in".
                        int endCheck = sections.get(numChecks - 1).getToCheck();
                        if(combineChecks) {
                            if (checkNum != endCheck){
                                ScoresBean scoresBean = new ScoresBean();
                                scoresBean.setRiderId(riderId);
                                scoresBean.setCheckNumber(check);
                                scoresBean.setCheckTime(checkOutTime);
                                scoresBean.checkMillis = checkMillis;
                                scoresBean.setRaceId(selectedRace.getRaceId());
                                scoresBean.setCheckType("in");
                                scoresBean.setPosted(0);
                                scoresBean.setScanned(0);
                                scoresBean.setPrepost(0);
                                scoresBean.setDeviceId(deviceId);
                                scoresBean.lat = lat;
                                scoresBean.lng = lng;
                                scoresBean.setClassId(classIdentifier);
                                scoresBean.setNumber(number);

                                getContentResolver().insert(ScoringProvider.CONTENT_URI, scoresBean.getContentValues());

                            }
                        }

                        // In mode 5 an "in" log line is written even when no "in" row was
                        // inserted.
                        try {
                            String writeOut = riderId.trim() + "," + number + "," + checkOutTime + "," + check + "," + "in" + "\n";
                            BufferedWriter aWriter = new BufferedWriter(new FileWriter(file, true));
                            aWriter.append(writeOut);
                            aWriter.newLine();
                            aWriter.close();
                        } catch (IOException e) {

                        }
                    }
                    callSync();
                    // Only device 1 shows the rider id in the large message.
                    if (scoreDevice == 1) {
                        displayLargeMessage(riderId);

                    }
                    updateCheckOut();

                    playScoreSound();

                    checkOutTags(riderId, true, scoreDevice, classIdentifier);

                }
            } else {
                    // Duplicates are reported only on devices 1 and 3; other devices reject them
                    // silently.
                    if(scoreDevice == 1 || scoreDevice == 3){
                        displayMessage("This racer has already been scored");

                    }
                }

		} catch (Exception e) {
		   e.printStackTrace();
        }
	}

	/**
	 * Plays only when the playScoreSound preference is on (it defaults to off), creating a new
	 * player for each score.
	 */
	public void playScoreSound() {
		if(Utility.getBooleanPreference(this, "playScoreSound", false)) {
			chirp = MediaPlayer.create(this, R.raw.chirp_airhorn);
			chirp.setVolume(10000, 10000);

			chirp.start();
		}
	}

}
