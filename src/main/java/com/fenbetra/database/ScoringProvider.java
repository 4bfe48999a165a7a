/*
 * Exposes the scores table and several joined views of it through a content provider, using the
 * database handle inherited from BaseProvider. Incoming URIs are mapped by the static UriMatcher
 * to integer codes, and each of query, getType, delete and update switches on that code. Queries
 * use SQLiteQueryBuilder to join scores with registrants, users and scoring-group tables, while
 * inserts, updates and deletes touch only the scores table. Every write notifies the
 * ContentResolver, and query cursors register for notifications on their URI, so observers reload
 * after each change.
 */
package com.fenbetra.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;

public class ScoringProvider extends BaseProvider {

    /**
     * Authority under which every URI below is registered; the matcher entries and both base URIs
     * derive from it.
     */
    static final String PROVIDER_NAME = "com.fenbetra.provider.scores";
    static final String URL = "content://" + PROVIDER_NAME + "/scores";
    /**
     * Bare authority URI with no path; the nested classes append their own path segments to it.
     */
    static final String URL1 = "content://" + PROVIDER_NAME;
    public static final Uri CONTENT_URI = Uri.parse(URL);
    public static final Uri CONTENT_URI1 = Uri.parse(URL1);
    static final String ID = "_id";
    static final int SCORES = 1;
    static final int SCORE_ID = 2;
    static final int SCORING_ENTITIES = 11;
    static final int SCORING_ENTITIES_ID = 12;
    static final int SCORING_ENTITIES_NFC = 19;
    /**
     * Filled once in the static block; match() returns NO_MATCH (-1) for unregistered paths, which
     * falls to each switch's default branch.
     */
    static final UriMatcher uriMatcher;
    private static HashMap<String, String> SCORES_PROJECTION_MAP;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "scores", SCORES);
        // The '#' wildcard matches only a numeric segment, so segment 1 of a SCORE_ID URI is
        // always digits when it is concatenated into SQL below.
        uriMatcher.addURI(PROVIDER_NAME, "scores/#", SCORE_ID);
        uriMatcher.addURI(PROVIDER_NAME, "scoringEntities", SCORING_ENTITIES);
        uriMatcher.addURI(PROVIDER_NAME, "scoringEntities/#", SCORING_ENTITIES_ID);
        uriMatcher.addURI(PROVIDER_NAME, "scoringEntitiesNFC", SCORING_ENTITIES_NFC);
    }

    @Override
    public boolean onCreate() {
        // Delegates setup to BaseProvider and always reports success.
        super.onCreate();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case SCORES:
                qb.setTables("scores");
                qb.setProjectionMap(SCORES_PROJECTION_MAP);
                break;

            case SCORE_ID:
                qb.setTables("scores");
                qb.appendWhere( ID + "=" + uri.getPathSegments().get(1));
                break;

            case SCORING_ENTITIES:
                // LEFT JOINs keep every score row even when no registrant, user or group matches,
                // with those columns left null; a rider in several scoring groups yields one row
                // per group.
                qb.setTables("scores "
                        + "LEFT JOIN registrants ON (scores.number = registrants.number and scores.classId = registrants.classId) "
                        + "LEFT JOIN users ON (registrants.userId = users.userId) "
                        + "LEFT JOIN scoringGroupParticipant ON (users.userId = scoringGroupParticipant.userId) "
                        + "LEFT JOIN scoringGroups ON (scoringGroupParticipant.scoringGroupId = scoringGroups.id) "
                        + "LEFT JOIN scoringGroupLink ON (scoringGroupParticipant.scoringGroupId = scoringGroupLink.scoringGroupsIdChild )");

                // Scoring-entity lists default to newest check first; this runs before the generic
                // fallback below, which then leaves the sort untouched.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ScoringEntities.SORT_ORDER_DEFAULT;
                }
                break;

            case SCORING_ENTITIES_ID:
                // Inner JOINs here drop any score lacking a tag, registrant, user or group, and
                // the join goes through tags on riderId instead of matching on number.
                qb.setTables("scores "
                        + "JOIN tags ON (scores.riderId = tags.tagId) "
                        + "JOIN registrants ON (tags.userId = registrants.userId) "
                        + "JOIN users ON (tags.userId = users.userId) "
                        + "JOIN scoringGroupParticipant ON (users.userId = scoringGroupParticipant.userId) "
                        + "JOIN scoringGroups ON (scoringGroupParticipant.scoringGroupId = scoringGroups.id)");
                // Segment 1 is a registrant id, not a score id, so the cursor can hold several
                // score rows.
                qb.appendWhere("registrants.regId =" + uri.getPathSegments().get(1));

                break;

            case SCORING_ENTITIES_NFC:
                // Same shape as SCORING_ENTITIES except registrants are matched on scores.riderId
                // rather than scores.number.
                qb.setTables("scores "
                        + "LEFT JOIN registrants ON (scores.riderId = registrants.number and scores.classId = registrants.classId) "
                        + "LEFT JOIN users ON (registrants.userId = users.userId) "
                        + "LEFT JOIN scoringGroupParticipant ON (users.userId = scoringGroupParticipant.userId) "
                        + "LEFT JOIN scoringGroups ON (scoringGroupParticipant.scoringGroupId = scoringGroups.id) "
                        + "LEFT JOIN scoringGroupLink ON (scoringGroupParticipant.scoringGroupId = scoringGroupLink.scoringGroupsIdChild )");

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ScoringEntities.SORT_ORDER_DEFAULT;
                }
                break;

            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }


        // Fallback ordering by _id for the plain scores URIs when the caller gives no sort order.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = ID;
        }

        Cursor c = null;
        try {
            c = qb.query(
                    db,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller still sees the failure and no cursor is
            // returned.
            throw e;
        }

        // register to watch a content URI for changes
        try {
            // Lets insert/update/delete notifications on this URI reach the cursor; a failure here
            // is only printed and the cursor is still returned.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Directory types describe multi-row URIs and item types single-row ones; the NFC path
        // reports the item type.
        switch (uriMatcher.match(uri)) {
            /**
             * Get all scores.
             */
            case SCORES:
                return "vnd.android.cursor.dir/vnd.com.fenbetra.provider.scores";
            /**
             * Get a particular entry
             */
            case SCORE_ID:
                return "vnd.android.cursor.item/vnd.com.fenbetra.provider.scores";
            /**
             * Get all scoringEntities.
             */
            case SCORING_ENTITIES:
                return "vnd.android.cursor.dir/vnd.com.fenbetra.provider.ScoringEntities";
            /**
             * Get one scoringEntities.
             */
            case SCORING_ENTITIES_ID:
                return "vnd.android.cursor.item/vnd.com.fenbetra.provider.ScoringEntities";
            case SCORING_ENTITIES_NFC:
                return "vnd.android.cursor.item/vnd.com.fenbetra.provider.ScoringEntities";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every URI is written to the scores table without matching; SQLiteDatabase.insert returns
        // -1 on failure, which the rowID check below turns into an SQLException.
        long rowID = db.insert("scores", "", values);
        /**
         * If record is added successfully
         */
        if (rowID > 0)
        {
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)){
            case SCORES:
                // A null selection deletes every row in scores.
                count = db.delete("scores", selection, selectionArgs);
                break;

            case SCORE_ID:
                String id = uri.getPathSegments().get(1);
                // The id restriction is ANDed with any caller selection; scores/5 with "posted =
                // ?" becomes "_id = 5 AND (posted = ?)", and selectionArgs bind only the caller's
                // placeholders.
                count = db.delete("scores", ID + " = " + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" +
                        selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }

        // Notifies on the request URI even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count = 0;
        switch (uriMatcher.match(uri)){
            case SCORES:
                count = db.update("scores", values, selection, selectionArgs);

                break;
            case SCORE_ID:
                // Same id-plus-selection composition as delete, so an update through scores/5 can
                // never touch another row.
                count = db.update("scores",
                        values,
                        ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri );
        }
        // Observers of the request URI are notified regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Client-side constants for the scoringEntities path; CONTENT_URI matches SCORING_ENTITIES in
     * the provider's matcher.
     */
    public static final class ScoringEntities {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(CONTENT_URI1, "scoringEntities");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.fenbetra.provider.ScoringEntities";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.fenbetra.provider.ScoringEntities";
        public static final String SORT_ORDER_DEFAULT = "checkDay DESC, checkTime DESC";
        /**
         * One element holding every column name joined by commas; with no projection map set on
         * that path, the query builder places it as-is in the select list.
         */
        public static final String[]   PROJECTION_ALL = { "scores._id," +
                "scores.riderId," +
                "scores.classId," +
                "scores.checkTime," +
                "registrants.number," +
                "registrants.className," +
                "users.firstName," +
                "users.lastName," +
                "scoringGroupParticipant.scoringGroupId," +
                "scoringGroups.scoringGroupName," +
                "scoringGroups.isScored," +
                "scoringGroupLink.scoringGroupsIdParent," +
                "scoringGroupLink.scoringGroupsIdChild," +
                "scores.posted," +
                "scores.scanned," +
                "scores.checkNumber," +
                "scores.number"};
    }

    /**
     * Constants for the scoringEntitiesNFC path, matching SCORING_ENTITIES_NFC; columns and
     * default order mirror ScoringEntities.
     */
    public static final class ScoringEntitiesNFC {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(CONTENT_URI1, "scoringEntitiesNFC");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.fenbetra.provider.ScoringEntities";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.fenbetra.provider.ScoringEntities";
        public static final String SORT_ORDER_DEFAULT = "checkDay DESC, checkTime DESC";
        public static final String[]   PROJECTION_ALL_NFC = { "scores._id," +
                "scores.riderId," +
                "scores.classId," +
                "scores.checkTime," +
                "registrants.number," +
                "registrants.className," +
                "users.firstName," +
                "users.lastName," +
                "scoringGroupParticipant.scoringGroupId," +
                "scoringGroups.scoringGroupName," +
                "scoringGroups.isScored," +
                "scoringGroupLink.scoringGroupsIdParent," +
                "scoringGroupLink.scoringGroupsIdChild," +
                "scores.posted," +
                "scores.scanned," +
                "scores.checkNumber," +
                "scores.number"};
    }


}
