package com.rallevik.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.rallevik.vpn.databinding.FragmentMainBinding
import com.rallevik.vpn.manager.dataStore
import com.rallevik.vpn.model.ServerState
import com.rallevik.vpn.service.V2RayVpnService
import com.rallevik.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Does the host's part that Android would do: it creates the bound service, starts the launcher
 * activity, runs started service commands and lets the main looper run.
 */
open class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var service: V2RayVpnService
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        // DataStore is one instance for the whole process: start each test from an empty store.
        runBlocking { app.dataStore.edit { it.clear() } }
        AdRequest.failLoads = false
        // The wave animation repeats forever: frames must come with the clock, not at once.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(FRAME)
    }

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        service = Robolectric.buildService(V2RayVpnService::class.java).create().get()
        val bind = Intent(app, V2RayVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, V2RayVpnService::class.java), service.onBind(bind))
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<MainActivity>
        controller = Robolectric.buildActivity(cls, intent).setup()
        waitFor { state() != null }
        return activity
    }

    val fragment: MainFragment
        get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0] as MainFragment

    val binding: FragmentMainBinding
        get() = MainFragment::class.java.getDeclaredField("_binding").apply { isAccessible = true }.get(fragment) as FragmentMainBinding

    fun state(): ServerState? = ViewModelProvider(activity)[MainViewModel::class.java].state.value

    /** Runs what is due, and one frame. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(FRAME)

    /** Lets the given seconds pass, a second at a time so that each of the service's ticks runs. */
    fun tick(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun <T> stored(read: suspend () -> T): T = runBlocking { read() }

    /**
     * Runs the command that startForegroundService recorded on the bound service, as Android would;
     * the host records bindService's intent there too, and that one is no command.
     */
    fun runStartedService(): Intent {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("config") }
        service.onStartCommand(intent, 0, 1)
        idle()
        return intent
    }

    companion object {
        val FRAME: Duration = Duration.ofMillis(100)
    }
}
