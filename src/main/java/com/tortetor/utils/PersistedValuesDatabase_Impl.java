/*
 * Supplies the concrete Room database. createOpenHelper builds the SQLite helper with a delegate
 * that creates or drops the table. createInvalidationTracker registers the table for change
 * tracking, and persistedValuesDao hands out a DAO made on first use. Room itself calls
 * createOpenHelper and createInvalidationTracker while building the database.
 */
package com.tortetor.utils;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for {@link PersistedValuesDatabase} (the build
 * runs no annotation processor): the table's schema and the DAO. Room.databaseBuilder finds it by
 * its name.
 */
public final class PersistedValuesDatabase_Impl extends PersistedValuesDatabase {
    private volatile PersistedValuesDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate version 1 must match the @Database version; the final string is the schema
        // identity Room checks against the one stored in the file.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column types follow the entity's fields: the Integer, Long and Boolean fields
                // use INTEGER and the Float field uses REAL, so any change here must match
                // PersistedValue.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PersistedValues` (`key` TEXT NOT NULL, `intValue` INTEGER, `floatValue` REAL, `longValue` INTEGER, `doubleValue` INTEGER, `stringValue` TEXT, `booleanValue` INTEGER, PRIMARY KEY(`key`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `PersistedValues`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Storing the opened database and starting invalidation tracking here must happen
                // before queries run.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "persisted-values-1");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views; only PersistedValues is tracked.
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "PersistedValues");
    }

    @Override
    public void clearAllTables() {
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `PersistedValues`");
    }

    @Override
    public PersistedValuesDao persistedValuesDao() {
        // The DAO is made on first use and reused afterwards.
        if (dao == null) dao = new PersistedValuesDao_Impl(this);
        return dao;
    }
}
