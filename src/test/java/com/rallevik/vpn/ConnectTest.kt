/*
 * Drives the whole connect flow in Robolectric through AppHost: taps on the logo, the ad and VPN
 * consent steps, replay of the service's start command and its one-second ticks. Each test then
 * checks the service, the view model state, the main screen and the posted notifications.
 * AdRequest.failLoads and ShadowVpnService.setPrepareResult decide which branch a tap takes, so
 * each test sets them before the tap concerned. The last two tests call V2rayConfigUtil directly
 * on entries of MainData.serverList.
 */
package com.rallevik.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdRequest
import com.rallevik.vpn.database.MainData
import com.rallevik.vpn.manager.DataStoreUtils
import com.rallevik.vpn.manager.NotificationUtils
import com.rallevik.vpn.manager.V2rayConfigUtil
import com.rallevik.vpn.model.EConfigType
import com.rallevik.vpn.model.ServerConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppHost() {
    /**
     * Read fresh on each use from the shadow of the application's NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun notification(id: Int): Notification? = notifications.getNotification(id)

    /**
     * The !! makes a missing notification fail the test with a null pointer.
     */
    private fun text(n: Notification?, key: String) = n!!.extras.getCharSequence(key).toString()

    /** A tap on the logo, the rewarded interstitial played, then VPN consent granted. */
    private fun connect(): Intent {
        binding.imLogo.performClick()
        idle()
        // The tap has played the ad and asked for VPN consent through an activity started for
        // result; the test answers it with RESULT_OK.
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A null prepare result means consent is already given, so no further consent screen is
        // requested.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        // The fragment only records the start; the command runs when the test replays it here.
        return runStartedService()
    }

    private fun assertStopped() {
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(-1, state()!!.runState)
        assertEquals("Connect", binding.tvState.text)
        // No animation on the first wave means the connected pulse was stopped.
        assertNull(binding.imLogoWave1.animation)
    }

    @Test
    fun aTapConnectsThroughTheAdAndConsent() {
        launch()
        val started = connect()
        assertEquals("HongKong-1", started.getStringExtra("name"))
        assertTrue(started.getStringExtra("content")!!.contains("v2hk2.l1.ssnss.live"))
        assertEquals("HongKong-1", text(shadowOf(service).lastForegroundNotification, Notification.EXTRA_TITLE))
        // One tick is needed before the client gets a state report with runState 1.
        tick(1)
        assertEquals(1, state()!!.runState)
        assertEquals("Connected", ShadowToast.getTextOfLatestToast())
        assertEquals("Connected", binding.tvState.text)
        assertNotNull(binding.imLogoWave1.animation)
        // 2700000 ms is 45 minutes, the threshold after a watched rewarded ad with no time used
        // yet.
        assertEquals(2700000L, state()!!.threshold)
        val spinner = binding.serverSpinner
        // Server 1 was never tested, so its delay shows the placeholder.
        assertEquals("- ms", spinner.adapter.getDropDownView(1, null, spinner).findViewById<TextView>(R.id.tv_delay).text)
    }

    @Test
    fun aTapWhileRunningDisconnects() {
        launch()
        connect()
        tick(1)
        binding.imLogo.performClick()
        idle()
        assertStopped()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(notification(NotificationUtils.NOTIFICATION_ID))
    }

    @Test
    fun pickingAnotherServerWhileConnectedReconnectsToIt() {
        // Ad loads fail and consent is already granted, so one tap connects with no ad and no
        // consent screen.
        AdRequest.failLoads = true
        ShadowVpnService.setPrepareResult(null)
        launch()
        binding.imLogo.performClick()
        idle()
        assertEquals("HongKong-1", runStartedService().getStringExtra("name"))
        tick(1)
        // Picking spinner entry 3 stops the running service, and then a new start command arrives
        // for the new pick.
        binding.serverSpinner.setSelection(3)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Singapore", runStartedService().getStringExtra("name"))
    }

    @Test
    fun theTimeLimitWarnsThenStops() {
        // 600000 ms, that is ten minutes, counts as already used.
        runBlocking { DataStoreUtils.saveLongValue(app, "pref_conn_time", 600000L) }
        AdRequest.failLoads = true
        ShadowVpnService.setPrepareResult(null)
        launch()
        binding.imLogo.performClick()
        idle()
        runStartedService()
        // No ad could load: the interstitial branch connects at once and adds 20 minutes.
        assertEquals(1800000L, state()!!.threshold)
        // time starts at 600000, so 899 ticks bring it to 1499000, just short of five minutes
        // before 1800000; the next tick reaches 1500000 and posts the warning.
        tick(899)
        assertNull(notification(NotificationUtils.NOTIFICATION_DEFAULT_ID))
        tick(1)
        val warning = notification(NotificationUtils.NOTIFICATION_DEFAULT_ID)!!
        assertEquals("5 minutes of VPN time left", text(warning, Notification.EXTRA_TITLE))
        val tap = shadowOf(warning.contentIntent)
        assertEquals(NotificationUtils.NOTIFICATION_PENDING_INTENT_ADS, tap.requestCode)
        assertTrue(tap.savedIntent.getBooleanExtra("popup", false))
        // 180 more ticks reach 1680000, two minutes before the limit.
        tick(180)
        assertEquals("2 minutes of VPN time left", text(notification(NotificationUtils.NOTIFICATION_DEFAULT_ID), Notification.EXTRA_TITLE))
        // 121 ticks bring time to 1801000, past the 1800000 limit, so the service has stopped and
        // marked threstate 1.
        tick(121)
        assertStopped()
        assertEquals(1, state()!!.threstate)
        // The stored flag is written asynchronously, so the test polls until it appears.
        waitFor { stored { DataStoreUtils.readIntValue(app, "pref_threshold_state") } == 1 }
    }

    @Test
    fun theTipDialogAfterTheLimitAddsFortyFiveMinutes() {
        runBlocking {
            // The stored counters and threshold state 1 say the limit was already hit in an
            // earlier session.
            DataStoreUtils.saveLongValue(app, "pref_conn_time", 1201000L)
            DataStoreUtils.saveLongValue(app, "pref_threshold_traffic", 1202000L)
            DataStoreUtils.saveIntValue(app, "pref_threshold_state", 1)
        }
        launch()
        // The activity goes through pause and resume before the test looks for the tip dialog.
        controller.pause().resume()
        val tip = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(tip.isShowing)
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting adds 2700000 ms to the stored time: 1201000 + 2700000 = 3901000, the value the
        // stored threshold must also reach.
        assertEquals(1201000L + 2700000L, state()!!.threshold)
        assertEquals(0, state()!!.threstate)
        waitFor { stored { DataStoreUtils.readLongValue(app, "pref_threshold_traffic") } == 3901000L }
    }

    @Test
    fun aRewardedAdIsOfferedAgainAfterOneWasWatched() {
        launch()
        // The rewarded interstitial plays, and no other loads after it.
        binding.imLogo.performClick()
        // failLoads is switched on after the tap but before idle runs, so later loads fail.
        AdRequest.failLoads = true
        idle()
        // Each round taps while loads fail, which brings up the offer dialog, then lets loads
        // succeed again before accepting; two rounds show the offer returns after a watched ad.
        repeat(2) {
            AdRequest.failLoads = true
            binding.imLogo.performClick()
            AdRequest.failLoads = false
            val offer = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(offer.isShowing)
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
    }

    @Test
    fun screenOffStopsAndScreenOnRestartsTheSpeedNotification() {
        launch()
        connect()
        tick(1)
        val speed = notification(NotificationUtils.NOTIFICATION_ID)
        assertEquals("HongKong-1", text(speed, Notification.EXTRA_TITLE))
        // After the first tick the speed line starts with an uplink of zero bytes per second.
        assertTrue(text(speed, Notification.EXTRA_TEXT).startsWith("↑ 0 B/s"))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        tick(2)
        // While the screen is off no new notification is posted, so the same object is still there
        // after two ticks.
        assertSame(speed, notification(NotificationUtils.NOTIFICATION_ID))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        tick(1)
        // After screen on, a single tick posts a new speed notification object.
        assertNotSame(speed, notification(NotificationUtils.NOTIFICATION_ID))
        assertEquals(MainActivity::class.java.name, shadowOf(speed!!.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun theStopBroadcastStopsTheConnection() {
        launch()
        connect()
        tick(1)
        // The stop action is delivered to this package only.
        app.sendBroadcast(Intent("com.v2ray.ang.action.service.stop").setPackage(app.packageName))
        idle()
        assertStopped()
    }

    @Test
    fun thePopupExtraShowsTheConnectDialogOnce() {
        // Launched with popup=true, as the tap on a time-left warning does.
        launch(Intent(app, MainActivity::class.java).putExtra("popup", true))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        controller.pause().resume()
        // After pause and resume the latest dialog is still the dismissed one, so no second dialog
        // was created.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun countersAreSavedOnPauseAndRestoredAtTheNextStart() {
        launch()
        connect()
        tick(5)
        controller.pause()
        // Pausing saves the counters; five ticks of 1000 ms give 5000.
        waitFor { stored { DataStoreUtils.readLongValue(app, "pref_conn_time") } == 5000L }
        controller.stop().destroy()
        // A fresh launch with a new service and a new activity reads the stored time back.
        launch()
        assertEquals(5000L, state()!!.time)
    }

    /**
     * The flags are given by position; the config test below expects sniffing on, mux off, domain
     * strategy IPIfNonMatch and routing mode 0 from this set.
     */
    private val config = ServerConfig(false, false, "", false, true, true, false, false, linkedSetOf(), "", "", "",
        "IPIfNonMatch", "0", "", "1.1.1.1", false, emptySet(), false)

    @Test
    fun theConfigOfAServer() {
        // Server 3 is a ws server with TLS, and its request host also serves as the TLS server
        // name.
        val result = V2rayConfigUtil.getV2rayConfigTypeVmess(app, MainData.serverList[3], config)
        assertTrue(result.status)
        val json = JSONObject(result.content)
        assertTrue(json.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"))
        val proxy = json.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vmess", proxy.getString("protocol"))
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("v2sg.l1.ssnss.live", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        val user = server.getJSONArray("users").getJSONObject(0)
        assertEquals("542c8d0c-eb5f-4eff-905f-ad1087d37ded", user.getString("id"))
        assertEquals(10, user.getInt("alterId"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("/index", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("v2sg.l1.ssnss.live", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("v2sg.l1.ssnss.live", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertFalse(proxy.getJSONObject("mux").getBoolean("enabled"))
        val routing = json.getJSONObject("routing")
        assertEquals("IPIfNonMatch", routing.getString("domainStrategy"))
        // Routing mode 0 produces the single catch-all rule that sends traffic to the proxy.
        assertEquals("proxy", routing.getJSONArray("rules").getJSONObject(0).getString("outboundTag"))
        assertEquals("1.1.1.1", json.getJSONObject("dns").getJSONArray("servers").getString(0))
    }

    @Test
    fun aServerWithoutIdOrNotVmessIsRefused() {
        val server = MainData.serverList[0]
        // copy keeps every other field, so each call breaks just one of the two checks.
        assertFalse(V2rayConfigUtil.getV2rayConfigTypeVmess(app, server.copy(id = ""), config).status)
        assertFalse(V2rayConfigUtil.getV2rayConfigTypeVmess(app, server.copy(configType = EConfigType.SOCKS), config).status)
    }
}
