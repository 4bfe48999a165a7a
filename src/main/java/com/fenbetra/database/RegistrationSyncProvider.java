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
 * Provides access to the registration sync and sync data tables.
 */
public class RegistrationSyncProvider extends BaseProvider {
    static final String PROVIDER_NAME = "com.fenbetra.provider.registrationsync";
    /**
     * The base URI already ends in "/registrationsync", so Syncs.CONTENT_URI is built from
     * the provider authority to match the "syncs" route.
     */
    static final String URL = "content://" + PROVIDER_NAME + "/registrationsync";
    public static final Uri CONTENT_URI = Uri.parse(URL);

    static final int REGISTRATION = 1;
    static final int REGISTRATION_ID = 2;
    static final int SYNCS = 3;
    static final int SYNC_ID = 4;
    /**
     * Name of the row id column used by the update and delete item paths.
     */
    static final String ID = "_id";

    private static final UriMatcher uriMatcher;

    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME,"registrationsync", REGISTRATION);
        uriMatcher.addURI(PROVIDER_NAME, "registrationsync/#", REGISTRATION_ID);
        uriMatcher.addURI(PROVIDER_NAME, "syncs", SYNCS);
        uriMatcher.addURI(PROVIDER_NAME, "syncs/#", SYNC_ID);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case REGISTRATION:
                qb.setTables("registrationSync");

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Registrants.SORT_ORDER_DEFAULT;
                }
                break;
            case REGISTRATION_ID:
                qb.setTables("registrationSync");
                // Item queries, update and delete all compare the numeric path segment with tagId.
                qb.appendWhere( "tagId =" + uri.getPathSegments().get(1));
                break;
            case SYNCS:
                qb.setTables("syncData");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Syncs.SORT_ORDER_DEFAULT;
                }
                break;
            case SYNC_ID:
                qb.setTables("syncData");
                // Sync item queries and sync item delete compare the id column.
                qb.appendWhere( "id =" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        // get the columns
        c.getColumnNames();
        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Nullable
    @Override
    public Uri insert( @NonNull Uri uri, ContentValues values) {
        //insert data into the registrationSync table
        long rowId = db.insert(
                "registrationSync", "", values);

        // If record is added successfully
        if (rowId > 0) {
            // The new URI has the form ".../registrationsync/registrationsync/<rowId>" because
            // CONTENT_URI already holds the table path.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            try {
               // Notification is skipped when there is no Context, and any failure is printed, so
               // a stored row is still returned.
               if (getContext() != null) {
                   getContext().getContentResolver().notifyChange(_uri, null);
               }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case REGISTRATION:
                count = db.delete(
                        "registrationSync",
                        selection,
                        selectionArgs);
                break;
            case REGISTRATION_ID:
                String id = uri.getPathSegments().get(1);
                // The id from the path is ANDed with the caller's selection in parentheses, so
                // that selection's own OR terms cannot widen the delete.
                count = db.delete( "registrationSync",
                        "tagId = " + id + (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                break;
            case SYNCS:
                count = db.delete(
                        "syncData",
                        selection,
                        selectionArgs);
                break;
            case SYNC_ID:
                id = uri.getPathSegments().get(1);
                count = db.delete( "syncData",
                        "id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }
        // Observers are notified only when at least one row was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case REGISTRATION:
                count = db.update(
                        "registrationSync",
                        values,
                        selection,
                        selectionArgs);
                break;
            case REGISTRATION_ID:
                // This uses tagId, as query and delete on the same path do.
                count = db.update(
                        "registrationSync",
                        values,
                        "tagId = " + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }

        // Notifies even when no row changed; the syncs paths throw above and are never updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Class that defines the table contents
    public static final class Registrants {
        // Create a content URI
        public static final Uri CONTENT_URI = Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "registrationsync");
        // The MIME type of the directory of registration syncs
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.registrationsync";
        // The MIME type of a single registration sync
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.registrationsync";

        // The default sort order for queries
        public static final String SORT_ORDER_DEFAULT = "tagId ASC";
    }
    // Class that define the table contents for sync data
    public static final class Syncs {
        // Create a content URI
        public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/syncs");
        // The MIME type of the directory of syncs
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.fenbetra.provider.syncs";
        // The MIME type of a single sync
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.fenbetra.provider.syncs";

        // The default sort order for queries
        public static final String SORT_ORDER_DEFAULT = "created ASC";
        public static final String[] PROJECTION_ALL = {"id,tableName,added,removed,changed,rowId,created"};
    }
}
