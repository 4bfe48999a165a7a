/*
 * Declares the SQLite schema for a local database and a content provider that opens it. The
 * provider's onCreate builds a DatabaseHelper, which runs all fifteen CREATE statements when the
 * database file is new. When the stored version is older than DATABASE_VERSION, the helper drops
 * all fifteen tables and recreates them empty. The opened handle is kept in a protected static
 * field, so every instance and any subclass sees the same connection. The provider's own getType,
 * insert, query, update and delete return null or zero.
 */
package com.fenbetra.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.Nullable;

public class BaseProvider extends ContentProvider {
	/**
	 * Passed to SQLiteOpenHelper as the database file name inside the app's private database
	 * directory.
	 */
	static final String DATABASE_NAME = "FenbeTra";
	/**
	 * Compared with the version stored in the file on open: an older stored version triggers
	 * onUpgrade, which wipes every table. A newer stored version reaches SQLiteOpenHelper's
	 * default onDowngrade, which throws.
	 */
	static final int DATABASE_VERSION = 58;

	static final String RACES_TABLE_NAME = "races";
	/**
	 * SQLite ignores the length in types such as VARCHAR(150) or BIGINT(20) and uses only type
	 * affinity, so longer strings are stored as given. The local id is separate from the required
	 * raceId and eventId, and TINYINT(1) flags start at 0.
	 */
	static final String CREATE_RACES_TABLE = 
			" CREATE TABLE " + RACES_TABLE_NAME +
			" (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"raceId BIGINT(20) NOT NULL, " +
			"eventId BIGINT(20) NOT NULL, " +
			"raceName VARCHAR(150) NOT NULL, "+
			"status VARCHAR(50) , "+
			"statusOverride TINYINT(1) DEFAULT 0, "+
			"trackImage VARCHAR(255) , "+
			"mode INT NOT NULL, "+
			"trackLength VARCHAR(30) , "+
			"checkCount INTEGER , "+
			"timekeeper TINYINT(1) DEFAULT 0, "+
			"sprint TINYINT(1) DEFAULT 0, "+
			"firstRetrieval TINYINT(1) DEFAULT 0);";


	static final String EVENTS_TABLE_NAME = "events";
	/**
	 * Each event row carries its own userId and eventId beside the local autoincrement id. No
	 * uniqueness constraint is declared, so inserting the same eventId twice leaves two rows.
	 */
	static final String CREATE_EVENTS_TABLE = 
			" CREATE TABLE " + EVENTS_TABLE_NAME +
			" (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"eventId BIGINT(20) NOT NULL, " +
			"userId BIGINT(20) NOT NULL, " +
			"eventName VARCHAR(150) NOT NULL, " +
			"eventDate DATETIME NOT NULL, " +
			"timezone VARCHAR(30) , " +
			"image VARCHAR(255) , " +
			"regOpt INT , " +
			"regFee INT , " +
			"currency VARCHAR(3) , " +
			"scoreType INT , " +
			"paypalEmail VARCHAR(150) , " +
			"registrationOpen DATETIME , " +
			"registrationClose DATETIME , " +
			"maxRegistrants INT , " +
			"waitingListLimit INT , " +
			"rowCount INT , " +
			"resetEnduro INT , " +
			"oneTimeTags INT , " +
			"enableBackupScoring TINYINT(1) DEFAULT 0, " +
			"firstRetrieval TINYINT(1) DEFAULT 0, " +
			"validMembershipReq TINYINT(1) DEFAULT 0, " +
			"isMultiReg TINYINT(1) DEFAULT 0" +
			");";


