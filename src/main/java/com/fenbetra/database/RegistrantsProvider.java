/*
 * Exposes one SQLite database through a content provider whose authority is
 * com.fenbetra.provider.registrants. A static UriMatcher maps each path, such as registrants,
 * users, tags or scoringGroups, to a match code. Every data method first turns the incoming URI
 * into that code and switches on it. Query builds plain or joined SQL with SQLiteQueryBuilder,
 * insert writes with replace semantics, and delete and update add an id test for item paths. The
 * nested classes hold the table names, column names, projections, MIME types and default sort
 * orders that both this provider and its callers read. Writes that change rows notify the affected
 * URI, and query registers each cursor so those notices reach it; the db handle used throughout is
 * inherited from the base class.
 */
package com.fenbetra.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Apart from the inherited db handle, all state here is static and final. Every instance therefore
 * shares one routing table, which the static block fills once when the class loads.
 */
public class RegistrantsProvider extends BaseProvider {

    /**
     * This is the host part of every matcher entry and of every nested CONTENT_URI. A URI carrying
     * any other authority gets NO_MATCH from the matcher and falls to each method's default
     * branch.
     */
    public static final String PROVIDER_NAME = "com.fenbetra.provider.registrants";
    public static final String URL = "content://" + PROVIDER_NAME;
    public static final Uri CONTENT_URI = Uri.parse(URL);

    /**
     * The base class setup runs first. Its result is then ignored and true is returned in every
     * case.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        return true;
    }

    /**
     * These are the match codes returned by uriMatcher. A list code and its _ID twin point at the
     * same table; the twin adds a row filter built from the numeric path segment. The values only
     * need to be distinct, because the switch cases and the insert checks compare against them and
     * nothing else.
     */
    static final int REGISTRANTS = 1;
    static final int REGISTRANT_ID = 2;

    static final int USERS = 3;
    static final int USER_ID = 4;

    static final int ENTITIES = 5;
    /**
     * Its value, 20, is out of sequence but distinct from every other code, which is all the
     * matcher and the switches require. It has no item variant.
     */
    static final int ENTITIES_BY_TAG = 20;
    static final int ENTITY_ID = 6;

    static final int SYNCS = 7;
    static final int SYNC_ID = 8;

    static final int TAGS = 9;
    static final int TAGS_ID = 10;

    static final int SCORING_ENTITIES = 11;
    static final int SCORING_ENTITIES_ID = 12;

    static final int SCORING_GROUPS = 13;
    static final int SCORING_GROUPS_ID = 14;

    static final int SCORING_GROUPS_LINK = 15;
    static final int SCORING_GROUPS_LINK_ID = 16;

    static final int SCORING_GROUPS_PARTICIPANT = 17;
    static final int SCORING_GROUPS_PARTICIPANT_ID = 18;

    /**
     * One code serves both the participantClasss list path and its item path. Query tells them
     * apart by counting path segments, and getType returns the directory type for both.
     */
    static final int PARTICIPANT_CLASS_NUMBER = 19;

    /**
     * A uri matcher instance
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // fire up the matcher
    static {
        // Each entry maps the authority plus a path to a code. In UriMatcher, '#' matches one
        // segment of digits only. So registrants/12 yields REGISTRANT_ID with path segments
        // [registrants, 12], while registrants/abc matches nothing.
        uriMatcher.addURI(PROVIDER_NAME, "registrants", REGISTRANTS);
        uriMatcher.addURI(PROVIDER_NAME, "registrants/#", REGISTRANT_ID);
        uriMatcher.addURI(PROVIDER_NAME, "users", USERS);
        uriMatcher.addURI(PROVIDER_NAME, "users/#", USER_ID);
        uriMatcher.addURI(PROVIDER_NAME, "entities", ENTITIES);
        // This is a separate literal path with no '#' form, so entitiesByTags followed by an id
        // segment gives NO_MATCH.
        uriMatcher.addURI(PROVIDER_NAME, "entitiesByTags", ENTITIES_BY_TAG);
        uriMatcher.addURI(PROVIDER_NAME, "entities/#", ENTITY_ID);
        uriMatcher.addURI(PROVIDER_NAME, "scoringEntities", SCORING_ENTITIES);
        uriMatcher.addURI(PROVIDER_NAME, "scoringEntities/#", SCORING_ENTITIES_ID);
        uriMatcher.addURI(PROVIDER_NAME, "syncs", SYNCS);
        uriMatcher.addURI(PROVIDER_NAME, "syncs/#", SYNC_ID);
        uriMatcher.addURI(PROVIDER_NAME, "tags", TAGS);
        uriMatcher.addURI(PROVIDER_NAME, "tags/#", TAGS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "participantClasss", PARTICIPANT_CLASS_NUMBER);
        uriMatcher.addURI(PROVIDER_NAME, "participantClasss/#", PARTICIPANT_CLASS_NUMBER);
        uriMatcher.addURI(PROVIDER_NAME, "scoringGroups", SCORING_GROUPS);
        uriMatcher.addURI(PROVIDER_NAME, "scoringGroups/#", SCORING_GROUPS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "scoringGroupLink", SCORING_GROUPS_LINK);
        uriMatcher.addURI(PROVIDER_NAME, "scoringGroupLink/#", SCORING_GROUPS_LINK_ID);
        uriMatcher.addURI(PROVIDER_NAME, "scoringGroupParticipant", SCORING_GROUPS_PARTICIPANT);
        uriMatcher.addURI(PROVIDER_NAME, "scoringGroupParticipant/#", SCORING_GROUPS_PARTICIPANT_ID);
    }

    /**
     * Builds a SELECT for the matched path and returns its cursor, or null if the query throws.
     * List paths fill in the table's default sort when the caller gave none. Item paths add a
     * column=segment test through appendWhere, which SQLiteQueryBuilder ANDs with the caller's
     * selection. For example, registrants/12 with selection eventId=? runs roughly SELECT ... FROM
     * registrants WHERE (regId=12) AND (eventId=?). Unknown paths throw IllegalArgumentException
     * before any SQL runs.
     */
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A fresh builder is made on each call, so table and where settings from one request never
        // carry over into the next.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        boolean isJoin = false; // used to notify the cursor of the right CONTENT_URI

