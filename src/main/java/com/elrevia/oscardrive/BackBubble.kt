/*
 * A small "back to Oscar" bubble over other apps, shown after the map is handed to an outside app.
 * It needs Prefs.backBubble and the overlay permission; at most one is shown. Tapping it brings
 * MainActivity back and removes it.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager

object BackBubble {
    private var bubble: View? = null

    fun show(ctx: Context) {
        val app = ctx.applicationContext
        if (bubble != null || !Prefs(app).backBubble) return
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(app)) return
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val v = Ui(app, DriveService.State.night).button("أوسكار", "primary", 15f) {
            bubble?.let { wm.removeView(it) }
            bubble = null
            app.startActivity(Intent(app, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }.apply { setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_drive, 0, 0, 0) }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        wm.addView(v, WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START; y = 200 })
        bubble = v
    }
}
