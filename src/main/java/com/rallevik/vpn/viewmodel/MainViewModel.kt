/*
 * Holds the screen's server state in LiveData, filling it from DataStore on an IO coroutine when
 * created and saving the chosen server index on request. Every update goes through postValue, so
 * it can come from background threads. Observers get nothing until the first read finishes.
 */
package com.rallevik.vpn.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.rallevik.vpn.manager.DataStoreUtils
import com.rallevik.vpn.model.ServerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val serverState = MediatorLiveData<ServerState>()

    val state: MediatorLiveData<ServerState>
        get() = serverState

    init {
        // Restore the last selected server and the stored traffic figures
        viewModelScope.launch(context = Dispatchers.IO) {
            val lastServer = DataStoreUtils.readIntValue(application, "pref_last_server", 0)
            val connTraffic = DataStoreUtils.readLongValue(application, "pref_conn_traffic", 0L)
            val connTime = DataStoreUtils.readLongValue(application, "pref_conn_time", 0L)
            // Used when nothing is stored yet, so a first launch starts with a threshold of
            // 1200000.
            val thresholdTraffic = DataStoreUtils.readLongValue(application, "pref_threshold_traffic", 1200000L)
            val thresholdState = DataStoreUtils.readIntValue(application, "pref_threshold_state", 0)
            // Only the stored fields come from DataStore; the other constructor values start at
            // fixed numbers such as 0.0, 0 and -1.
            setState(
                ServerState(
                    lastServer,
                    0.0,
                    0,
                    0.0,
                    0,
                    -1,
                    0,
                    connTraffic,
                    connTime,
                    thresholdTraffic,
                    thresholdState
                )
            )
        }
    }

    /**
     * Writes the key that init reads back, and returns the Job so a caller can wait for or cancel
     * the write.
     */
    fun saveIndex(index: Int): Job = viewModelScope.launch(context = Dispatchers.IO) {
        DataStoreUtils.saveIntValue(getApplication<Application>(), "pref_last_server", index)
    }

    /**
     * postValue hands the value to the main thread, so if several values are posted before it
     * runs, only the last one reaches observers.
     */
    fun setState(state: ServerState) = serverState.postValue(state)
}
