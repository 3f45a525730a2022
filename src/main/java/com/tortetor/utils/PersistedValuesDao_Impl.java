package com.tortetor.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import p0.i_2;
import p0.j_2;
import p0.v_2;
import p0.y_2;

import r0.a_2;

import t0.m_2;

/**
 * Reads and writes rows of the PersistedValues table. Every column may be NULL, and a null field
 * binds NULL. A Boolean is stored as 1 or 0.
 */
public final class PersistedValuesDao_Impl implements PersistedValuesDao {
    private final v_2 __db;
    private final p0.h_2 __deleteAdapterOfPersistedValue;
    private final i_2 __insertAdapterOfPersistedValue;
    private final j_2 __upsertAdapterOfPersistedValue;

    public PersistedValuesDao_Impl(v_2 database) {
        this.__db = database;
        this.__insertAdapterOfPersistedValue = new i_2(database) {
            @Override
            public String e() {
                // INSERT OR ABORT makes a second row with an existing key fail instead of
                // replacing it. The binder below fills the placeholders in this column order, key
                // as 1 through booleanValue as 7.
                return "INSERT OR ABORT INTO `PersistedValues` (`key`,`intValue`,`floatValue`,`longValue`,`doubleValue`,`stringValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void i(m_2 statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(m_2 statement, PersistedValue value) {
                if (value.key == null) {
                    statement.L(1);
                } else {
                    statement.B(1, value.key);
                }
                if (value.intValue == null) {
                    statement.L(2);
                } else {
                    statement.p0(2, value.intValue.intValue());
                }
                if (value.floatValue == null) {
                    statement.L(3);
                } else {
                    statement.P(3, value.floatValue.floatValue());
                }
                if (value.longValue == null) {
                    statement.L(4);
                } else {
                    statement.p0(4, value.longValue.longValue());
                }
                if (value.doubleValue == null) {
                    statement.L(5);
                } else {
                    statement.p0(5, value.doubleValue.longValue());
                }
                if (value.stringValue == null) {
                    statement.L(6);
                } else {
                    statement.B(6, value.stringValue);
                }
                Boolean bool = value.booleanValue;
                // Keeps three states: true becomes 1, false becomes 0 and null stays NULL rather
                // than collapsing to 0. Reads map any nonzero value back to true.
                Integer booleanAsInt = bool == null ? null : bool.booleanValue() ? 1 : 0;
                if (booleanAsInt == null) {
                    statement.L(7);
                } else {
                    statement.p0(7, booleanAsInt.intValue());
                }
            }
        };

        this.__deleteAdapterOfPersistedValue = new p0.h_2(database) {
            @Override
            public String e() {
                // Rows are matched on key alone, so the other fields of the passed value do not
                // affect the delete. A null key binds NULL, and `key = NULL` matches no row in
                // SQL.
                return "DELETE FROM `PersistedValues` WHERE `key` = ?";
            }

            @Override
            public void i(m_2 statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(m_2 statement, PersistedValue value) {
                if (value.key == null) {
                    statement.L(1);
                } else {
                    statement.B(1, value.key);
                }
            }
        };

        this.__upsertAdapterOfPersistedValue = new j_2(new i_2(database) {
            @Override
            public String e() {
                // A plain INSERT with the same column order as the insert adapter above. It is
                // paired with the UPDATE statement that follows.
                return "INSERT INTO `PersistedValues` (`key`,`intValue`,`floatValue`,`longValue`,`doubleValue`,`stringValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void i(m_2 statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(m_2 statement, PersistedValue value) {
                if (value.key == null) {
                    statement.L(1);
                } else {
                    statement.B(1, value.key);
                }
                if (value.intValue == null) {
                    statement.L(2);
                } else {
                    statement.p0(2, value.intValue.intValue());
                }
                if (value.floatValue == null) {
                    statement.L(3);
                } else {
                    statement.P(3, value.floatValue.floatValue());
                }
                if (value.longValue == null) {
                    statement.L(4);
                } else {
                    statement.p0(4, value.longValue.longValue());
                }
                if (value.doubleValue == null) {
                    statement.L(5);
                } else {
                    statement.p0(5, value.doubleValue.longValue());
                }
                if (value.stringValue == null) {
                    statement.L(6);
                } else {
                    statement.B(6, value.stringValue);
                }
                Boolean bool = value.booleanValue;
                Integer booleanAsInt = bool == null ? null : bool.booleanValue() ? 1 : 0;
                if (booleanAsInt == null) {
                    statement.L(7);
                } else {
                    statement.p0(7, booleanAsInt.intValue());
                }
            }
        }, new p0.h_2(database) {
            @Override
            public String e() {
                // The key appears twice. Placeholder 1 sets it and placeholder 8 selects the row,
                // so both take the same value and the key never changes.
                return "UPDATE `PersistedValues` SET `key` = ?,`intValue` = ?,`floatValue` = ?,`longValue` = ?,`doubleValue` = ?,`stringValue` = ?,`booleanValue` = ? WHERE `key` = ?";
            }

            @Override
            public void i(m_2 statement, Object obj) {
                bind(statement, (PersistedValue) obj);
            }

            public void bind(m_2 statement, PersistedValue value) {
                if (value.key == null) {
                    statement.L(1);
                } else {
                    statement.B(1, value.key);
                }
                if (value.intValue == null) {
                    statement.L(2);
                } else {
                    statement.p0(2, value.intValue.intValue());
                }
                if (value.floatValue == null) {
                    statement.L(3);
                } else {
                    statement.P(3, value.floatValue.floatValue());
                }
                if (value.longValue == null) {
                    statement.L(4);
                } else {
                    statement.p0(4, value.longValue.longValue());
                }
                if (value.doubleValue == null) {
                    statement.L(5);
                } else {
                    statement.p0(5, value.doubleValue.longValue());
                }
                if (value.stringValue == null) {
                    statement.L(6);
                } else {
                    statement.B(6, value.stringValue);
                }
                Boolean bool = value.booleanValue;
                Integer booleanAsInt = bool == null ? null : bool.booleanValue() ? 1 : 0;
                if (booleanAsInt == null) {
                    statement.L(7);
                } else {
                    statement.p0(7, booleanAsInt.intValue());
                }
                // Binds the WHERE key into placeholder 8. A null key matches no row here.
                if (value.key == null) {
                    statement.L(8);
                } else {
                    statement.B(8, value.key);
                }
            }
        });
    }

    /**
     * Empty because every field binds as a plain SQL type in the binders above.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    // Inserts the value, or updates the existing row with the same key
    @Override
    public void insert(PersistedValue persistedValues) {
        // The try/finally makes i() run whether or not the write throws.
        this.__db.d();
        this.__db.e();
        try {
            this.__upsertAdapterOfPersistedValue.b(persistedValues);
            this.__db.z();
        } finally {
            this.__db.i();
        }
    }

    @Override
    public PersistedValue find(String key) {
        PersistedValue result;
        // Identifiers are case-insensitive in SQLite, so this reaches the same table as the
        // PersistedValues statements. LIMIT 1 keeps at most one row.
        y_2 query = y_2.k("SELECT * FROM persistedValues WHERE `key` = ? LIMIT 1", 1);
        // A null key binds NULL, which matches no row, so the method returns null.
        if (key == null) {
            query.L(1);
        } else {
            query.B(1, key);
        }
        this.__db.d();
        Cursor cursor = r0.b_2.b(this.__db, query, false, null);
        try {
            // Column positions are taken from the names, so the reads below do not depend on the
            // column order of SELECT *.
            int keyIndex = a_2.d(cursor, "key");
            int intValueIndex = a_2.d(cursor, "intValue");
            int floatValueIndex = a_2.d(cursor, "floatValue");
            int longValueIndex = a_2.d(cursor, "longValue");
            int doubleValueIndex = a_2.d(cursor, "doubleValue");
            int stringValueIndex = a_2.d(cursor, "stringValue");
            int booleanValueIndex = a_2.d(cursor, "booleanValue");
            // Stays null unless the booleanValue column holds a value.
            Boolean booleanValue = null;
            // Returns null when no row has this key.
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
            // Runs on every path, including the early return, so the cursor and query are always
            // released.
            cursor.close();
            query.C();
        }
    }

    @Override
    public List getAll() {
        // Returns every row. An empty table yields an empty list, never null.
        y_2 query = y_2.k("SELECT * FROM persistedValues", 0);
        this.__db.d();
        Cursor cursor = r0.b_2.b(this.__db, query, false, null);
        try {
            int keyIndex = a_2.d(cursor, "key");
            int intValueIndex = a_2.d(cursor, "intValue");
            int floatValueIndex = a_2.d(cursor, "floatValue");
            int longValueIndex = a_2.d(cursor, "longValue");
            int doubleValueIndex = a_2.d(cursor, "doubleValue");
            int stringValueIndex = a_2.d(cursor, "stringValue");
            int booleanValueIndex = a_2.d(cursor, "booleanValue");
            // Sized to the row count up front.
            ArrayList arrayList = new ArrayList(cursor.getCount());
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
                item.booleanValue = booleanColumn == null ? null : Boolean.valueOf(booleanColumn.intValue() != 0);
                arrayList.add(item);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.C();
        }
    }

    @Override
    public void delete(PersistedValue persistedValues) {
        this.__db.d();
        this.__db.e();
        try {
            // Removes at most the row with this key. A missing key or null key changes nothing.
            this.__deleteAdapterOfPersistedValue.j(persistedValues);
            this.__db.z();
        } finally {
            this.__db.i();
        }
    }
}
