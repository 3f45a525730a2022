/*
 * Declares the Room database with one table at schema version 1; persistedValuesDao is the only
 * way into its data.
 */
package com.tortetor.utils;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** The Room database of the values the app shares with its sibling apps. */
@Database(entities = {PersistedValue.class}, version = 1, exportSchema = false)
public abstract class PersistedValuesDatabase extends RoomDatabase {
    public abstract PersistedValuesDao persistedValuesDao();
}
