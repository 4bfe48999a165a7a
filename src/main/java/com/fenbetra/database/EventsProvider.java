/*
 * Exposes the events, classes and brands tables under one content provider authority, picking a
 * route by matching the request URI against six patterns: a collection path and a numeric item
 * path for each table. query turns the route into a SQLiteQueryBuilder table plus an optional id
 * filter, while insert, delete and update call the inherited db handle directly. Each write ends
 * with notifyChange, and query registers its cursor on the request URI, so open cursors learn of
 * later writes. The nested Events, Classes and Brands classes hold the public URIs, MIME types and
 * default sort orders that these methods read.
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
 * Every method reads db, which this class never assigns, so super.onCreate() must have run before
 * any request arrives.
 */
public class EventsProvider extends BaseProvider {

    static final String PROVIDER_NAME = "com.fenbetra.provider.events";
    static final String URL =  "content://" + PROVIDER_NAME;
    /**
     * This is the bare authority root with no path, so it matches none of the routes: query
     * rejects it, while delete falls into its clear-all branch. The nested classes append a table
     * name to build usable URIs.
     */
    public static final Uri CONTENT_URI = Uri.parse(URL);

    /**
     * These are the values uriMatcher.match returns. update switches on the literals 3 and 5 for
     * CLASSES and BRANDS, so renumbering these codes changes update's routing unless those
     * literals change with them.
     */
    static final int EVENTS = 1;
    static final int EVENT_ID = 2;
    static final int CLASSES = 3;
    static final int CLASS_ID = 4;
    static final int BRANDS = 5;
    static final int BRAND_ID = 6;

