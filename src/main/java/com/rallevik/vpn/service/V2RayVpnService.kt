/*
 * Runs the VPN connection as a foreground service. onStartCommand reads the server settings and
 * carried-over counters from the start intent, posts the notification, and calls startService.
 * startService builds the tunnel unless proxyOnly is set and starts the core with the given config
 * text. Once the core accepts it, a ticker on the main looper runs every second: it adds the
 * core's uplink and downlink counts to the shared state, sends a copy to the registered client and
 * refreshes the speed notification. stopService undoes all of this and tells the client with
 * message 4.
 */
package com.rallevik.vpn.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import com.rallevik.vpn.MainActivity
import com.rallevik.vpn.R
import com.rallevik.vpn.logDebug
import com.rallevik.vpn.logError
import com.rallevik.vpn.manager.NotificationUtils
import com.rallevik.vpn.model.ServerConfig
import com.rallevik.vpn.model.ServerState
import v2ray.core.V2RayCore
import java.net.InetAddress

/**
 * Brings the VPN interface and the V2Ray core up for the server MainFragment starts it with, and
 * reports the state (message 11) to the bound client every second. Messages from the client:
 * 1 register, 4 stop, 33 / 43 start / stop the speed notification, 6 time-left warning.
 */
class V2RayVpnService : VpnService(), ServiceControl {
    override val service: Service
        get() = this

    private val handler = Handler(Looper.getMainLooper())
    private val messenger = Messenger(IncomingHandler())
    private val notificationUtils = NotificationUtils()
    private val core = V2RayCore()
    /**
     * The state starts as stopped (runState -1) with zero counters; this one instance is updated
     * in place, and only copies leave the service.
     */
    private val state = ServerState(0, 0.0, 0, 0.0, 0, -1, 0, 0, 0, 0, 0)
    private var client: Messenger? = null
    private var builder: NotificationCompat.Builder? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var config: ServerConfig? = null
    private var name = ""
    /**
     * Cleared by message 43 and set again by 33 or a new start; it gates only the speed
     * notification, not the state reports.
     */
    private var speedUpdates = true