	static final String REGISTRANTS_TABLE_NAME = "registrants";
	/**
	 * ON CONFLICT REPLACE on (regId, eventId) makes an insert of an existing pair delete the old
	 * row and add a new one. That new row gets a fresh sqliteRegId, so callers should not keep
	 * that key across refreshes. The '0' string defaults are converted to integer 0 by the INTEGER
	 * affinity of TINYINT columns.
	 */
	static final String CREATE_REGISTRANTS_TABLE = 
			" CREATE TABLE " + REGISTRANTS_TABLE_NAME +
			" (sqliteRegId INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"regId BIGINT(20) NOT NULL, " + 
			" userId BIGINT(20) NOT NULL, " +
			"eventId BIGINT(20) NOT NULL, " +
			"tagId VARCHAR(50), " +
			"clubName VARCHAR(255) , " +
			"classId BIGINT(20) NOT NULL, "+
			"className VARCHAR(100) , "+
			"number VARCHAR(20) , " +
			"amaNumber VARCHAR(20) , " +
			"amaExpiration DATE , " +
			"seriesNumber VARCHAR(20) , " +
			"brand VARCHAR(50) , " +
			"emergencyPOC VARCHAR(100) , " +
			"pocPhone VARCHAR(15) , "+ 
			"comments TEXT , " +
			"sponsors VARCHAR(255) , " +
			"createdDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " + 
			"token CHAR(12) , " + 
			"notes TEXT , " + 
			"waitingForGroup TINYINT(1) DEFAULT '0', " + 
			"preferredRow INT(5) , " + 
			"preapprovedPaypal VARCHAR(30) , " +
			"buddiesArray VARCHAR(255) , " +
			"waitingList TINYINT(1) DEFAULT '0', "+
			"feesArray VARCHAR(255) , " +
			"needRefund TINYINT(1) DEFAULT '0', " +
			"tagWritten TINYINT(4) DEFAULT '0', " + 
			"inPayment TINYINT(4) DEFAULT '0', " +
			"registeredBy BIGINT(20) , " +
			"forceNumberChange TINYINT(1) DEFAULT '0', " +
			"updated DATETIME , " +
			"status VARCHAR(15) , " +
			"processing TINYINT(1) DEFAULT '0', " +
			"vehicle VARCHAR(150) , " +
			"localUserId INT , " + 
			"UNIQUE (regId,eventId) ON CONFLICT REPLACE);";

	static final String USERS_TABLE_NAME = "users";
	/**
	 * The unique userId with REPLACE keeps at most one row per user; re-inserting a user replaces
	 * the whole row and its local id.
	 */
	static final String CREATE_USERS_TABLE = 
			" CREATE TABLE " + USERS_TABLE_NAME +
			" (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"userId BIGINT(20) NOT NULL, " + 
			"firstName VARCHAR(255) , " +
			"lastName VARCHAR(255) , " +
			"emailAddress VARCHAR(255) , " +
			"address VARCHAR(255) , " +
			"country VARCHAR(50) , " +
			"state VARCHAR(100) , " +
			"city VARCHAR(100) , " +
			"zip VARCHAR(7) , " +
			"phone VARCHAR(14) , " +
			"birthday DATE , " +
			"image VARCHAR(255), " +
			"updated DATETIME, " +
			"UNIQUE (userId) ON CONFLICT REPLACE);";



	static final String SYNCS_TABLE_NAME = "syncData";
	/**
	 * created defaults to CURRENT_TIMESTAMP, which SQLite fills in as UTC text in the form
	 * YYYY-MM-DD HH:MM:SS, not local time.
	 */
	static final String CREATE_SYNCS_TABLE = 
			" CREATE TABLE " + SYNCS_TABLE_NAME +
			" (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"tableName VARCHAR(50) NOT NULL, " + 
			"eventId BIGINT(20) , " + 
			"added TINYINT(1) DEFAULT 0, " +
			"removed TINYINT(1) DEFAULT 0, " +
			"changed TINYINT(1) DEFAULT 0, " +
			"rowId BIGINT(20) , " + 
			"created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";

	static final String CLASSES_TABLE_NAME = "classes";
	/**
	 * classId alone is unique, not paired with eventId, so inserting the same classId under
	 * another event replaces the earlier row.
	 */
	static final String CREATE_CLASSES_TABLE = 
			" CREATE TABLE " + CLASSES_TABLE_NAME +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"classId BIGINT(20) NOT NULL, " + 
			"name VARCHAR(50) NOT NULL, " + 
			"eventId BIGINT(20) NOT NULL, "+
			"rowLimit VARCHAR(50) , " + 
			"addedFee DOUBLE , "+ 
			"startTime TIME, "+
			"plateBgColor varchar(25), " +
			"plateNumColor varchar(25), " +
			"helmetStkColor varchar(25), " +
			"helmetStkShape TINYINT(1), " + 
			"UNIQUE (classId) ON CONFLICT REPLACE);";


	static final String SCORES_TABLE_NAME = "scores";
	/**
	 * Scores have no uniqueness constraint, so every insert adds a row even for a repeated rider,
	 * race and check. LONG(10,6) falls to NUMERIC affinity, so a coordinate such as 45.123456 is
	 * kept as a real number. classId defaults to -1 when not supplied.
	 */
	static final String CREATE_SCORES_TABLE = 
			" CREATE TABLE " + SCORES_TABLE_NAME +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"riderId VARCHAR(20) , " + 
			"classId INT  DEFAULT -1, " + 
			"raceId BIGINT(20) NOT NULL, " +
			"checkNumber INT NOT NULL, " +
			"checkTime VARCHAR(14) NOT NULL, " +
			"checkMillis INT(3) , " +
			"checkDay DATE , " +
			"checkType VARCHAR(50) NOT NULL, " +
			"posted TINYINT(1) DEFAULT 0, " +
			"scanned TINYINT(1) DEFAULT 0, "+
			"prepost TINYINT(1) DEFAULT 0, " +
			"syncTime DATETIME , "+
			"deviceId VARCHAR(100) , "+
			"lat LONG(10,6) , " +
			"lng LONG(10,6) , " +
			"systemId INT , " +
			"number INT );";


