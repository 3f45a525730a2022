/*
 * Fields map one-to-one to table columns. All value columns are nullable boxed types, and the key
 * must not be null because it is the primary key.
 */
package com.tortetor.utils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the PersistedValues table: a key and a value in the column of its type.
 */
@Entity(tableName = "PersistedValues")
public class PersistedValue {
    @PrimaryKey
    @NonNull
    public String key;
    public Integer intValue;
    public Float floatValue;
    public Long longValue;
    public Long doubleValue;
    public String stringValue;
    public Boolean booleanValue;

    public PersistedValue(@NonNull String key) {
        this.key = key;
    }
}