        // A NO_MATCH result (-1) reaches the default branch and throws.
        switch (uriMatcher.match(uri)) {

            // list all registrants
            case REGISTRANTS:
                qb.setTables(Registrants.TABLE_NAME);
                // A null or empty sortOrder is replaced, so registrant lists come back in regId
                // order unless the caller asks otherwise.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Registrants.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a registrant by registration id
            case REGISTRANT_ID:
                qb.setTables(Registrants.TABLE_NAME);
                // get(1) is the digits after registrants/, which the '#' pattern guarantees are
                // numeric. Item cases apply no default sort, so a caller's null sortOrder is
                // passed through unchanged.
                qb.appendWhere(Registrants.REGISTRANTS_ID + "=" + uri.getPathSegments().get(1));
                break;

            //list all profiles
            case USERS:
                qb.setTables(Users.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Users.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a profile by userID
            case USER_ID:
                qb.setTables(Users.TABLE_NAME);
                qb.appendWhere(Users.USER_ID + "=" + uri.getPathSegments().get(1));
                break;

            //list all entities
            case ENTITIES:
                // registrants is the driving table. The LEFT JOINs keep every registrant row even
                // when no users or classes row matches; the columns from the missing side then
                // read as null. Entities.PROJECTION_ALL is written against this join and qualifies
                // each column with its table name.
                qb.setTables(Registrants.TABLE_NAME + " LEFT JOIN " + Users.TABLE_NAME +
                        " ON (" + Users.TABLE_NAME + "." + Users.USER_ID + " = " + Registrants.TABLE_NAME + "." + Registrants.USER_ID + ")" +
                        "LEFT JOIN " + Classes.TABLE_NAME + " ON (" + Classes.TABLE_NAME + "." + Classes.CLASS_ID + "=" + Registrants.TABLE_NAME + "." + Registrants.CLASS_ID + ") ");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Entities.SORT_ORDER_DEFAULT;
                }
                isJoin = true;
                break;

            case ENTITIES_BY_TAG:
                // The join starts from tags, so each tag row yields at least one result row.
                // Registrants and users are matched on the tag's userId, and classes on the
                // registrant's classId. All three are left joins, so a tag with no registrant
                // still appears, with null registrant columns. A userId with two registrant rows
                // produces two rows for one tag.
                qb.setTables(Tags.TABLE_NAME + " LEFT JOIN " + Registrants.TABLE_NAME + " ON (" +
                        Tags.TABLE_NAME + "." + Tags.USER_ID + " = " + Registrants.TABLE_NAME + "." + Registrants.USER_ID + ") LEFT JOIN " +
                        Users.TABLE_NAME + " ON (" + Tags.TABLE_NAME + "." + Tags.USER_ID + " = " + Users.TABLE_NAME + "." + Users.USER_ID + ") LEFT JOIN " +
                        Classes.TABLE_NAME + " ON (" + Registrants.TABLE_NAME + "." + Registrants.CLASS_ID + " = " + Classes.TABLE_NAME + "." + Classes.CLASS_ID + ") ");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = EntitiesByTags.SORT_ORDER_DEFAULT;
                }
                isJoin = true;
                break;

            // retrieves a entity by registrant id
            case ENTITY_ID:
                qb.setTables(Registrants.TABLE_NAME + " LEFT JOIN " + Users.TABLE_NAME + " ON (" +
                        Users.TABLE_NAME + "." + Users.USER_ID + " = " + Registrants.TABLE_NAME + "." + Registrants.USER_ID + ")" +
                        "LEFT JOIN " + Classes.TABLE_NAME + " ON (" + Registrants.TABLE_NAME + "." + Registrants.CLASS_ID + " = " + Classes.TABLE_NAME + "." + Classes.CLASS_ID + ") ");
                // The id test is qualified with the registrants table name so that the column is
                // read from registrants within the joined result.
                qb.appendWhere(Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID + "=" + uri.getPathSegments().get(1));
                isJoin = true;
                break;