	static final String SECTIONS_TABLE_NAME = "sections";
	/**
	 * Unlike the other flag columns, includeFlag defaults to 1, so a section inserted without it
	 * counts as included.
	 */
	static final String CREATE_SECTIONS_TABLE = 
			" CREATE TABLE " + SECTIONS_TABLE_NAME +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"sectionId BIGINT(20) NOT NULL, " + 
			"raceId BIGINT(20) NOT NULL, " + 
			"fromCheck INT , "+
			"toCheck INT , "+
			"isTransit TINYINT(1) DEFAULT 0, "+
			"length VARCHAR(10) , "+
			"measure VARCHAR(5) , "+
			"includeFlag TINYINT(1) DEFAULT 1, "+
			"fromKeyTime TIME , "+
			"toKeyTime TIME , "+
			"fromAdjustment INT , "+
			"toAdjustment INT , "+
			"sectionName VARCHAR(30) , "+
			"classesThrown VARCHAR(255) , "+
			"runLimit INT , "+
			"classRunLimits TEXT );";

	static final String BRANDS_TABLE_NAME = "brands";
	static final String CREATE_BRANDS_TABLE = 
			" CREATE TABLE " + BRANDS_TABLE_NAME +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			"brandId BIGINT(20) NOT NULL, " +
			"name VARCHAR(50) NOT NULL, " + 
			"eventId BIGINT(20) NOT NULL);";

	static final String REGISTRATIONSYNC_TABLE_NAME = "registrationSync";
	static final String CREATE_REGISTRATIONSYNC_TABLE =
			" CREATE TABLE " + REGISTRATIONSYNC_TABLE_NAME +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			"tagId VARCHAR(50) NOT NULL, " + 
			"number VARCHAR(255) NOT NULL, " + 
			"posted TINYINT(1) DEFAULT 0, " +
			"scanned TINYINT(1) DEFAULT 0, " +
			"prepost TINYINT(1) DEFAULT 0, " +
			"raceId BIGINT(20) NOT NULL, " +
			"syncTime DATETIME );";

	static final String TAGS_TABLE_NAME = "tags";
	/**
	 * REPLACE on the (tagId, userId) pair allows one tag to be linked to several users and one
	 * user to several tags, but each pair only once.
	 */
	static final String CREATE_TAGS_TABLE =
			" CREATE TABLE " + TAGS_TABLE_NAME +
			" (id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			"tagId VARCHAR(50) NOT NULL , " +
			"userId BIGINT(20) NOT NULL ,  " +
			"UNIQUE (tagId,userId) ON CONFLICT REPLACE" + 
			");";
	//Local Scoring Group Link Table
	static final String SCORING_GROUP_LINK_TABLE_NAME = "scoringGroupLink";
	/**
	 * id here is a plain INTEGER, not a primary key, so it is neither generated nor unique; SQLite
	 * still gives each row its own hidden rowid.
	 */
	static final String CREATE_TABLE_SCORING_GROUP_LINK =
			" CREATE TABLE " + SCORING_GROUP_LINK_TABLE_NAME +
			" (id INTEGER, " + 
			"scoringGroupsIdParent BIGINT , " +
			"scoringGroupsIdChild BIGINT " +
			");";

