/*
 * Runs the race-scoring screen. On creation it loads the event, race, sections and classes from
 * the local content providers and copies event and race settings into shared preferences. It also
 * picks the two drawer menu titles from the race mode, timekeeper flag and scoring device, and
 * subscribes to the race's messaging topic. onResume rechecks the login token and preference
 * limits, schedules the status timer, registers the broadcast receivers and joins the event bus.
 * onPause saves the check counters and undoes the timer, receivers and NFC dispatch, while bus
 * events delivered on the main thread show messages, clear scores or update the device status.
 */
package com.fenbetra.promoters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RacesProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.DeviceConnectionStatusEvent;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.MessengerBean;
import com.fenbetra.objects.RaceClassBean;
import com.fenbetra.objects.RaceSectionsBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.SimpleMessageEvent;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.Utility;
import com.fenbetra.utility.syncTime;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Options extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	public ArrayList<RaceClassBean> raceClassesList;
	public Account mAccount;
	private NfcAdapter mNfcAdapter;
	private MediaPlayer chirp;

	private boolean isStart, isRegistration;
	/**
	 * scoringDevice comes from the "selectedDevice" preference (default 2) in onCreate and again
	 * on every onResume: 1 enables NFC handling, 4 makes onDestroy post a device-service event,
	 * and 5 skips the drawer menu choice.
	 */
	public int scoringDevice, mode6ScanTime;
	public boolean use_racetimer;
	/**
	 * Both stay null when scoringDevice is 5 or the race mode is not 4, 5, 6 or 8.
	 */
	public String menu1, menu2;
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;
	/**
	 * Static, so the race loaded by the most recent onCreate can be reached through the class
	 * without an instance.
	 */
	public static RacesBean selectedRace;
	public EventsBean selectedEvent;
	/**
	 * checkInNum, checkOutNum and checkNum start from preferences (defaults 1, 2 and 1), and
	 * onPause writes checkInNum and checkOutNum back; statusCheckTime is in minutes.
	 */
	public Integer raceModeInt, statusCheckTime, checkNum, checkInNum, checkOutNum, chosenWriter;
	/**
	 * onNextMin and onNextHalfMin are read in onCreate and persisted in onPause; combineChecks is
	 * set true only for race mode 5.
	 */
	public Boolean resetFlag, sendDeviceStatus, checkAlienStatus, tagsToScore, combineChecks, onNextMin, onNextHalfMin;
	private Handler statusTimerHandler;
	private String[] navMenuTitles;
	public ArrayList<MessengerBean> msgs;
	private TextView txtAlienConnection;
	private RelativeLayout rlAlienConnection;
	private ArrayList<TagReadBean> unscoredTags;
	private int oneTimeTags;
	public ArrayList<RaceSectionsBean> sections;
	private Context optionsContext;
	private Handler syncTimer;
	private Runnable syncTime;
	private String thisIp;

	private EventBus bus;
	boolean activityVisible;

	public BroadcastReceiver myReceiver;
	Runnable statusTimer;
	private final BroadcastReceiver mReceiver;

	//FIREBASE
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		optionsContext = this;


		setContentView(R.layout.activity_options);

		//FIREBASE ANALYTICS
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The event and race must be loaded first because everything below reads their settings.
		// If no event row exists, getSelectedEvent starts Login and calls finish(), but it still
		// returns an empty bean and this method keeps running.
		selectedEvent = getSelectedEvent();
		selectedRace = getSelectedRace();
		sections = getRaceSections();
		raceClassesList = getRaceClasses();

		// Registration mode is on only when regOpt is exactly 1.
		if(selectedEvent.getRegOpt() == 1){
			isRegistration = true;
		}

		Utility.setBooleanPreference(this, "selectFlag", true);
		Utility.setBooleanPreference(this, "sentAlienDownFlag", false);
		// The registrant sync time is rewound to a fixed zero timestamp on every creation.
		Utility.setStringPreference(this, "registrantsSyncTime", "0000-00-00 00:00:00");
		Utility.setIntPreference(this, "eventId", selectedEvent.getEventId());
		Utility.setIntPreference(this, "race_mode", selectedRace.getMode());
		Utility.setIntPreference(this, "one_time_tag", selectedEvent.getOneTimeTags());
		oneTimeTags = selectedEvent.getOneTimeTags();
		Utility.setStringPreference(this, "eventTimezone", selectedEvent.getTimezone());

		Utility.setBooleanPreference(this, "isRegistration", isRegistration);
		Utility.setBooleanPreference(this, "startMode", isStart);

		scoringDevice = Utility.getIntPreference(this, "selectedDevice", 2);
		String previousEnv = Utility.getStringPreference(this, "last_env", "Production");
		Boolean labsBool = Utility.getBooleanPreference(this, "use_labs", false);

		// Switching between Production and Labs discards the stored registrant sync id. For
		// example, last_env "Production" with use_labs true sets registrantsSyncId to -1 and
		// last_env to "Labs"; when the two already agree nothing changes.
		if(previousEnv.equals("Production") && labsBool){
			Utility.setIntPreference(this, "registrantsSyncId", -1);
			Utility.setStringPreference(this, "last_env", "Labs");
		}else if(previousEnv.equals("Labs") && !labsBool){
			Utility.setIntPreference(this, "registrantsSyncId", -1);
			Utility.setStringPreference(this, "last_env", "Production");
		}

		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		int timekeeper = selectedRace.getTimekeeper();
		raceModeInt = selectedRace.getMode();
		// Stored as a string of milliseconds (default 60000, one minute); a non-numeric value
		// makes parseInt throw NumberFormatException.
		mode6ScanTime = Integer.parseInt(Utility.getStringPreference(this, "mode6ScanTime", "60000"));
		onNextHalfMin = Utility.getBooleanPreference(this, "onNextHalfMin", false);
		onNextMin = Utility.getBooleanPreference(this, "onNextMin", false);
		checkInNum = Utility.getIntPreference(this, "checkInNum", 1);
		checkOutNum = Utility.getIntPreference(this, "checkOutNum", 2);
		checkNum = Utility.getIntPreference(this, "checkNumber", 1);
		use_racetimer = Utility.getBooleanPreference(this, "use_racetimer", false);

		// Menu title indexes by mode: 4 gives 0 and 1; 5 gives 5 and 6 with combined checks; 6
		// gives 5 and 7; 8 gives 5 and 17 when timekeeper is 1, otherwise 15 and 16.
		if(scoringDevice != 5){
			if (raceModeInt == 4) {
				menu1 = navMenuTitles[0];
				menu2 = navMenuTitles[1];
				combineChecks = false;
			}

			if (raceModeInt == 5) {
				menu1 = navMenuTitles[5];
				menu2 = navMenuTitles[6];
				combineChecks = true;
			}

			if (raceModeInt == 6) {
				menu1 = navMenuTitles[5];
				menu2 = navMenuTitles[7];
				combineChecks = false;
			}

			if (raceModeInt == 8) {
				combineChecks = false;
				if(timekeeper == 1){
					menu1 = navMenuTitles[5];
					menu2 = navMenuTitles[17];
				}else{
					menu1 = navMenuTitles[15];
					menu2 = navMenuTitles[16];
				}
			}
		}

		txtAlienConnection = (TextView) findViewById(R.id.txtAlienConnection);
		rlAlienConnection = (RelativeLayout) findViewById(R.id.bottomMessageLayout);

		// The connection banner starts hidden.
		rlAlienConnection.setVisibility(View.GONE);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), raceModeInt, selectedRace.getRaceName(), timekeeper);

		// The NFC adapter is fetched only if the device is 1 at creation time. getDefaultAdapter
		// returns null on hardware without NFC, which onResume checks before use.
		if(scoringDevice == 1){
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		}

		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setupBackup();

		try {
			// If no address can be read, thisIp stays null.
			thisIp = getWifiIp();
		} catch (Exception e) {
			// no wifi address available; thisIp stays unset
		}

		msgs = new ArrayList<MessengerBean>();

		this.mAccount = CreateSyncAccount(this);
		statusCheckTime = Integer.parseInt(Utility.getStringPreference(this, "statusCheckTime", "1"));
		sendDeviceStatus = Utility.getBooleanPreference(this, "sendDeviceStatus", true);
		checkAlienStatus = Utility.getBooleanPreference(this, "checkAlienStatus", true);

		// The topic is the race id as a decimal string (race 42 subscribes to "42"), so push
		// messages sent for this race reach the device.
		String topic = String.valueOf(selectedRace.getRaceId());
		Log.d("firebase", "subscribed to: " + topic);

		FirebaseMessaging.getInstance().subscribeToTopic(topic);

		callSync();

		// callSync above always runs once; the repeating sync runnable is posted only while
		// "sync_timer" is true (default true).
		boolean runTimer = Utility.getBooleanPreference(this, "sync_timer", true);

		if(runTimer){
			syncTimer.post(syncTime);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Re-runs the whole onCreate setup after a restore, reloading provider data, preferences
		// and the topic subscription.
		onCreate(savedInstanceState);
	}

	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		// SINGLE_TOP makes a scanned tag reopen the existing top instance instead of creating a
		// new activity.
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

		IntentFilter[] filters = new IntentFilter[2];
		// With an empty tech list, dispatch matches only through the intent filters below.
		String[][] techList = new String[][] {};

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);

		// NDEF and plain tag discoveries are both dispatched to this activity
		IntentFilter[] dispatchFilters = new IntentFilter[2];
		dispatchFilters[0] = new IntentFilter();
		dispatchFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		dispatchFilters[1] = new IntentFilter();
		dispatchFilters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		dispatchFilters[1].addCategory(Intent.CATEGORY_DEFAULT);

		// Foreground dispatch only applies while this activity is in the foreground, so onResume
		// enables it and onPause disables it.
		adapter.enableForegroundDispatch(activity, pendingIntent, dispatchFilters, techList);
	}

	/**
	 * @param activity
	 *            The corresponding {@link Activity} requesting to stop the foreground dispatch.
	 * @param adapter
	 *            The {@link NfcAdapter} used for the foreground dispatch.
	 */
	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {

		// Disabling throws IllegalStateException when the activity is no longer resumed; here it
		// is logged and ignored.
		try{
			adapter.disableForegroundDispatch(activity);
		}catch (IllegalStateException e){
			Log.w("AAA", "Illegal State Exception stopping NFC. Assuming application is terminating.");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read because the device choice may have changed in preferences while this screen was
		// in the background.
		this.scoringDevice = Utility.getIntPreference(optionsContext, "selectedDevice", 2);

		if(this.scoringDevice == 1){
			if (mNfcAdapter != null) {
				if (!mNfcAdapter.isEnabled())
					showNFCDialog();
				setupForegroundDispatch(this, mNfcAdapter);
			}
		}

		// An empty token sends the user to Login, but finish() does not return, so the rest of
		// this method still runs.
		if("".equals(Utility.getStringPreference(this, "user_token", ""))){
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish(); // close this activity
		}

		if(chirp != null){
			chirp.release();
		}

		activityVisible = true;

		this.use_racetimer = Utility.getBooleanPreference(this, "use_racetimer", false);

		this.mode6ScanTime = Integer.parseInt(Utility.getStringPreference(this, "mode6ScanTime", "60000"));

		// Scan times under 10000 ms are rejected and the preference is rewritten to "10000"; the
		// field keeps the value read here until the next resume.
		if(this.mode6ScanTime < 10000){
			displayMessage("Sorry, but you can not use a duplicate scan time of less than 10 seconds. It is currently set back to 10 seconds.");
			Utility.setStringPreference(this, "mode6ScanTime", "10000");
		}

		int attenuation = Utility.getIntPreference(this, "alienWriteAttenuation", 100);

		// Valid attenuation is 0 to 150 inclusive; anything outside is reset to 100.
		if(attenuation < 0 || attenuation > 150){
			displayMessage("Sorry, but you can not set an Alien Write Attenuation of less than 0 or greater than 150. It has been set back to 100.");
			Utility.setIntPreference(this, "alienWriteAttenuation", 100);
		}

		int power = Utility.getIntPreference(this, "aretePopPower", 10);

		// Valid power is 0 to 200 inclusive; an out-of-range value resets the preference to 10.
		if(power < 0 || power > 200){
			displayMessage("Sorry, but you can not set the Arete Power of less than 0 or greater than 200. It has been set back to 200.");
			Utility.setIntPreference(this, "aretePopPower", 10);
		}

		if(!resetFlag){
			this.resetFlag = true;
		}

		this.chosenWriter = Integer.parseInt(Utility.getStringPreference(this, "writeDevice", "1"));
		this.navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// The delay converts minutes to milliseconds, so the default "1" gives 1 × 60 × 1000 =
		// 60000 ms. onPause removes the callback.
		statusTimerHandler.postDelayed(statusTimer, (statusCheckTime * 60) * 1000);

		IntentFilter ff1 = new IntentFilter("com.fenbetra.alienstatus");
		// myReceiver is registered with the local broadcast manager for alien status and
		// system-wide for score and registration sync; onPause unregisters it from both.
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, ff1);

		IntentFilter ff2 = new IntentFilter("com.fenbetra.scoresync");
		registerReceiver(myReceiver, ff2);

		IntentFilter ff3 = new IntentFilter("com.fenbetra.alienstatus");
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, ff3);

		IntentFilter ff4 = new IntentFilter("com.fenbetra.registrationsync");
		registerReceiver(myReceiver, ff4);

		// onResume runs many times, and EventBus throws if the same subscriber registers twice.
		if(!bus.isRegistered(this)){
			bus.register(this);
		}

		// Every resume sends message code 10 to the device service.
		bus.post(new MessageToDeviceServiceEvent(10));

	}

	@Override
	protected void onPause(){
		super.onPause();
		activityVisible = false;

		// Saving the counters here lets the next onCreate read them back.
		Utility.setIntPreference(this, "checkInNum", this.checkInNum);
		Utility.setIntPreference(this, "checkOutNum", this.checkOutNum);
		Utility.setBooleanPreference(this, "onNextMin", this.onNextMin);
		Utility.setBooleanPreference(this, "onNextHalfMin", this.onNextHalfMin);

		// All three removals share one try, so an exception in one step skips the steps after it.
		try{
			statusTimerHandler.removeCallbacks(this.statusTimer);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			unregisterReceiver(myReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Uses the device value re-read in onResume, and still guards against an adapter that was
		// never fetched.
		if(scoringDevice == 1){
			if (mNfcAdapter != null) stopForegroundDispatch(this, mNfcAdapter);
		}

	}

	/**
	 * Keeps the caller's list reference rather than a copy, and sets tagsToScore.
	 * invalidateOptionsMenu makes the options menu rebuild so it reflects the pending tags.
	 */
	public void setUnscoredTags(final ArrayList<TagReadBean> gvnUnscored) {
		unscoredTags = gvnUnscored;
		tagsToScore = true;
		invalidateOptionsMenu();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSimpleMessageEvent(final SimpleMessageEvent evt) {
		// Type 4 shows the message text. Type 9 deletes from ScoringProvider with an empty
		// selection and no arguments, leaving which rows go to that provider. All other types are
		// ignored.
		switch(evt.messageType){
			case 4:
				displayMessage(evt.message);
				break;

			case 9:
				//clear scores on request
				getContentResolver().delete(ScoringProvider.CONTENT_URI, "", null);
				displayMessage("Scores were just cleared for this race.");
				break;
			default:
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeviceConnectionStatusEvent(DeviceConnectionStatusEvent evt) {
		// Passes the event's alert level and message to changeDeviceStatus.
		changeDeviceStatus(evt.alertLevel, evt.message);
	}

	@Override
	protected void onDestroy() {
		// Teardown is skipped during a configuration change so the device link and tag stream
		// survive recreation. Unregistering from the bus always happens because the new instance
		// registers itself in onResume.
		if(!isChangingConfigurations()) {
			try {
				if(this.scoringDevice == 4){
					bus.post(new MessageToDeviceServiceEvent(9));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				unregisterReceiver(mReceiver);
			} catch(Exception e) {
				e.printStackTrace();
			}
			endTagStream();
		}
		bus.unregister(this);
		super.onDestroy();
	}

	/**
	 * Create a new dummy account for the sync adapter
	 *
	 * @param context The application context
	 */
	public static Account CreateSyncAccount(Context context) {
		// The account name and type are fixed. addAccountExplicitly returns false if the account
		// already exists; that result is ignored and the same Account is returned either way.
		Account newAccount = new Account("fenbetra", "fenbetra.com");
		AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);

		accountManager.addAccountExplicitly(newAccount, null, null);

		return newAccount;
	}

	private EventsBean getSelectedEvent(){
		EventsBean event =  new EventsBean();

		Cursor eventsCursor = null;

		try	{
			// Only the first row, ordered by eventName, is used.
			eventsCursor = getContentResolver().query(EventsProvider.Events.CONTENT_URI, null,null,null, "eventName");

			if (eventsCursor != null && eventsCursor.moveToFirst()&& eventsCursor.getCount() > 0) {

				// Most columns are read by position and so depend on the provider's column order;
				// index 19 feeds firstRetrieval, 18 feeds oneTimeTags, 20 is not read, and the
				// last two values are looked up by name.
				event.setId(eventsCursor.getInt(0));
				event.setEventId(eventsCursor.getInt(1));
				event.setUserId(eventsCursor.getInt(2));
				event.setEventName(eventsCursor.getString(3));
				event.setEventDate(eventsCursor.getString(4));
				event.setTimezone(eventsCursor.getString(5));
				event.setImage(eventsCursor.getString(6));
				event.setRegOpt(eventsCursor.getInt(7));
				event.setRegFee(eventsCursor.getInt(8));
				event.setCurrency(eventsCursor.getString(9));
				event.setScoreType(eventsCursor.getInt(10));
				event.setPaypalEmail(eventsCursor.getString(11));
				event.setRegistrationOpen(eventsCursor.getString(12));
				event.setRegistrationClose(eventsCursor.getString(13));
				event.setMaxRegistrants(eventsCursor.getInt(14));
				event.setWaitingListLimit(eventsCursor.getInt(15));
				event.setRowCount(eventsCursor.getInt(16));
				event.setResetEnduro(eventsCursor.getInt(17));
				event.setFirstRetrieval(eventsCursor.getInt(19));
				event.setOneTimeTags(eventsCursor.getInt(18));
				event.setValidMembershipReq(eventsCursor.getInt(21));
				event.setIsMultiReg(eventsCursor.getInt(eventsCursor.getColumnIndex("isMultiReg")));
				event.setEnableBackupScoring(eventsCursor.getInt(eventsCursor.getColumnIndex("enableBackupScoring")));

			} else	{

				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				finish(); // close this activity

			}

		}

		catch (Exception e)	{
			// Any exception is printed and swallowed, so the caller gets a partly filled or empty
			// bean.
			e.printStackTrace();
		}
		finally	{
			if (eventsCursor != null) eventsCursor.close();
		}

		return event;
	}

	private RacesBean getSelectedRace(){
		RacesBean  race = new RacesBean();

		Cursor racesCursor = null;

		try	{
			// Takes the first race ordered by raceName and reads every value by column name. With
			// no catch block, a query failure propagates to onCreate after the finally block
			// closes the cursor.
			racesCursor = getContentResolver().query(RacesProvider.Races.CONTENT_URI, null,null,null, "raceName");

			if (racesCursor != null && racesCursor.moveToFirst()&& racesCursor.getCount() > 0)	{

				race.setId(racesCursor.getInt(racesCursor.getColumnIndex("id")));
				race.setRaceId(racesCursor.getInt(racesCursor.getColumnIndex("raceId")));
				race.setEventId(racesCursor.getInt(racesCursor.getColumnIndex("eventId")));
				race.setRaceName(racesCursor.getString(racesCursor.getColumnIndex("raceName")));
				race.setStatus(racesCursor.getString(racesCursor.getColumnIndex("status")));
				race.setStatusOverride(racesCursor.getInt(racesCursor.getColumnIndex("statusOverride")));
				race.setTrackImage(racesCursor.getString(racesCursor.getColumnIndex("trackImage")));
				race.setMode(racesCursor.getInt(racesCursor.getColumnIndex("mode")));
				race.setTrackLength(racesCursor.getString(racesCursor.getColumnIndex("trackLength")));
				race.setCheckCount(racesCursor.getInt(racesCursor.getColumnIndex("checkCount")));
				race.setFirstRetrieval(racesCursor.getInt(racesCursor.getColumnIndex("firstRetrieval")));
				race.setTimekeeper(racesCursor.getInt(racesCursor.getColumnIndex("timekeeper")));
				race.setSprint(racesCursor.getInt(racesCursor.getColumnIndex("sprint")));

			} else	{

				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				finish(); // close this activity

			}

		}
		finally	{
			if (racesCursor != null) racesCursor.close();
		}

		return race;
	}

	private ArrayList<RaceSectionsBean> getRaceSections(){

		ArrayList<RaceSectionsBean> sections = new ArrayList<RaceSectionsBean>();


		Cursor sectionsCursor = null;

		try	{
			// No sort order is given, so the list keeps the provider's row order, and it is empty
			// when there are no rows.
			sectionsCursor = getContentResolver().query(RacesProvider.Sections.CONTENT_URI, null,null,null, null);

			if (sectionsCursor != null && sectionsCursor.moveToFirst()&& sectionsCursor.getCount() > 0)	{

				// A do-while fits because moveToFirst has already placed the cursor on the first
				// row.
				do{
					RaceSectionsBean thisSection = new RaceSectionsBean();
					thisSection.setSectionId(sectionsCursor.getInt(sectionsCursor.getColumnIndex("sectionId")));
					thisSection.setId(sectionsCursor.getInt(sectionsCursor.getColumnIndex("_id")));
					thisSection.setFromCheck(sectionsCursor.getInt(sectionsCursor.getColumnIndex("fromCheck")));
					thisSection.setIsTransit(sectionsCursor.getInt(sectionsCursor.getColumnIndex("isTransit")));
					thisSection.setToCheck(sectionsCursor.getInt(sectionsCursor.getColumnIndex("toCheck")));
					thisSection.setRunLimit(sectionsCursor.getInt(sectionsCursor.getColumnIndex("runLimit")));
					thisSection.setSectionName(sectionsCursor.getString(sectionsCursor.getColumnIndex("sectionName")));

					sections.add(thisSection);

				}while(sectionsCursor.moveToNext());


			}

		}
		finally	{
			if (sectionsCursor != null) sectionsCursor.close();
		}

		return sections;
	}

}