            //list all scoring entities
            case SCORING_ENTITIES:
                // These are plain JOINs, unlike the entity cases. A registrant appears only if it
                // has a tag row, a scoringGroupParticipant row whose registeredParticipantsId
                // equals its regId, and a scoringGroups row whose id matches that participant's
                // scoringGroupId. A registrant in two scoring groups produces two rows.
                qb.setTables(Tags.TABLE_NAME + " JOIN " + Registrants.TABLE_NAME + " ON (" + Tags.TABLE_NAME + "." + Tags.USER_ID + " = " + Registrants.TABLE_NAME + "." + Registrants.USER_ID +
                        ") JOIN " + ScoringGroupParticipant.TABLE_NAME + " ON (" + Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID + " = " +
                        ScoringGroupParticipant.TABLE_NAME + "." + ScoringGroupParticipant.REGISTERED_PARTICIPANT_ID + ")" +
                        " JOIN " + ScoringGroups.TABLE_NAME + " ON (" + ScoringGroupParticipant.TABLE_NAME + "." + ScoringGroupParticipant.SCORING_GROUP_ID + " = " + ScoringGroups.TABLE_NAME + ".id)");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ScoringEntities.SORT_ORDER_DEFAULT;
                }
                isJoin = true;
                break;

            // retrieves a scoring entity by registrant id
            case SCORING_ENTITIES_ID:
                qb.setTables(Tags.TABLE_NAME + " JOIN " + Registrants.TABLE_NAME + " ON (" + Tags.TABLE_NAME + "." + Tags.USER_ID + " = " + Registrants.TABLE_NAME + "." + Registrants.USER_ID +
                        ") JOIN " + ScoringGroupParticipant.TABLE_NAME + " ON (" + Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID + " = " +
                        ScoringGroupParticipant.TABLE_NAME + "." + ScoringGroupParticipant.REGISTERED_PARTICIPANT_ID + ")" +
                        " JOIN " + ScoringGroups.TABLE_NAME + " ON (" + ScoringGroupParticipant.TABLE_NAME + "." + ScoringGroupParticipant.SCORING_GROUP_ID + " = " + ScoringGroups.TABLE_NAME + ".id)");
                // This is the same join as the list case, narrowed to the one regId taken from the
                // path.
                qb.appendWhere(Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID + "=" + uri.getPathSegments().get(1));
                isJoin = true;
                break;

            //find syncs
            case SYNCS:
                qb.setTables(Syncs.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Syncs.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a sync
            case SYNC_ID:
                qb.setTables(Syncs.TABLE_NAME);
                qb.appendWhere(Syncs.ID + "=" + uri.getPathSegments().get(1));
                break;

            //list all tags
            case TAGS:
                qb.setTables(Tags.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Tags.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a tag
            case TAGS_ID:
                qb.setTables(Tags.TABLE_NAME);
                // tags/5 returns every tag whose userId is 5, which can be more than one row.
                qb.appendWhere(Tags.USER_ID + "=" + uri.getPathSegments().get(1));
                break;

            //list all participant classes
            case PARTICIPANT_CLASS_NUMBER:
                // This case is reached through the "participantClasss" path, and with a regId as
                // the second path segment it lists only that registrant.
                qb.setTables(Tags.TABLE_NAME + " JOIN " + Registrants.TABLE_NAME + " ON (" + Tags.TABLE_NAME + "." + Tags.USER_ID + " = " + Registrants.TABLE_NAME + "." + Registrants.USER_ID +
                        ") JOIN " + ScoringGroupParticipant.TABLE_NAME + " ON (" + Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID + " = " +
                        ScoringGroupParticipant.TABLE_NAME + "." + ScoringGroupParticipant.REGISTERED_PARTICIPANT_ID + ")" +
                        " JOIN " + ScoringGroups.TABLE_NAME + " ON (" + ScoringGroupParticipant.TABLE_NAME + "." + ScoringGroupParticipant.SCORING_GROUP_ID + " = " + ScoringGroups.TABLE_NAME + ".id)");
                // participantClasss has one path segment and participantClasss/7 has two, so only
                // the second form adds the regId=7 test. Neither form receives a default sort.
                if (uri.getPathSegments().size() > 1)
                    qb.appendWhere(Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID + "=" + uri.getPathSegments().get(1));
                isJoin = true;
                break;

            //find scoring groups
            case SCORING_GROUPS:
                qb.setTables(ScoringGroups.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ScoringGroups.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a scoring group
            case SCORING_GROUPS_ID:
                qb.setTables(ScoringGroups.TABLE_NAME);
                qb.appendWhere(ScoringGroups.ID + "=" + uri.getPathSegments().get(1));
                break;

            //find scoring groups link
            case SCORING_GROUPS_LINK:
                qb.setTables(ScoringGroupLink.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ScoringGroupLink.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a scoring group link
            case SCORING_GROUPS_LINK_ID:
                qb.setTables(ScoringGroupLink.TABLE_NAME);
                // The link item path filters on the parent column, so it can return several link
                // rows for one parent.
                qb.appendWhere(ScoringGroupLink.PARENT_ID + "=" + uri.getPathSegments().get(1));
                break;

            //find scoring groups participants
            case SCORING_GROUPS_PARTICIPANT:
                qb.setTables(ScoringGroupParticipant.TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ScoringGroupParticipant.SORT_ORDER_DEFAULT;
                }
                break;

            // retrieves a scoring group participant
            case SCORING_GROUPS_PARTICIPANT_ID:
                qb.setTables(ScoringGroupParticipant.TABLE_NAME);
                // The item path filters on scoringGroupId, so scoringGroupParticipant/3 lists
                // every participant row of group 3.
                qb.appendWhere(ScoringGroupParticipant.SCORING_GROUP_ID + "=" + uri.getPathSegments().get(1));
                break;

            default:

                // This throws before the try block below is entered. An unmatched URI therefore
                // reaches the caller as an exception instead of being printed and turned into a
                // null cursor.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The cursor stays null when the query throws, and that null is what the method returns.
        Cursor mCursor = null;

        try{
            // No GROUP BY or HAVING is used. The caller's projection, selection and arguments pass
            // straight through, and a null projection selects all columns.
            mCursor = qb.query(db, projection, selection, selectionArgs, null, null,
                    sortOrder);
            // join queries are notified on the provider's base URI
            if (isJoin) {
                // A cursor's notification URI also covers descendant URIs. So a notifyChange on
                // any path below the base, such as registrants/7 after an insert, reaches a joined
                // cursor.
                mCursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
            } else {
                mCursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }catch (Exception e){
            // Any failure here, such as an unknown column in the caller's projection, is only
            // printed. The caller sees a null cursor rather than an exception.
            e.printStackTrace();
        }


        return mCursor;
    }

    /**
     * Maps each match code to the MIME type defined by its nested class. List codes give a dir
     * type and item codes give an item type. The exception is PARTICIPANT_CLASS_NUMBER, which
     * gives the dir type for both of its paths.
     */
    @Nullable
    @Override
    public String getType(Uri uri) {
        // Any URI without a case here throws.
        switch (uriMatcher.match(uri)) {

            // get multiple registrants
            case REGISTRANTS:
                // The list and item types share one vnd subtype and differ only in their dir or
                // item base type.
                return Registrants.CONTENT_TYPE;
            case REGISTRANT_ID:
                return Registrants.CONTENT_ITEM_TYPE;

            // get multiple profiles
            case USERS:
                return Users.CONTENT_TYPE;

            // get a particular user
            case USER_ID:
                return Users.CONTENT_ITEM_TYPE;

            // entity
            case ENTITIES:
                return Entities.CONTENT_TYPE;

            case ENTITY_ID:
                return Entities.CONTENT_ITEM_TYPE;

            case ENTITIES_BY_TAG:
                return EntitiesByTags.CONTENT_TYPE;

            case SCORING_ENTITIES:
                return ScoringEntities.CONTENT_TYPE;

            case SCORING_ENTITIES_ID:
                return ScoringEntities.CONTENT_ITEM_TYPE;

            // find syncs
            case SYNCS:
                return Syncs.CONTENT_TYPE;
            case SYNC_ID:
                return Syncs.CONTENT_ITEM_TYPE;

            //find tags
            case TAGS:
                return Tags.CONTENT_TYPE;
            case TAGS_ID:
                return Tags.CONTENT_ITEM_TYPE;

            //find scoring groups
            case SCORING_GROUPS:
                return ScoringGroups.CONTENT_TYPE;
            case SCORING_GROUPS_ID:
                return ScoringGroups.CONTENT_ITEM_TYPE;

            //find scoring groups link
            case SCORING_GROUPS_LINK:
                return ScoringGroupLink.CONTENT_TYPE;
            case SCORING_GROUPS_LINK_ID:
                return ScoringGroupLink.CONTENT_ITEM_TYPE;

            //find scoring group participants
            case SCORING_GROUPS_PARTICIPANT:
                return ScoringGroupParticipant.CONTENT_TYPE;
            case SCORING_GROUPS_PARTICIPANT_ID:
                return ScoringGroupParticipant.CONTENT_ITEM_TYPE;

            case PARTICIPANT_CLASS_NUMBER:
                // This type uses the participantClass subtype, which is spelled differently from
                // the participantClasss path segment.
                return ParticipantClasss.CONTENT_TYPE;


            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Accepts only the seven list codes REGISTRANTS, USERS, SYNCS, TAGS, SCORING_GROUPS,
     * SCORING_GROUPS_LINK and SCORING_GROUPS_PARTICIPANT. Item paths, the joined views and
     * unmatched URIs throw IllegalArgumentException. Each row is written through db.replace, so a
     * row that clashes with an existing unique key replaces that row instead of failing. On
     * success the method notifies observers and returns the table's CONTENT_URI with the new row
     * id appended; otherwise it throws SQLException.
     */
    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The match is recomputed in every comparison here and in every branch below. Each call
        // returns the same code for the same uri.
        if (uriMatcher.match(uri) == REGISTRANTS
                || uriMatcher.match(uri) == USERS
                || uriMatcher.match(uri) == SYNCS
                || uriMatcher.match(uri) == TAGS
                || uriMatcher.match(uri) == SCORING_GROUPS
                || uriMatcher.match(uri) == SCORING_GROUPS_LINK
                || uriMatcher.match(uri) == SCORING_GROUPS_PARTICIPANT) {

            // Exactly one of the following branches matches the code. Each branch returns on
            // success, so reaching the end of the block means replace gave a row id of zero or
            // less.
            if (uriMatcher.match(uri) == REGISTRANTS) {
                // add, or update a registrant
                long rowId = db.replace(Registrants.TABLE_NAME, "", values);

                // replace returns -1 on failure, so only a positive row id counts as success. Any
                // other value drops through to the SQLException at the end.
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(Registrants.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            if (uriMatcher.match(uri) == USERS) {
                // add, or update a user
                long rowId = db.replace(Users.TABLE_NAME, "", values);
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(Users.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            if (uriMatcher.match(uri) == SYNCS) {
                // add, or update a sync
                long rowId = db.replace(Syncs.TABLE_NAME, "", values);
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(Syncs.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            if (uriMatcher.match(uri) == TAGS) {
                // add, or update a tag
                long rowId = db.replace(Tags.TABLE_NAME, "", values);
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(Tags.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            if (uriMatcher.match(uri) == SCORING_GROUPS) {
                // add, or update a scoring group
                long rowId = db.replace(ScoringGroups.TABLE_NAME, "", values);
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(ScoringGroups.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            if (uriMatcher.match(uri) == SCORING_GROUPS_LINK) {
                // add, or update a scoring group link
                long rowId = db.replace(ScoringGroupLink.TABLE_NAME, "", values);
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(ScoringGroupLink.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            if (uriMatcher.match(uri) == SCORING_GROUPS_PARTICIPANT) {
                // add, or update a scoring group participant
                long rowId = db.replace(ScoringGroupParticipant.TABLE_NAME, "", values);
                if (rowId > 0) {
                    Uri mUri = ContentUris.withAppendedId(ScoringGroupParticipant.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(mUri, null);
                    return mUri;
                }
            }

            // This is reached only when the matched table's replace returned no positive row id.
            throw new SQLException("Failed to add a record into " + uri);
        } else {
            // Item paths, the joined views and unmatched URIs all land here.
            throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }
    }

    /**
     * Deletes rows from one table per path and returns how many were removed. List paths use the
     * caller's selection as given, so a null selection deletes every row of that table. Item paths
     * put a column = segment test first and then append the caller's selection, wrapped in
     * parentheses, with AND. For example, tags/3 with selection id=? gives the where clause userId
     * = 3 AND (id=?). The joined views and participantClasss have no case here and throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;
        switch (uriMatcher.match(uri)) {

            // dismiss all registrants based on the where clause
            case REGISTRANTS:
                count = db.delete(Registrants.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a registration
            case REGISTRANT_ID:
                String regID = uri.getPathSegments().get(1);
                // The parentheses keep an OR inside the caller's selection from escaping the id
                // test. The result is regId = 5 AND (a OR b), not regId = 5 AND a OR b.
                count = db.delete(Registrants.TABLE_NAME, Registrants.REGISTRANTS_ID + " = " + regID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            // delete all profiles based on the where clause
            case USERS:
                count = db.delete(Users.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a particular profile
            case USER_ID:
                String userID = uri.getPathSegments().get(1);
                count = db.delete(Users.TABLE_NAME, Users.USER_ID + " = " + userID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            // delete all syncs based on the where clause
            case SYNCS:
                count = db.delete(Syncs.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a particular sync
            case SYNC_ID:
                String syncID = uri.getPathSegments().get(1);
                // The sync row is matched on Syncs.ID, as in query.
                count = db.delete(Syncs.TABLE_NAME, Syncs.ID + " = " + syncID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            // delete all tags based on the where clause
            case TAGS:
                count = db.delete(Tags.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a particular tag
            case TAGS_ID:
                String tagID = uri.getPathSegments().get(1);
                // As in query's TAGS_ID case, this matches the userId column, so every tag row of
                // that user is removed.
                count = db.delete(Tags.TABLE_NAME, Tags.USER_ID + " = " + tagID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            // delete all scoring groups based on the where clause
            case SCORING_GROUPS:
                count = db.delete(ScoringGroups.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a particular scoring group
            case SCORING_GROUPS_ID:
                String scoringGroupID = uri.getPathSegments().get(1);
                count = db.delete(ScoringGroups.TABLE_NAME, ScoringGroups.ID + " = " + scoringGroupID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            // delete all scoring groups links based on the where clause
            case SCORING_GROUPS_LINK:
                count = db.delete(ScoringGroupLink.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a particular scoring group link
            case SCORING_GROUPS_LINK_ID:
                String scoringGroupLinkID = uri.getPathSegments().get(1);
                // Link items are matched here on the link row's own id column.
                count = db.delete(ScoringGroupLink.TABLE_NAME, ScoringGroupLink.ID + " = " + scoringGroupLinkID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            // delete all scoring groups participants based on the where clause
            case SCORING_GROUPS_PARTICIPANT:
                count = db.delete(ScoringGroupParticipant.TABLE_NAME, selection, selectionArgs);
                break;

            // delete a particular scoring group participant
            case SCORING_GROUPS_PARTICIPANT_ID:
                String groupParticipantID = uri.getPathSegments().get(1);
                // Participant items are matched on the participant row's own id column.
                count = db.delete(ScoringGroupParticipant.TABLE_NAME, ScoringGroupParticipant.ID + " = " + groupParticipantID +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // No notice is sent when nothing was deleted. The notice uses the incoming uri rather than
        // a table's CONTENT_URI.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    /**
     * Updates rows with the caller's values and returns the count. Item paths add an id test ahead
     * of the caller's selection, just as delete does. For example, registrants/9 with a null
     * selection updates the rows where regId = 9. A positive count notifies the incoming uri.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any exception caught below is printed and rethrown to the caller.
        int count = 0;
        try {
            // Only registrants, a single registrant, a single user, tags and a single tag can be
            // updated. Any other URI throws inside the try; the exception is printed and
            // rethrown.
            switch (uriMatcher.match(uri)) {

                // update all registrants
                case REGISTRANTS:
                    // A null selection here updates every row in registrants.
                    count = db.update(Registrants.TABLE_NAME, values, selection, selectionArgs);
                    break;

                // update a particular registration
                case REGISTRANT_ID:
                    count = db.update(Registrants.TABLE_NAME, values, Registrants.REGISTRANTS_ID + " = " +
                                    uri.getPathSegments().get(1) +
                                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                    break;

                // update a particular user
                case USER_ID:
                    // The user is matched on the userId column, the same column query's USER_ID
                    // case filters on.
                    count = db.update(Users.TABLE_NAME, values, Users.USER_ID + " = " +
                                    uri.getPathSegments().get(1) +
                                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                    break;

                // update tags
                case TAGS:
                    count = db.update(Tags.TABLE_NAME, values, selection, selectionArgs);
                    break;

                // update a particular tag
                case TAGS_ID:
                    count = db.update(Tags.TABLE_NAME, values, Tags.USER_ID + " = " +
                                    uri.getPathSegments().get(1) +
                                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        }catch (Exception e){
            e.printStackTrace();
            // After printing, the same exception goes on to the caller, unlike query, which
            // swallows it.
            throw e;
        }

        // This is zero when no row matched, and in that case no notification was sent.
        return count;
    }


    /**
     * Syncs class
     */
    public static final class Syncs {
        private Syncs() {
        }

        /**
         * The table name is private, but the enclosing provider can still read it. Outside callers
         * reach sync rows only through CONTENT_URI.
         */
        private static final String TABLE_NAME = "syncData";

        /**
         * This is the column that the SYNC_ID cases in query and delete filter on.
         */
        public static final String ID = "id";

        /**
         * The array has one element whose text lists seven column names joined by commas. Its
         * length is therefore 1, even though a SELECT built from it names seven columns.
         */
        public static final String[] PROJECTION_ALL = {"id,tableName,added,removed,changed,rowId,created"};

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "syncs");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.syncs";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.syncs";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "created ASC";
    }

    /**
     * Users class
     */
    public static final class Users {
        private Users() { }

        /**
         * The entity joins also use this name to qualify the users columns.
         */
        public static final String TABLE_NAME = "users";

        /**
         * There are two id names. USER_BACK_ID names the id column, while USER_ID names userId,
         * which is the column every lookup, update and join in this provider uses.
         */
        public static final String USER_BACK_ID = "id";
        public static final String USER_ID = "userId";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String EMAIL = "emailAddress";
        public static final String ADDRESS = "address";
        public static final String COUNTRY = "country";
        public static final String STATE = "state";
        public static final String CITY = "city";
        public static final String ZIP = "zip";
        public static final String PHONE = "phone";
        public static final String BIRTHDAY = "birthday";
        public static final String PHOTO = "image";
        public static final String UPDATED = "updated";

        /**
         * Holds all fourteen Users columns, in the order they are declared above.
         */
        public static final String[] PROJECTION_ALL = {USER_BACK_ID, USER_ID, FIRST_NAME, LAST_NAME,
                EMAIL, ADDRESS, COUNTRY, STATE, CITY, ZIP, PHONE, BIRTHDAY, PHOTO, UPDATED};

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "users");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.users";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.users";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "userId ASC";
    }

    /**
     * Registrants class
     */
    public static final class Registrants {
        private Registrants() {
        }

        /**
         * This table holds registrant rows. It drives the ENTITIES joins and is the source of
         * every regId filter.
         */
        public static final String TABLE_NAME = "registrants";

        /**
         * It is private but visible to the sibling nested classes. Entities and EntitiesByTags
         * read it as their first column, without a table qualifier.
         */
        private static final String REGISTRANTS_ID_BACK_ID = "sqliteRegId";
        /**
         * The REGISTRANT_ID, ENTITY_ID and SCORING_ENTITIES_ID paths compare their numeric segment
         * against this column. It is also the value that scoringGroupParticipant rows point at.
         */
        public static final String REGISTRANTS_ID = "regId";
        /**
         * This is the key that joins registrants to both users and tags.
         */
        public static final String USER_ID = "userId";
        public static final String EVENT_ID = "eventId";
        public static final String TAG_ID = "tagId";
        public static final String CLUB_NAME = "clubName";
        /**
         * This column joins registrants to classes in the entity queries.
         */
        public static final String CLASS_ID = "classId";
        public static final String CLASS_NAME = "className";
        public static final String NUMBER = "number";
        public static final String AMA_NUMBER = "amaNumber";
        public static final String AMA_EXPIRATION = "amaExpiration";
        public static final String SERIES_NUMBER = "seriesNumber";
        public static final String BRAND = "brand";
        public static final String EMERGENCY_POC_NAME = "emergencyPOC";
        public static final String EMERGENCY_POC_PHONE = "pocPhone";
        public static final String COMMENTS = "comments";
        public static final String SPONSORS = "sponsors";
        public static final String CREATED_DATE = "createdDate";
        public static final String TOKEN = "token";
        public static final String NOTES = "notes";
        public static final String WAITLIST_FOR_GROUP = "waitingForGroup";
        public static final String PREFERRED_ROW = "preferredRow";
        public static final String PREAPROVED_PAYPAL = "preapprovedPaypal";
        public static final String BUDDIES_LIST = "buddiesArray";
        public static final String WAITLIST = "waitingList";
        public static final String FEES_ARRAY = "feesArray";
        public static final String NEEDS_REFUND = "needRefund";
        public static final String TAGWRITTEN = "tagWritten";
        public static final String IN_PAYMENT = "inPayment";
        public static final String REGISTERED_BY = "registeredBy";
        public static final String UPDATED = "updated";
        public static final String FORCE_NUMBER_CHANGE = "forceNumberChange";

        /**
         * The array has no CLASS_NAME or FORCE_NUMBER_CHANGE. Positions here therefore do not
         * line up with the Entities indices.
         */
        public static final String[] PROJECTION_ALL = {REGISTRANTS_ID_BACK_ID, REGISTRANTS_ID, USER_ID, EVENT_ID, TAG_ID,
                CLUB_NAME, CLASS_ID, NUMBER, AMA_NUMBER,
                AMA_EXPIRATION, SERIES_NUMBER, BRAND, EMERGENCY_POC_NAME,
                EMERGENCY_POC_PHONE, COMMENTS, SPONSORS, CREATED_DATE,
                TOKEN, NOTES, WAITLIST_FOR_GROUP, PREFERRED_ROW, PREAPROVED_PAYPAL,
                BUDDIES_LIST, WAITLIST, FEES_ARRAY, NEEDS_REFUND, TAGWRITTEN, IN_PAYMENT, REGISTERED_BY, UPDATED};

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrants");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.registrants";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.registrants";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "regId ASC";
    }

    /**
     * Describes the ENTITIES and ENTITY_ID views rather than a table. It has no TABLE_NAME, only
     * the projection, URI, MIME types and sort order that query and getType use.
     */
    public static final class Entities {
        private Entities() {
        }

        /**
         * The column order is fixed by the index comments, so readers can fetch values by
         * position. Positions 0 to 31 come from registrants, 32 to 35 from classes and 36 to 46
         * from users, 47 columns in all. Only TAG_ID carries an alias, which gives its result
         * column the plain name tagId.
         */
        public static final String[] PROJECTION_ALL = {Registrants.REGISTRANTS_ID_BACK_ID, //(0)
                Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID, //(1)
                Registrants.TABLE_NAME + "." + Registrants.USER_ID, //(2)
                Registrants.TABLE_NAME + "." + Registrants.EVENT_ID, //(3)
                Registrants.TABLE_NAME + "." + Registrants.TAG_ID + " as " + Registrants.TAG_ID, //(4)
                Registrants.TABLE_NAME + "." + Registrants.CLUB_NAME, //(5)
                Registrants.TABLE_NAME + "." + Registrants.CLASS_ID, //(6)
                Registrants.TABLE_NAME + "." + Registrants.CLASS_NAME, //(7)
                Registrants.TABLE_NAME + "." + Registrants.NUMBER, //(8)
                Registrants.TABLE_NAME + "." + Registrants.AMA_NUMBER, //(9)
                Registrants.TABLE_NAME + "." + Registrants.AMA_EXPIRATION, //(10)
                Registrants.TABLE_NAME + "." + Registrants.SERIES_NUMBER, //(11)
                Registrants.TABLE_NAME + "." + Registrants.BRAND, //(12)
                Registrants.TABLE_NAME + "." + Registrants.EMERGENCY_POC_NAME, //(13)
                Registrants.TABLE_NAME + "." + Registrants.EMERGENCY_POC_PHONE, //(14)
                Registrants.TABLE_NAME + "." + Registrants.COMMENTS, //(15)
                Registrants.TABLE_NAME + "." + Registrants.SPONSORS, //(16)
                Registrants.TABLE_NAME + "." + Registrants.CREATED_DATE, //(17)
                Registrants.TABLE_NAME + "." + Registrants.TOKEN, //(18)
                Registrants.TABLE_NAME + "." + Registrants.NOTES, //(19)
                Registrants.TABLE_NAME + "." + Registrants.WAITLIST_FOR_GROUP, //(20)
                Registrants.TABLE_NAME + "." + Registrants.PREFERRED_ROW, //(21)
                Registrants.TABLE_NAME + "." + Registrants.PREAPROVED_PAYPAL, //(22)
                Registrants.TABLE_NAME + "." + Registrants.BUDDIES_LIST, //(23)
                Registrants.TABLE_NAME + "." + Registrants.WAITLIST, //(24)
                Registrants.TABLE_NAME + "." + Registrants.FEES_ARRAY, //(25)
                Registrants.TABLE_NAME + "." + Registrants.NEEDS_REFUND, //(26)
                Registrants.TABLE_NAME + "." + Registrants.TAGWRITTEN, //(27)
                Registrants.TABLE_NAME + "." + Registrants.IN_PAYMENT, //(28)
                Registrants.TABLE_NAME + "." + Registrants.REGISTERED_BY, //(29)
                Registrants.TABLE_NAME + "." + Registrants.UPDATED, //(30)
                Registrants.TABLE_NAME + "." + Registrants.FORCE_NUMBER_CHANGE, //(31)
                Classes.TABLE_NAME + "." + Classes.PLATE_BG_COLOR, //(32)
                Classes.TABLE_NAME + "." + Classes.PLATE_NUMBER_COLOR, //(33)
                Classes.TABLE_NAME + "." + Classes.HELMET_STIKER_COLOR, //(34)
                Classes.TABLE_NAME + "." + Classes.HELMET_STIKER_SHAPE, //(35)
                Users.TABLE_NAME + "." + Users.FIRST_NAME, //(36)
                Users.TABLE_NAME + "." + Users.LAST_NAME, //(37)
                Users.TABLE_NAME + "." + Users.EMAIL, //(38)
                Users.TABLE_NAME + "." + Users.ADDRESS, //(39)
                Users.TABLE_NAME + "." + Users.COUNTRY, //(40)
                Users.TABLE_NAME + "." + Users.STATE, //(41)
                Users.TABLE_NAME + "." + Users.CITY, //(42)
                Users.TABLE_NAME + "." + Users.ZIP, //(43)
                Users.TABLE_NAME + "." + Users.PHONE, //(44)
                Users.TABLE_NAME + "." + Users.BIRTHDAY, //(45)
                Users.TABLE_NAME + "." + Users.PHOTO}; //(46)

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "entities");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.entities";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.entities";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "regId ASC";
    }

    /**
     * Uses the same column list as Entities for the tags-driven join. The cursor shape is
     * therefore identical, while the row count follows tags rather than registrants.
     */
    public static final class EntitiesByTags {
        private EntitiesByTags() {
        }

        /**
         * Index 2 is registrants.userId. It reads null for a tag with no registrant, because the
         * tag's own userId is not in this list.
         */
        public static final String[] PROJECTION_ALL = {Registrants.REGISTRANTS_ID_BACK_ID, //(0)
                Registrants.TABLE_NAME + "." + Registrants.REGISTRANTS_ID, //(1)
                Registrants.TABLE_NAME + "." + Registrants.USER_ID, //(2)
                Registrants.TABLE_NAME + "." + Registrants.EVENT_ID, //(3)
                Registrants.TABLE_NAME + "." + Registrants.TAG_ID + " as " + Registrants.TAG_ID, //(4)
                Registrants.TABLE_NAME + "." + Registrants.CLUB_NAME, //(5)
                Registrants.TABLE_NAME + "." + Registrants.CLASS_ID, //(6)
                Registrants.TABLE_NAME + "." + Registrants.CLASS_NAME, //(7)
                Registrants.TABLE_NAME + "." + Registrants.NUMBER, //(8)
                Registrants.TABLE_NAME + "." + Registrants.AMA_NUMBER, //(9)
                Registrants.TABLE_NAME + "." + Registrants.AMA_EXPIRATION, //(10)
                Registrants.TABLE_NAME + "." + Registrants.SERIES_NUMBER, //(11)
                Registrants.TABLE_NAME + "." + Registrants.BRAND, //(12)
                Registrants.TABLE_NAME + "." + Registrants.EMERGENCY_POC_NAME, //(13)
                Registrants.TABLE_NAME + "." + Registrants.EMERGENCY_POC_PHONE, //(14)
                Registrants.TABLE_NAME + "." + Registrants.COMMENTS, //(15)
                Registrants.TABLE_NAME + "." + Registrants.SPONSORS, //(16)
                Registrants.TABLE_NAME + "." + Registrants.CREATED_DATE, //(17)
                Registrants.TABLE_NAME + "." + Registrants.TOKEN, //(18)
                Registrants.TABLE_NAME + "." + Registrants.NOTES, //(19)
                Registrants.TABLE_NAME + "." + Registrants.WAITLIST_FOR_GROUP, //(20)
                Registrants.TABLE_NAME + "." + Registrants.PREFERRED_ROW, //(21)
                Registrants.TABLE_NAME + "." + Registrants.PREAPROVED_PAYPAL, //(22)
                Registrants.TABLE_NAME + "." + Registrants.BUDDIES_LIST, //(23)
                Registrants.TABLE_NAME + "." + Registrants.WAITLIST, //(24)
                Registrants.TABLE_NAME + "." + Registrants.FEES_ARRAY, //(25)
                Registrants.TABLE_NAME + "." + Registrants.NEEDS_REFUND, //(26)
                Registrants.TABLE_NAME + "." + Registrants.TAGWRITTEN, //(27)
                Registrants.TABLE_NAME + "." + Registrants.IN_PAYMENT, //(28)
                Registrants.TABLE_NAME + "." + Registrants.REGISTERED_BY, //(29)
                Registrants.TABLE_NAME + "." + Registrants.UPDATED, //(30)
                Registrants.TABLE_NAME + "." + Registrants.FORCE_NUMBER_CHANGE, //(31)
                Classes.TABLE_NAME + "." + Classes.PLATE_BG_COLOR, //(32)
                Classes.TABLE_NAME + "." + Classes.PLATE_NUMBER_COLOR, //(33)
                Classes.TABLE_NAME + "." + Classes.HELMET_STIKER_COLOR, //(34)
                Classes.TABLE_NAME + "." + Classes.HELMET_STIKER_SHAPE, //(35)
                Users.TABLE_NAME + "." + Users.FIRST_NAME, //(36)
                Users.TABLE_NAME + "." + Users.LAST_NAME, //(37)
                Users.TABLE_NAME + "." + Users.EMAIL, //(38)
                Users.TABLE_NAME + "." + Users.ADDRESS, //(39)
                Users.TABLE_NAME + "." + Users.COUNTRY, //(40)
                Users.TABLE_NAME + "." + Users.STATE, //(41)
                Users.TABLE_NAME + "." + Users.CITY, //(42)
                Users.TABLE_NAME + "." + Users.ZIP, //(43)
                Users.TABLE_NAME + "." + Users.PHONE, //(44)
                Users.TABLE_NAME + "." + Users.BIRTHDAY, //(45)
                Users.TABLE_NAME + "." + Users.PHOTO}; //(46)

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "entitiesByTags");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.entitiesByTags";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.entitiesByTags";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "regId ASC";
    }

    /**
     * Holds the projection, URI and MIME types for the participantClasss path, which runs the
     * scoring join.
     */
    public static final class ParticipantClasss {
        private ParticipantClasss() {
        }

        /**
         * Only two columns are read, both from registrants: the class id at index 0 and the plate
         * number at index 1.
         */
        public static final String[] PROJECTION_ALL = {Registrants.TABLE_NAME + "." + Registrants.CLASS_ID, //(0)
                Registrants.TABLE_NAME + "." + Registrants.NUMBER, //(1)
        };

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "participantClasss");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.participantClass";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.participantClass";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "regId ASC";
    }

    /**
     * Each tags row pairs a tag id with the userId of its owner. The entity-by-tag join and the
     * scoring joins both start from this table.
     */
    public static final class Tags {
        private Tags() {
        }

        public static final String TABLE_NAME = "tags";

        /**
         * Every TAGS_ID lookup, delete and update filters on this column, so tags/5 means the tags
         * of user 5.
         */
        public static final String USER_ID = "userId";
        public static final String TAG_ID = "id";

        /**
         * The tag id and its owning userId.
         */
        public static final String[] PROJECTION_ALL = {TAG_ID, USER_ID};

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.tags";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.tags";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "userId ASC";

    }

    /**
     * Describes the scoring join served on the scoringEntities paths. It has no table of its own.
     */
    public static final class ScoringEntities {
        private ScoringEntities() {
        }

        /**
         * This projection holds no columns.
         */
        public static final String[] PROJECTION_ALL = {};

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringEntities");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.ScoringEntities";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.ScoringEntities";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "regId ASC";

    }

    /**
     * Holds only the names needed for the entity joins. No path in the matcher reads or writes
     * this table directly.
     */
    public static final class Classes {
        private Classes() {
        }

        public static final String TABLE_NAME = "classes";

        /**
         * It has the same name as Registrants.CLASS_ID, which is why the joined SQL qualifies it
         * with the table name.
         */
        public static final String CLASS_ID = "classId";
        public static final String PLATE_BG_COLOR = "plateBgColor";
        public static final String HELMET_STIKER_COLOR = "helmetStkColor";
        public static final String HELMET_STIKER_SHAPE = "helmetStkShape";
        public static final String PLATE_NUMBER_COLOR = "plateNumColor";
    }

    /**
     * Only the table name is defined; no query here uses it.
     */
    public static final class RaceClassLink {
        private RaceClassLink() {
        }

        public static final String TABLE_NAME = "raceClassLink";
    }

    /**
     * This is the scoring group table, joined into the scoring views through its id column.
     */
    public static final class ScoringGroups {
        private ScoringGroups() {
        }

        public static final String TABLE_NAME = "scoringGroups";

        /**
         * The SCORING_GROUPS_ID cases in query and delete filter on this column.
         */
        public static final String ID = "id";

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.scoringGroups";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.scoringGroups";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "eventsId ASC";
    }

    /**
     * Holds rows linking scoring groups. The list path supports insert and delete, and query looks
     * up items by PARENT_ID.
     */
    public static final class ScoringGroupLink {
        private ScoringGroupLink() {
        }

        public static final String TABLE_NAME = "scoringGroupLink";

        public static final String ID = "id";
        /**
         * Query's SCORING_GROUPS_LINK_ID case filters on this column, so scoringGroupLink/4 lists
         * the rows whose scoringGroupsIdParent is 4.
         */
        public static final String PARENT_ID = "scoringGroupsIdParent";

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupLink");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.scoringGroupLink";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.scoringGroupLink";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "id ASC";
    }

    /**
     * Each row places a registrant in a scoring group. The scoring joins use this table as the
     * bridge from registrants to scoringGroups.
     */
    public static final class ScoringGroupParticipant {
        private ScoringGroupParticipant() {
        }

        public static final String TABLE_NAME = "scoringGroupParticipant";

        public static final String ID = "id";
        /**
         * This is also the join key from participant rows to scoringGroups.id in the scoring
         * views.
         */
        public static final String SCORING_GROUP_ID = "scoringGroupId";
        /**
         * Holds the registrant's regId, which the scoring joins match against registrants.regId.
         */
        public static final String REGISTERED_PARTICIPANT_ID = "registeredParticipantsId";

        /**
         * The content URI for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant");

        /**
         * The mime type of a directory of items
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fenbetra.provider.scoringGroupParticipant";

        /**
         * The mime type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fenbetra.provider.scoringGroupParticipant";

        /**
         * The default sort order to this table
         */
        public static final String SORT_ORDER_DEFAULT = "scoringGroupId ASC";
    }
}