	//Local scoring group participant table
	static final String SCORING_GROUP_PARTICIPANT_TABLE_NAME = "scoringGroupParticipant";
	/**
	 * No key or uniqueness is declared, so repeated inserts of the same participant data produce
	 * duplicate rows.
	 */
	static final String CREATE_TABLE_SCORING_GROUP_PARTICIPANT =
			" CREATE TABLE " + SCORING_GROUP_PARTICIPANT_TABLE_NAME +
			" (id BIGINT(20), " + 
			"scoringGroupId BIGINT , " +
			"participantsId BIGINT , " +
			"userId BIGINT , " +
			"registeredParticipantsId BIGINT , " +
			"racesId BIGINT , " +
			"grpPartSecPos INT , " +
			"grpPartPos INT , " +
			"updatedTime TIMESTAMP DEFAULT NULL" +
			");";
	//Local scoring group table
	static final String SCORING_GROUP_TABLE_NAME = "scoringGroups";
	/**
	 * id is an ordinary column; the caller must supply it, since nothing generates it.
	 */
	static final String CREATE_TABLE_SCORING_GROUP =
			" CREATE TABLE " + SCORING_GROUP_TABLE_NAME +
			" (id BIGINT(20) , " +
			"eventsId INT(11) , " +
			"scoringGroupName VARCHAR(255) DEFAULT NULL, " +
			"createdTime TIMESTAMP  DEFAULT NULL, " +
			"updatedTime TIMESTAMP  DEFAULT NULL, "+
			"isScored TINYINT(1)  DEFAULT '0', " +
			"groupType VARCHAR(50) " +
			");";
	static final String RACE_CLASS_LINK_TABLE_NAME = "raceClassLink";
	/**
	 * REPLACE on (racesId, raceClassesId) keeps one link per race and class pair, while _id is a
	 * plain column without autoincrement.
	 */
	static final String CREATE_TABLE_RACE_CLASS_LINK =
			" CREATE TABLE " + RACE_CLASS_LINK_TABLE_NAME +
					" (_id BIGINT(20) , " +
					"raceClassesId bigint(20) , " +
					"racesId bigint(20) DEFAULT NULL, " +
					"created TIMESTAMP  DEFAULT NULL, " +
					"updated TIMESTAMP  DEFAULT NULL, " +
					"UNIQUE (racesId,raceClassesId) ON CONFLICT REPLACE" +
					");";

	/**
	 * Static, so a second provider instance overwrites it with its own connection and all holders
	 * share the last one opened.
	 */
	protected static SQLiteDatabase db;

	/**
	 * SQLiteOpenHelper subclass that decides between creating and rebuilding the schema by
	 * comparing the file's stored version with DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, inside the helper's transaction, when the file has no tables yet. No foreign
		 * keys are declared, so the order of these statements does not matter.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create your tables here
			db.execSQL(CREATE_RACES_TABLE);
			db.execSQL(CREATE_EVENTS_TABLE);
			db.execSQL(CREATE_REGISTRANTS_TABLE);
			db.execSQL(CREATE_USERS_TABLE);
			db.execSQL(CREATE_SYNCS_TABLE);
			db.execSQL(CREATE_CLASSES_TABLE);
			db.execSQL(CREATE_SCORES_TABLE);
			db.execSQL(CREATE_SECTIONS_TABLE);
			db.execSQL(CREATE_BRANDS_TABLE);
			db.execSQL(CREATE_REGISTRATIONSYNC_TABLE);
			db.execSQL(CREATE_TAGS_TABLE);
			db.execSQL(CREATE_TABLE_SCORING_GROUP_LINK);
			db.execSQL(CREATE_TABLE_SCORING_GROUP_PARTICIPANT);
			db.execSQL(CREATE_TABLE_SCORING_GROUP);
			db.execSQL(CREATE_TABLE_RACE_CLASS_LINK);

		}

		/**
		 * Ignores oldVersion and newVersion and discards all rows in every table, including scores
		 * and registrationSync entries. IF EXISTS keeps the drop from failing when an older schema
		 * lacked a table, and onCreate then rebuilds the current layout.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + RACES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + REGISTRANTS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SYNCS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CLASSES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SCORES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SECTIONS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + BRANDS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + REGISTRATIONSYNC_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SCORING_GROUP_LINK_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SCORING_GROUP_PARTICIPANT_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SCORING_GROUP_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + RACE_CLASS_LINK_TABLE_NAME);
			onCreate(db);
		}

	}

	/**
	 * getWritableDatabase opens or creates the file on the calling thread and runs onCreate or
	 * onUpgrade first if needed. It throws on failure instead of returning null, so the false
	 * branch here is reached only if null is returned. The helper is not kept, but the database
	 * stays open through the static field.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);

		db = dbHelper.getWritableDatabase();
		return (db == null)? false:true;
	}

	/**
	 * The Android framework instantiates providers through a public no-argument constructor, so
	 * this must stay.
	 */
	public BaseProvider()
	{

	}

	/**
	 * Always null, so no MIME type is reported for any Uri.
	 */
	@Nullable
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Always null, whatever values are passed; no row is written through this method.
	 */
	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Always null, so a ContentResolver query against this provider yields no cursor.
	 */
	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	/**
	 * Reports zero rows changed for every call, without touching the database.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Reports zero rows deleted for every call; the tables are left unchanged.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
