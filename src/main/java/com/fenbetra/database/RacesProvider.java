/*
 * Serves the races, sections and raceClassLink tables under one content provider authority,
 * routing by UriMatcher codes. Races and sections each have a collection path and a numeric item
 * path, while raceClassLink has only a collection path. Queries on that path join each link row
 * with its classes row. query builds a SQLiteQueryBuilder per route, insert and delete write
 * through the inherited db handle, and every write then calls notifyChange on a URI that
 * query-side cursors may be watching. The nested classes supply the URIs, MIME types, sort orders
 * and a join projection.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * As in the events provider, db is never assigned here, so super.onCreate() must run before
 * requests.
 */
public class RacesProvider extends BaseProvider {

    static final String PROVIDER_NAME = "com.fenbetra.provider.races";
    static final String URL =  "content://" + PROVIDER_NAME;
    public static final Uri CONTENT_URI = Uri.parse(URL);

    /**
     * RACE_CLASS_LINK_RACES has no item counterpart, so raceClassLink/5 matches nothing.
     */
    static final int RACES = 1;
    static final int RACES_ID = 2;
    static final int SECTIONS = 3;
    static final int SECTIONS_ID = 4;
    static final int RACE_CLASS_LINK_RACES = 5;


    /**
     * The "#" wildcard accepts one all-digit segment; for example, races/9 gives RACES_ID, and
     * races/x gives NO_MATCH (-1).
     */
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "races", RACES);
        uriMatcher.addURI(PROVIDER_NAME, "races/#", RACES_ID);
        uriMatcher.addURI(PROVIDER_NAME, "sections", SECTIONS);
        uriMatcher.addURI(PROVIDER_NAME, "sections/#", SECTIONS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "raceClassLink", RACE_CLASS_LINK_RACES);

    }
    @Override
    public boolean onCreate() {
        super.onCreate();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case RACES:
                qb.setTables("races");

                if (TextUtils.isEmpty(sortOrder)) {
                    // Only the collection routes default the sort; item routes keep the caller's
                    // sortOrder, which may be null.
                    sortOrder = RacesProvider.Races.SORT_ORDER_DEFAULT;
                }
                break;
            case RACES_ID:
                qb.setTables("races");

                // The segments of races/9 are ["races", "9"], so the filter becomes "raceId =9"
                // and is ANDed with any caller selection.
                qb.appendWhere( "raceId =" + uri.getPathSegments().get(1));

                break;

            case SECTIONS:
                qb.setTables("sections");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = RacesProvider.Sections.SORT_ORDER_DEFAULT;
                }
                break;

            case SECTIONS_ID:
                qb.setTables("sections");
                qb.appendWhere( "sectionId =" + uri.getPathSegments().get(1));
                break;
            case RACE_CLASS_LINK_RACES:
                // An inner join keeps only links whose raceClassesId equals a classes.classId.
                // Columns from both tables are visible, so projections and selections should use
                // table-qualified names such as classes.name.
                qb.setTables("raceClassLink JOIN classes ON (raceClassLink.raceClassesId = classes.classId) ");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = RacesProvider.RaceClassLink.SORT_ORDER_DEFAULT;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // groupBy and having are null; selectionArgs fill only the ? placeholders in the caller's
        // selection.
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        /**
         * register to watch a content URI for changes
         */
        try {
            // If registering fails, for example because getContext() returned null, the trace is
            // printed and the cursor is still returned, only without change notifications.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The link route returns only a directory type. All routes share the subtype
        // vnd.com.fenbetra.provider.races, so the type does not distinguish races from sections.
        switch (uriMatcher.match(uri)) {
            case RACES:
                return RacesProvider.Races.CONTENT_TYPE;
            case RACES_ID:
                return RacesProvider.Races.CONTENT_ITEM_TYPE;
            case SECTIONS:
                return RacesProvider.Sections.CONTENT_TYPE;
            case SECTIONS_ID:
                return RacesProvider.Sections.CONTENT_ITEM_TYPE;
            case RACE_CLASS_LINK_RACES:
                return RacesProvider.RaceClassLink.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        //check to be sure we are inserting in the races, sections or raceClassLink table
        if ( uriMatcher.match(uri) != RACES && uriMatcher.match(uri) != SECTIONS && uriMatcher.match(uri) != RACE_CLASS_LINK_RACES) {
            // Item URIs such as races/9 cannot be inserted into; only the three collection paths
            // pass.
            throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }

        //insert data into the races table
        if ( uriMatcher.match(uri) == RACES ) {
            // db.insert gives -1 on failure. Only a positive id yields a URI, for example races/15
            // under this authority.
            long rowId = db.insert(
                    "races", "", values);

            // If record is added successfully
            if (rowId > 0) {
                Uri _uri = ContentUris.withAppendedId(RacesProvider.Races.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        }
        if ( uriMatcher.match(uri) == SECTIONS ) {
            long rowId = db.insert(
                    "sections", "", values);

            // If record is added successfully
            if (rowId > 0) {
                Uri _uri = ContentUris.withAppendedId(RacesProvider.Sections.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        }
        if ( uriMatcher.match(uri) == RACE_CLASS_LINK_RACES ) {
            long rowId = db.insert(
                    "raceClassLink", "", values);

            // If record is added successfully
            if (rowId > 0) {
                // The new URI has the form raceClassLink/<id>, and observers are notified on it
                // rather than on the request URI.
                Uri _uri = ContentUris.withAppendedId(RacesProvider.RaceClassLink.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        }

        // Reached when the matched insert returned rowId <= 0, since the later match checks are
        // false for that route.
        throw new SQLException("Failed to add a record into " + uri);
    }

    /**
     * The link URI clears raceClassLink; a race or section item URI deletes that row, further
     * limited by the selection; any other URI, matched or not, clears both races and sections.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Each branch calls match again. The link branch passes null for the where clause and
        // args, so selection and selectionArgs are not used there.
        if (uriMatcher.match(uri) ==  RACE_CLASS_LINK_RACES){
            count = db.delete("raceClassLink", null, null);
        }
        else if (uriMatcher.match(uri) == RACES_ID) {
            // The selection is parenthesised after the id, e.g. "raceId = 9 AND (a = 1 OR b = 2)",
            // so an OR cannot widen the delete beyond that row.
            count = db.delete("races", "raceId = " + uri.getPathSegments().get(1) +
                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
        }
        else if (uriMatcher.match(uri) == SECTIONS_ID) {
            count = db.delete("sections", "sectionId = " + uri.getPathSegments().get(1) +
                    (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
        }
        else {
            // Both counts are summed; raceClassLink is left untouched on this path.
            count = db.delete("races", null, null);
            count = count + db.delete("sections", null, null);
        }

        // The request URI is notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes nothing to the database; it returns 0 and only notifies observers registered on
        // uri.
        getContext().getContentResolver().notifyChange(uri, null);
        return 0;
    }

    // Class that defines the table contents
    public static final class Races {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RacesProvider.CONTENT_URI, "races");
        // The MIME type of the directory of races
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.races";
        // The MIME type of a single race
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.races";

        // The default sort order for queries
        public static final String SORT_ORDER_DEFAULT = "id ASC";

    }

    public static final class Sections {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RacesProvider.CONTENT_URI, "sections");
        // The MIME type of the directory of sections
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.races";
        // The MIME type of a single section
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.races";

        // The default sort order for queries
        public static final String SORT_ORDER_DEFAULT = "toCheck ASC";

    }

    public static final class RaceClassLink {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RacesProvider.CONTENT_URI, "raceClassLink");
        // The MIME type of the directory of race/class links
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.races";
        // The MIME type of a single race/class link
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.races";

        // The default sort order for queries
        public static final String SORT_ORDER_DEFAULT = "created ASC";
        /**
         * A single array element holds the whole comma-separated column list. The query builder
         * joins projection elements with commas, so this one string yields the same SELECT list as
         * twelve separate entries; names are table-qualified to match the join in query.
         */
        public static final String[] PROJECTION_ALL = {"classes._Id,classes.classId,classes.name,classes.eventId,classes.rowLimit,classes.addedFee,classes.startTime,classes.plateBgColor,classes.plateNumColor,classes.helmetStkColor,classes.helmetStkShape,raceClassLink.racesId"};
    }
}
