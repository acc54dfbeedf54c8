/*
 * Keeps small numeric settings in one preferences DataStore and exposes suspend helpers that read
 * or write a single Int or Long by string key. Reads take one snapshot of the stored data and fall
 * back to a default when the key is missing. Writes replace the value through a transactional
 * edit.
 */
package com.rallevik.vpn.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate holds one DataStore for the file named config, and every helper below reads and
 * writes through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "config")

object DataStoreUtils {
    /**
     * 读取整型数据
     */
    suspend fun readIntValue(context: Context, key: String, defaultValue: Int = 0): Int {
        val dataStoreKey = intPreferencesKey(key)
        // first() suspends only until the current snapshot arrives and then stops collecting, so
        // later changes are not followed. A key that was never saved returns defaultValue, for
        // example 0 when no default is passed.
        return context.dataStore.data
            .map { preferences ->
                preferences[dataStoreKey] ?: defaultValue
            }.first()
    }

    /**
     * 读取长整型数据
     */
    suspend fun readLongValue(context: Context, key: String, defaultValue: Long = 0L): Long {
        val dataStoreKey = longPreferencesKey(key)
        return context.dataStore.data
            .map { preferences ->
                preferences[dataStoreKey] ?: defaultValue
            }.first()
    }

    /**
     * 保存整型数据
     */
    suspend fun saveIntValue(context: Context, key: String, value: Int) {
        val dataStoreKey = intPreferencesKey(key)
        // edit suspends until the change is committed, so a read issued after this returns the new
        // value.
        context.dataStore.edit { preferences ->
            preferences[dataStoreKey] = value
        }
    }

    /**
     * 保存长整型数据
     */
    suspend fun saveLongValue(context: Context, key: String, value: Long) {
        val dataStoreKey = longPreferencesKey(key)
        context.dataStore.edit { preferences ->
            preferences[dataStoreKey] = value
        }
    }
}