    /**
     * The "#" wildcard matches one all-digit segment. For example, events/42 gives EVENT_ID, while
     * events/abc gives UriMatcher.NO_MATCH (-1) and lands in each method's default case.
     */
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "events", EVENTS);
        uriMatcher.addURI(PROVIDER_NAME, "events/#", EVENT_ID);
        uriMatcher.addURI(PROVIDER_NAME, "classes", CLASSES);
        uriMatcher.addURI(PROVIDER_NAME, "classes/#", CLASS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "brands", BRANDS);
        uriMatcher.addURI(PROVIDER_NAME, "brands/#", BRAND_ID);
    }
    @Override
    public boolean onCreate() {
        super.onCreate();
        // Returns true after setup; the framework reads this as a successful start.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each route sets one table; item routes also append a WHERE clause, which the builder
        // ANDs with any caller selection.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case EVENTS:
                qb.setTables("events");

                // Only collection routes fill in a default sort. Item routes pass the caller's
                // sortOrder through, which may be null.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Events.SORT_ORDER_DEFAULT;
                }
                break;

            case EVENT_ID:
                qb.setTables("events");
                qb.appendWhere( "eventId =" + uri.getPathSegments().get(1));
                break;

            case CLASSES:
                qb.setTables("classes");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Classes.SORT_ORDER_DEFAULT;
                }
                break;

            case CLASS_ID:
                qb.setTables("classes");
                qb.appendWhere( "classId =" + uri.getPathSegments().get(1));
                break;

            case BRANDS:
                qb.setTables("brands");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Brands.SORT_ORDER_DEFAULT;
                }
                break;
            case BRAND_ID:
                qb.setTables("brands");
                qb.appendWhere( "brandId =" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // groupBy and having are null. selectionArgs bind only to ? placeholders in the caller's
        // selection, never to the id appended above.
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor's observer is registered for descendants, so a notification on events/7 from
        // insert also reaches a cursor opened on events.
        return c;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Collection routes return the directory type and item routes the item type. The three
        // tables share one subtype, so EVENTS, CLASSES and BRANDS all give
        // vnd.android.cursor.dir/vnd.com.fenbetra.provider.events.
        switch (uriMatcher.match(uri)) {
            case EVENTS:
                return Events.CONTENT_TYPE;
            case EVENT_ID:
                return Events.CONTENT_ITEM_TYPE;
            case CLASSES:
                return Classes.CONTENT_TYPE;
            case CLASS_ID:
                return Classes.CONTENT_ITEM_TYPE;
            case BRANDS:
                return Brands.CONTENT_TYPE;
            case BRAND_ID:
                return Brands.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        //check to be sure we are inserting in the events, classes or brands table
        if ( uriMatcher.match(uri) != EVENTS && uriMatcher.match(uri) != CLASSES && uriMatcher.match(uri) != BRANDS) {
            // Only the three collection routes accept inserts; an item URI such as events/5 is
            // rejected here.
            throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }

        //insert data into the events table
        if ( uriMatcher.match(uri) == EVENTS ) {
            long rowId = db.insert(
                    "events", "", values);

            // If record is added successfully
            if (rowId > 0) {
                Uri _uri = ContentUris.withAppendedId(Events.CONTENT_URI, rowId);
                // Observers are notified on the new item URI rather than on the request URI.
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        }
        if ( uriMatcher.match(uri) == CLASSES ) {
            long rowId = db.insert(
                    "classes", "", values);

            // If record is added successfully
            if (rowId > 0) {
                Uri _uri = ContentUris.withAppendedId(Classes.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        }
        if ( uriMatcher.match(uri) == BRANDS ) {
            long rowId = db.insert(
                    "brands", "", values);

            // If record is added successfully
            if (rowId > 0) {
                Uri _uri = ContentUris.withAppendedId(Brands.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        }
        // Reached when the matched table's insert gave rowId <= 0, because the later match checks
        // are false for that route.
        throw new SQLException("Failed to add a record into " + uri);
    }

    /**
     * An item URI deletes that row, and a collection URI with a selection deletes the matching
     * rows of its table. Otherwise all three tables are cleared, returning the sum of removed rows;
     * for example 3 events, 5 classes and 2 brands give 10.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case EVENT_ID:
                // The caller's selection is wrapped in parentheses so that an OR stays inside the
                // id filter: with selection "a = 1 OR b = 2" on events/4 the clause is "eventId =
                // 4 AND (a = 1 OR b = 2)".
                count = db.delete("events", "eventId = " + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case CLASS_ID:
                count = db.delete("classes", "classId = " + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case BRAND_ID:
                count = db.delete("brands", "brandId = " + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case EVENTS:
            case CLASSES:
            case BRANDS:
                if (!TextUtils.isEmpty(selection)) {
                    // For these routes the last path segment is "events", "classes" or "brands",
                    // which are exactly the table names.
                    count = db.delete(uri.getLastPathSegment(), selection, selectionArgs);
                    break;
                }
                // without a selection, a collection URI clears all three tables
            default:
                // With null where clauses every row goes. The three counts are summed, so the
                // result covers all tables.
                count = db.delete("events", null, null);
                count = count + db.delete("classes", null, null);
                count = count + db.delete("brands", null, null);
        }

        // Notifies on the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the classes and brands collection URIs update. The caller's selection picks the
        // rows, and all rows change when it is null. Item URIs and the events route throw.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            // 3 is the CLASSES route code.
            case 3:
                count = db.update(
                        "classes",
                        values,
                        selection,
                        selectionArgs);
                break;
            // 5 is the BRANDS route code.
            case 5:
                count = db.update(
                        "brands",
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }

        // Observers of the request URI are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Class that defines the table contents
    public static final class Events {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsProvider.CONTENT_URI, "events");
        // The MIME type of the directory of events
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.events";
        // The MIME type of a single event
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.events";

        // The default sort order for queries
        public static final String SORT_ORDER_DEFAULT = "eventDate ASC";


    }

    /**
     * The MIME strings below use the same subtype as Events, so getType cannot tell a classes URI
     * from an events URI by type alone.
     */
    public static final class Classes {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsProvider.CONTENT_URI, "classes");
        // The MIME type of the directory of classes
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.events";
        // The MIME type of a single class
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.events";

        // The default sort order for queries containing NAME fields
        public static final String SORT_ORDER_DEFAULT = "name ASC";
    }

    public static final class Brands {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsProvider.CONTENT_URI, "brands");
        // The MIME type of the directory of brands
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.events";
        // The MIME type of a single brand
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.events";

        // The default sort order for queries containing NAME fields
        public static final String SORT_ORDER_DEFAULT = "name ASC";
    }
}
