/*
 * Stores one value per key and per type behind a content URI whose first path segment names the
 * type and whose last segment names the key, keeping each key as one Room row with a separate
 * nullable column for each type. query looks up the row and wraps the one requested column in a
 * single-column cursor. insert loads or creates the row, overwrites only the column named by the
 * URI, and hands the row to dao.insert. update goes through insert, and delete drops the whole row
 * whatever type the URI names.
 */
package com.tortetor.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.room.Room;

/**
 * The provider {@code <package>.contentProvider} that TorteTor's set*AllApps and get*Pref use to
 * share values with the sibling apps: {@code content://<package>.contentProvider/<type>/<key>},
 * type one of string, int, long, float, boolean. The values are kept in the PersistedValues table.
 * A missing string reads as "NULL", a missing int or float as -99999, a missing long or boolean as
 * no cursor.
 */
public class PersistedValuesProvider extends ContentProvider {
    /**
     * Set once in onCreate and used by every other method, so no call can come before the provider
     * is created.
     */
    private PersistedValuesDao dao;

    @Override
    public boolean onCreate() {
        dao = Room.databaseBuilder(getContext(), PersistedValuesDatabase.class, "persisted_values")
                .allowMainThreadQueries().build().persistedValuesDao();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The key is the last segment, so a URI ending in int/volume looks up the row volume,
        // which also holds that key's other types.
        PersistedValue row = dao.find(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        switch (uri.getPathSegments().get(0)) {
            case "string":
                // An absent row and a row whose string column is null both give "NULL", the same
                // text a stored "NULL" gives.
                cursor.addRow(new Object[]{row == null || row.stringValue == null ? "NULL" : row.stringValue});
                break;
            case "int":
                // Columns are independent, so the int of a key written only as float still reads
                // as -99999.
                cursor.addRow(new Object[]{row == null || row.intValue == null ? -99999 : row.intValue});
                break;
            case "float":
                cursor.addRow(new Object[]{row == null || row.floatValue == null ? -99999f : row.floatValue});
                break;
            case "long":
                // For long and boolean an absent value gives no cursor at all, so callers must
                // check for null, not for a marker.
                if (row == null || row.longValue == null) return null;
                cursor.addRow(new Object[]{row.longValue});
                break;
            case "boolean":
                if (row == null || row.booleanValue == null) return null;
                // The boolean leaves the cursor as 1 or 0.
                cursor.addRow(new Object[]{row.booleanValue ? 1 : 0});
                break;
            default:
                return null;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The value is read from values under this same key, so callers must put it under the
        // URI's last segment.
        String key = uri.getLastPathSegment();
        PersistedValue row = dao.find(key);
        // A new key starts with every column null, while an existing row keeps the columns this
        // call doesn't touch.
        if (row == null) row = new PersistedValue(key);
        switch (uri.getPathSegments().get(0)) {
            case "string":
                // When values has no entry under key, the getter returns null and the column is
                // cleared.
                row.stringValue = values.getAsString(key);
                break;
            case "int":
                row.intValue = values.getAsInteger(key);
                break;
            case "float":
                row.floatValue = values.getAsFloat(key);
                break;
            case "long":
                row.longValue = values.getAsLong(key);
                break;
            case "boolean":
                row.booleanValue = values.getAsBoolean(key);
                break;
            default:
                // An unknown type returns before anything is written.
                return null;
        }
        dao.insert(row);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Gives 1 whenever insert accepted the type and 0 only for an unknown type; selection and
        // its arguments play no part.
        return insert(uri, values) == null ? 0 : 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        PersistedValue row = dao.find(uri.getLastPathSegment());
        // Removes every type of the key at once, whichever type segment the URI carries.
        if (row != null) dao.delete(row);
        return row == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
