/*
 * Builds and posts the app's status notification. createBuilder makes a builder on the "default"
 * channel that cannot be swiped away, whose tap target and single action both open MainActivity.
 * Callers keep that builder and pass it to sendNotification or sendSpeedNotification. Those
 * methods set the title and text and then post it. Every post uses NOTIFICATION_ID, so each update
 * replaces the previous one.
 */
package com.rallevik.vpn.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.rallevik.vpn.MainActivity
import com.rallevik.vpn.R

class NotificationUtils {

    companion object {
        /**
         * Both send methods post under this id, so status and speed updates overwrite each other
         * instead of stacking.
         */
        const val NOTIFICATION_ID: Int = 34
        /**
         * Request code passed to PendingIntent.getActivity in createBuilder.
         */
        const val NOTIFICATION_PENDING_INTENT_CONTENT: Int = 0
        const val NOTIFICATION_PENDING_INTENT_ADS: Int = 1
        const val NOTIFICATION_DEFAULT_ID: Int = 17
    }

    fun createBuilder(service: Service): NotificationCompat.Builder {
        val intent = Intent(service, MainActivity::class.java)

        // One request code with FLAG_UPDATE_CURRENT reuses a single PendingIntent; both the content
        // tap and the action open MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            service, NOTIFICATION_PENDING_INTENT_CONTENT, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val notificationChannelId = createDefaultChannel(service)

        // setOnlyAlertOnce makes later notify calls on the same id update silently, which suits
        // frequent speed refreshes.
        val builder = NotificationCompat.Builder(service, notificationChannelId)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_baseline_vpn)
            .setContentIntent(pendingIntent)
            .addAction(
                R.drawable.ic_expand_more,
                service.getString(R.string.main_more_servers),
                pendingIntent
            )

        return builder
    }

    fun createDefaultChannel(applicationContext: Context): String {
        val id = "default"
        val notificationName = id
        val notificationDescription = "default notification"

        // Channels exist only from API 26. On older versions nothing is registered, the builder
        // ignores the channel id, and the id is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(id, notificationName, importance)
            mChannel.setShowBadge(false)
            mChannel.lightColor = Color.DKGRAY
            mChannel.description = notificationDescription
            mChannel.group = "group"
            // Registering an existing channel id again is accepted by the platform and does not
            // change its importance, so calling createBuilder repeatedly re-registers it without
            // error.
            applicationContext.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(mChannel)
        }

        return id
    }

    /**
     * Registers a louder channel than createDefaultChannel, with high importance, lights,
     * vibration, full content on the lock screen and a Do Not Disturb bypass request, and returns
     * its id for building notifications.
     */
    fun createChannel(applicationContext: Context): String {
        val id = "vpn_app_channel"
        val notificationName = "vpn_app_service"
        val notificationDescription = "notification for service"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, notificationName, importance)
            mChannel.setShowBadge(true)

            mChannel.enableLights(true)
            mChannel.lightColor = Color.DKGRAY
            mChannel.enableVibration(true)
            mChannel.description = notificationDescription
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mChannel.group = "group"
            mChannel.setBypassDnd(true)
            // Register the channel with the system.
            applicationContext.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(mChannel)
        }

        return id
    }

    fun sendNotification(service: Service, builder: NotificationCompat.Builder, messageBody: String) {
        val serviceName = service.getString(R.string.main_btn_connect)
        val notificationManager =
            service.getSystemService(NotificationManager::class.java)

        // The builder is changed in place, so settings from createBuilder and from earlier calls
        // carry over to this post. The message becomes the title and the fixed connect string
        // becomes the text.
        builder.setContentTitle(messageBody).setContentText(serviceName)

        notificationManager.notify(
            NOTIFICATION_ID,
            builder.build()
        )
    }

    fun sendSpeedNotification(service: Service, builder: NotificationCompat.Builder, title:String, messageBody: String) {
        val notificationManager =
            service.getSystemService(NotificationManager::class.java)

        // Unlike sendNotification, the caller supplies both lines.
        builder.setContentTitle(title).setContentText(messageBody)

        notificationManager.notify(
            NOTIFICATION_ID,
            builder.build()
        )
    }

    fun cancelNotifications(service: Service) {
        // cancelAll removes every notification this app has posted, not only NOTIFICATION_ID.
        service.getSystemService(NotificationManager::class.java).cancelAll()
    }
}
