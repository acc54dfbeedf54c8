@file:JvmName("DataStoreUtilsKt")

package com.rallevik.vpn.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Single process-wide store for the "config" file; open no second DataStore on it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "config")
