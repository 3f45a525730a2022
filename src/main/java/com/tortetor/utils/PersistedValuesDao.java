/*
 * Room data access interface for the PersistedValues table, with lookups keyed on the key column.
 */
package com.tortetor.utils;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Query;
import androidx.room.Upsert;

import java.util.List;

@Dao
public interface PersistedValuesDao {
    /**
     * Upsert inserts a new key or overwrites the existing row that has the same key.
     */
    @Upsert
    void insert(PersistedValue persistedValues);

    /**
     * Returns null when no row has the key.
     */
    @Query("SELECT * FROM persistedValues WHERE `key` = :key LIMIT 1")
    PersistedValue find(String key);

    @Query("SELECT * FROM persistedValues")
    List getAll();

    @Delete
    void delete(PersistedValue persistedValues);
}
