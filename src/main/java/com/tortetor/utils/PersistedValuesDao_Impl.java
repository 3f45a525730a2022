/*
 * Stores and reads PersistedValue rows in a Room database through a table keyed by string, where
 * each row holds a key plus nullable int, float, long, double, string and boolean columns. Writes
 * go through statement adapters built once in the constructor; each adapter binds a
 * PersistedValue's fields to positional parameters, and each write runs in its own transaction.
 * Reads build a pooled RoomSQLiteQuery, walk the returned cursor and copy each column back into a
 * new PersistedValue, mapping SQL NULL to a null field.
 */
package com.tortetor.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PersistedValuesDao_Impl implements PersistedValuesDao {
    /**
     * Database that every query and transaction runs against; each adapter below is created on it
     * as well.
     */
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter __deleteAdapterOfPersistedValue;
    private final EntityInsertionAdapter __insertAdapterOfPersistedValue;
    private final EntityUpsertionAdapter __upsertAdapterOfPersistedValue;

    /**
     * Room calls each adapter's bind method once per entity with the SQL from createQuery(), so
     * the bind indexes must follow the column order in that SQL.
     */
    public PersistedValuesDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertAdapterOfPersistedValue = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `PersistedValues` (`key`,`intValue`,`floatValue`,`longValue`,`doubleValue`,`stringValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                // Room hands entities over untyped; the cast routes to the typed overload and
                // throws ClassCastException for anything that is not a PersistedValue.
                bind(statement, (PersistedValue) obj);
            }

            // Parameters 1 to 7 follow the column list in createQuery(); a null boxed field binds
            // SQL NULL, so an absent value stays absent rather than becoming 0 or false.
            public void bind(SupportSQLiteStatement statement, PersistedValue value) {
                if (value.key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.key);
                }
                if (value.intValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.intValue.intValue());
                }
                if (value.floatValue == null) {
                    statement.bindNull(3);
                } else {
                    // The float is widened to double because the statement offers a double binder
                    // for real values.
                    statement.bindDouble(3, value.floatValue.floatValue());
                }
                if (value.longValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.longValue.longValue());
                }
                if (value.doubleValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.doubleValue.longValue());
                }
                if (value.stringValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.stringValue);
                }
                Boolean bool = value.booleanValue;
                // SQLite has no boolean type, so true is stored as 1, false as 0 and null as NULL;
                // for example Boolean.FALSE binds 0.
                Integer booleanAsInt = bool == null ? null : bool.booleanValue() ? 1 : 0;
                if (booleanAsInt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, booleanAsInt.intValue());
                }
            }
        };

        // Deletes match on the key alone, so only the key is bound and the other fields of the
        // passed value play no part.
        this.__deleteAdapterOfPersistedValue = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `PersistedValues` WHERE `key` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(SupportSQLiteStatement statement, PersistedValue value) {
                if (value.key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.key);
                }
            }
        };

        // The upsert adapter pairs a plain INSERT with an UPDATE by key; Room tries the insert
        // first and runs the update instead when the insert fails on a unique-constraint conflict.
        this.__upsertAdapterOfPersistedValue = new EntityUpsertionAdapter(new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // This INSERT has no OR clause, so a duplicate key makes it fail, which is what
                // lets the upsert switch to the update below.
                return "INSERT INTO `PersistedValues` (`key`,`intValue`,`floatValue`,`longValue`,`doubleValue`,`stringValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(SupportSQLiteStatement statement, PersistedValue value) {
                if (value.key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.key);
                }
                if (value.intValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.intValue.intValue());
                }
                if (value.floatValue == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindDouble(3, value.floatValue.floatValue());
                }
                if (value.longValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.longValue.longValue());
                }
                if (value.doubleValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.doubleValue.longValue());
                }
                if (value.stringValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.stringValue);
                }
                Boolean bool = value.booleanValue;
                Integer booleanAsInt = bool == null ? null : bool.booleanValue() ? 1 : 0;
                if (booleanAsInt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, booleanAsInt.intValue());
                }
            }
        }, new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // The key appears twice, once as the new value in SET and once as parameter 8 in
                // the WHERE clause that picks the row to change.
                return "UPDATE `PersistedValues` SET `key` = ?,`intValue` = ?,`floatValue` = ?,`longValue` = ?,`doubleValue` = ?,`stringValue` = ?,`booleanValue` = ? WHERE `key` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(SupportSQLiteStatement statement, PersistedValue value) {
                if (value.key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.key);
                }
                if (value.intValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.intValue.intValue());
                }
                if (value.floatValue == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindDouble(3, value.floatValue.floatValue());
                }
                if (value.longValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.longValue.longValue());
                }
                if (value.doubleValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.doubleValue.longValue());
                }
                if (value.stringValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.stringValue);
                }
                Boolean bool = value.booleanValue;
                Integer booleanAsInt = bool == null ? null : bool.booleanValue() ? 1 : 0;
                if (booleanAsInt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, booleanAsInt.intValue());
                }
                // Parameter 8 feeds the WHERE clause and reuses the entity's own key, so the
                // update rewrites the row whose key matches the value being saved.
                if (value.key == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.key);
                }
            }
        });
    }

    /**
     * Returns an empty list because every column maps straight to a SQLite type and no type
     * converters are needed.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    // Inserts the value, or updates the existing row with the same key
    @Override
    public void insert(PersistedValue persistedValues) {
        // The try/finally makes endTransaction() run whether or not the write throws.
        this.__db.assertNotSuspendingTransaction();
        // Beginning here puts the insert attempt and any fallback update in one transaction, so
        // they commit or roll back together.
        this.__db.beginTransaction();
        try {
            this.__upsertAdapterOfPersistedValue.upsert(persistedValues);
            // Marking success before endTransaction() is what makes the write commit; if upsert
            // throws, this line is skipped and the finally block rolls the write back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public PersistedValue find(String key) {
        PersistedValue result;
        // The second argument is the number of bind parameters; LIMIT 1 stops at the first match,
        // so at most one row is read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM persistedValues WHERE `key` = ? LIMIT 1", 1);
        // A null key binds NULL, and key = NULL is never true in SQL, so find(null) returns null.
        if (key == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, key);
        }
        // Throws if a suspending transaction is active, since this blocking read must not run
        // inside one.
        this.__db.assertNotSuspendingTransaction();
        // false asks for the live cursor rather than a copy, and null passes no cancellation
        // signal.
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            // Indices are looked up by column name, so the order of SELECT * does not matter; a
            // missing column throws IllegalArgumentException.
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int intValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "intValue");
            int floatValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "floatValue");
            int longValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longValue");
            int doubleValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "doubleValue");
            int stringValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "stringValue");
            int booleanValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "booleanValue");
            Boolean booleanValue = null;
            // For an empty result moveToFirst() returns false and the method returns null rather
            // than throwing.
            if (cursor.moveToFirst()) {
                String string = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                result = new PersistedValue(string);
                if (cursor.isNull(intValueIndex)) {
                    result.intValue = null;
                } else {
                    result.intValue = cursor.getInt(intValueIndex);
                }
                if (cursor.isNull(floatValueIndex)) {
                    result.floatValue = null;
                } else {
                    result.floatValue = cursor.getFloat(floatValueIndex);
                }
                if (cursor.isNull(longValueIndex)) {
                    result.longValue = null;
                } else {
                    result.longValue = cursor.getLong(longValueIndex);
                }
                if (cursor.isNull(doubleValueIndex)) {
                    result.doubleValue = null;
                } else {
                    result.doubleValue = cursor.getLong(doubleValueIndex);
                }
                if (cursor.isNull(stringValueIndex)) {
                    result.stringValue = null;
                } else {
                    result.stringValue = cursor.getString(stringValueIndex);
                }
                // Any non-zero integer reads as true, matching the 1 and 0 written by the bind
                // methods, and NULL stays null.
                Integer booleanColumn = cursor.isNull(booleanValueIndex) ? null : cursor.getInt(booleanValueIndex);
                if (booleanColumn != null) {
                    booleanValue = Boolean.valueOf(booleanColumn.intValue() != 0);
                }
                result.booleanValue = booleanValue;
            } else {
                result = null;
            }
            return result;
        } finally {
            // Closing the cursor and releasing the pooled query run even when reading throws, so
            // neither is leaked; the query must not be used after release.
            cursor.close();
            query.release();
        }
    }

    @Override
    public List getAll() {
        // No parameters are bound, so the count is 0; there is no ORDER BY, so rows come back in
        // whatever order SQLite yields them.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM persistedValues", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int intValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "intValue");
            int floatValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "floatValue");
            int longValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longValue");
            int doubleValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "doubleValue");
            int stringValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "stringValue");
            int booleanValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "booleanValue");
            // The list is presized to the row count; an empty table gives an empty list, never
            // null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            // The cursor starts before the first row, so moveToNext() visits each row once and
            // returns false after the last.
            while (cursor.moveToNext()) {
                String string = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                PersistedValue item = new PersistedValue(string);
                if (cursor.isNull(intValueIndex)) {
                    item.intValue = null;
                } else {
                    item.intValue = cursor.getInt(intValueIndex);
                }
                if (cursor.isNull(floatValueIndex)) {
                    item.floatValue = null;
                } else {
                    item.floatValue = cursor.getFloat(floatValueIndex);
                }
                if (cursor.isNull(longValueIndex)) {
                    item.longValue = null;
                } else {
                    item.longValue = cursor.getLong(longValueIndex);
                }
                if (cursor.isNull(doubleValueIndex)) {
                    item.doubleValue = null;
                } else {
                    item.doubleValue = cursor.getLong(doubleValueIndex);
                }
                if (cursor.isNull(stringValueIndex)) {
                    item.stringValue = null;
                } else {
                    item.stringValue = cursor.getString(stringValueIndex);
                }
                Integer booleanColumn = cursor.isNull(booleanValueIndex) ? null : cursor.getInt(booleanValueIndex);
                // Same conversion as in find(): 0 becomes false, any other number true, and NULL
                // null.
                item.booleanValue = booleanColumn == null ? null : Boolean.valueOf(booleanColumn.intValue() != 0);
                arrayList.add(item);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void delete(PersistedValue persistedValues) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle() binds the key and runs the DELETE; a key with no matching row deletes
            // nothing and does not throw.
            this.__deleteAdapterOfPersistedValue.handle(persistedValues);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