    /**
     * The ticker reposts itself after each run, so it keeps firing once a second until
     * removeCallbacks stops it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * The system binds with SERVICE_INTERFACE to reach the VpnService side; every other bind gets
     * the messenger the client talks through.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without extras starts nothing.
        val extras = intent?.extras ?: return START_NOT_STICKY
        config = extras.getSerializable("config") as ServerConfig?
        name = extras.getString("name", "")
        // The traffic and time counters continue from the values the starter passes in rather than
        // from zero.
        state.traffic = extras.getLong("traffic")
        state.time = extras.getLong("time")
        val notification = notificationUtils.createBuilder(this)
        builder = notification
        notificationUtils.sendNotification(this, notification, name)
        // Foreground is entered before the tunnel and core are set up, so a service started with
        // startForegroundService meets that requirement early.
        startForeground(NotificationUtils.NOTIFICATION_ID, notification.build())
        startService(extras.getString("content", ""))
        return START_NOT_STICKY
    }

    override fun startService(parameters: String) {
        // Without a config from onStartCommand, nothing starts.
        val serverConfig = config ?: return
        if (!serverConfig.proxyOnly) {
            val vpn = Builder()
                .setSession(name)
                .setMtu(1500)
                .addAddress(InetAddress.getByName("26.26.26.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName(serverConfig.remoteDNS))
            if (serverConfig.forwardIpv6) {
                vpn.addAddress(InetAddress.getByName("da26:2626::1"), 126)
                    .addRoute(InetAddress.getByName("::"), 0)
            }
            // With per-app mode, byPassApp turns the set into an exclusion list; otherwise only
            // the listed apps use the tunnel. An empty set adds no rule.
            if (serverConfig.enableAppProxy) {
                serverConfig.appProxySet.forEach {
                    if (serverConfig.byPassApp) vpn.addDisallowedApplication(it) else vpn.addAllowedApplication(it)
                }
            }
            // establish returns null when VPN consent has not been granted, which leaves
            // vpnInterface null.
            vpnInterface = vpn.establish()
        }
        // A refused config tears everything down, including a tunnel just built, and the client
        // gets message 4.
        if (!core.start(parameters)) {
            logError("the core refused its config")
            stopService()
            return
        }
        state.runState = 1
        speedUpdates = true
        // Removing the ticker first keeps a second start from running two tickers at once.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000L)
    }

    override fun vpnProtect(socket: Int): Boolean = protect(socket)

    override fun stopService() {
        logDebug("stopService()")
        handler.removeCallbacks(ticker)
        core.stop()
        vpnInterface?.close()
        vpnInterface = null
        state.runState = -1
        state.upSpeed = 0.0
        state.downSpeed = 0.0
        notificationUtils.cancelNotifications(this)
        stopForeground(true)
        stopSelf()
        send(Message.obtain(null, 4))
    }

    private fun tick() {
        // Each result is added to the running totals, so every call is treated as the bytes since
        // the previous tick; the same numbers serve as per-second speeds.
        val up = core.queryStats("uplink")
        val down = core.queryStats("downlink")
        // time advances by a fixed 1000 ms per tick, not by the clock.
        state.time += 1000L
        state.upSpeed = up.toDouble()
        state.downSpeed = down.toDouble()
        state.upTotal += up
        state.downTotal += down
        state.traffic += up + down
        sendState()
        val notification = builder
        // The speed notification needs a builder from onStartCommand, showSpeed turned on, and
        // updates not paused by message 43.
        if (notification != null && config?.showSpeed == true && speedUpdates) {
            val speed = getString(R.string.notification_speed,
                Formatter.formatFileSize(this, up), Formatter.formatFileSize(this, down))
            notificationUtils.sendSpeedNotification(this, notification, name, speed)
        }
    }

    private fun sendState() {
        // A copy is sent so that later ticks do not change a state the client already holds.
        send(Message.obtain(null, 11).apply { data = bundleOf("state" to state.copy()) })
    }

    private fun send(msg: Message) {
        try {
            // With no client registered the message is simply dropped.
            client?.send(msg)
        } catch (e: Exception) {
            logError("client gone: $e")
            // A failing client is dropped, so later sends do nothing until message 1 registers one
            // again.
            client = null
        }
    }

    /** arg1 0: 5 minutes left, 1: 2 minutes left. A tap opens MainActivity with popup=true. */
    private fun showTimeLeft(left: Int) {
        val intent = Intent(this, MainActivity::class.java).putExtra("popup", true)
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code.
        val pendingIntent = PendingIntent.getActivity(this, NotificationUtils.NOTIFICATION_PENDING_INTENT_ADS,
            intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Any left other than 0 shows the two-minute text.
        val notification = NotificationCompat.Builder(this, notificationUtils.createChannel(this))
            .setSmallIcon(R.drawable.ic_baseline_vpn)
            .setContentTitle(getString(if (left == 0) R.string.notification_time_left_5 else R.string.notification_time_left_2))
            .setContentText(getString(R.string.notification_time_left_tip))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Both warnings use the same id, so the two-minute warning replaces the five-minute one.
        NotificationManagerCompat.from(this).notify(NotificationUtils.NOTIFICATION_DEFAULT_ID, notification)
    }

    private inner class IncomingHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // Registering gets an answer at once: a running service sends its state, and
                    // in any other state it sends message 4, so the client shows stopped.
                    client = msg.replyTo
                    if (state.runState == 1) sendState() else send(Message.obtain(null, 4))
                }
                4 -> stopService()
                33 -> speedUpdates = true
                43 -> speedUpdates = false
                6 -> showTimeLeft(msg.arg1)
            }
        }
    }
}
