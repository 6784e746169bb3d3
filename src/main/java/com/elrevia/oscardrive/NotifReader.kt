/*
 * The notification listener the manifest declares for voice notif.read: while the driver has message
 * reading on (Prefs.readNotifs), what other apps post is kept as "app: title — text" until Oscar reads it.
 */
package com.elrevia.oscardrive

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class NotifReader : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName || !Prefs(this).readNotifs) return
        val x = sbn.notification.extras
        val title = x.getCharSequence(Notification.EXTRA_TITLE) ?: return
        arrived += "$title: ${x.getCharSequence(Notification.EXTRA_TEXT) ?: ""}".trim()
        while (arrived.size > 20) arrived.removeAt(0)
    }

    companion object {
        /** What arrived and is not read yet, oldest first. */
        val arrived: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
