/*
 * Builds Android views in code, using a light or night palette that is chosen once from the night
 * flag. Every size helper converts dp to pixels through the Context's display density. The layout
 * helpers (col, row, card, space, lp) return LinearLayouts and their params. The text, button and
 * chip helpers return styled TextViews whose backgrounds come from round. Button clicks run the
 * caller's lambda inside a catch that logs to CrashLog and shows a toast. The companion holds the
 * size constants and an inset handler that needs no instance.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class Ui(private val ctx: Context, val night: Boolean) {
    /**
     * All colors are resolved once in the constructor, so switching theme means creating a new Ui.
     */
    val bg = Color.parseColor(if (night) "#0A101B" else "#E8EDF4")
    val surface = Color.parseColor(if (night) "#141D2C" else "#FFFFFF")
    val surface2 = Color.parseColor(if (night) "#1C2739" else "#EEF2F8")
    val line = Color.parseColor(if (night) "#283550" else "#D3DCE8")
    // الثيم الرايق: خلفية سماوى باهت والنصوص كحلى، وفى الليلى فاتحة عالى التباين
    val ink = Color.parseColor(if (night) "#EEF3FA" else "#0E1726")
    val muted = Color.parseColor(if (night) "#8C9AB0" else "#55657C")
    val accent = Color.parseColor(if (night) "#4EA3F0" else "#1668C2")
    val good = Color.parseColor(if (night) "#34D399" else "#0B8F5F")
    val warn = Color.parseColor(if (night) "#FFB020" else "#B86E00")
    val bad = Color.parseColor(if (night) "#FF5A4E" else "#D2342A")

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 18 dp at density 2.625 gives 47.25
     * + 0.5 = 47.75, which becomes 47.
     */
    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    // مربع مدوّر، وبإطار اختيارى
    fun round(color: Int, radiusDp: Int = 18, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
        // The border is always 2 dp wide and is drawn only when a stroke color is passed.
        stroke?.let { setStroke(dp(2), it) }
    }

    fun text(s: CharSequence, sizeSp: Float = 16f, color: Int = ink, bold: Boolean = false, gravity: Int = Gravity.START) =
        TextView(ctx).apply {
            // The textSize setter treats the value as sp, so sizeSp scales with the user's font
            // setting.
            text = s; textSize = sizeSp; setTextColor(color); this.gravity = gravity
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun col(padDp: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
    }

    fun row(padDp: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
    }

    // كارت مدوّر بسيط
    fun card(padDp: Int = 14) = col(padDp).apply { background = round(surface) }

    // زر بأنواع: neutral / primary / good / danger، وأى خطأ فى الضغطة بيتسجّل بدل ما يقفل التطبيق
    fun button(label: CharSequence, kind: String = "neutral", sizeSp: Float = 17f, onClick: () -> Unit) =
        TextView(ctx).apply {
            text = label; textSize = sizeSp; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            minHeight = dp(56); setPadding(dp(12), dp(8), dp(12), dp(8))
            // Any kind string not listed here, including typos, falls through to the neutral
            // surface2/ink pair.
            val (bgColor, fgColor) = when (kind) {
                "primary" -> accent to Color.WHITE
                "good" -> good to (if (night) Color.parseColor("#062016") else Color.WHITE)
                "danger" -> bad to Color.WHITE
                else -> surface2 to ink
            }
            background = round(bgColor, 16)
            setTextColor(fgColor)
            isClickable = true; isFocusable = true
            setOnClickListener {
                // The catch covers only what onClick throws synchronously, so failures in work it
                // starts later are not caught here.
                try { onClick() } catch (e: Throwable) {
                    CrashLog.nonFatal(ctx, "button: $label", e)
                    Toast.makeText(ctx, "حصلت مشكلة — اتسجّلت فى «🧾 سجل أعطال التطبيق» فى الإعدادات", Toast.LENGTH_LONG).show()
                }
            }
        }

    // شارة/حبة
    fun chip(label: CharSequence, color: Int) = TextView(ctx).apply {
        text = label; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(color)
        setPadding(dp(12), dp(5), dp(12), dp(5))
        // The fill reuses the label's RGB at alpha 40 of 255, about 16% opacity, so the tint
        // always matches the text color.
        background = GradientDrawable().apply { setColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color))); cornerRadius = dp(20).toFloat() }
    }

    /**
     * It uses LinearLayout params, so the spacer only sizes correctly inside a LinearLayout
     * parent.
     */
    fun space(wDp: Int, hDp: Int) = View(ctx).apply { layoutParams = LinearLayout.LayoutParams(dp(wDp), dp(hDp)) }
    /**
     * w and h are passed through unconverted, as pixels or MATCH/WRAP; only the margin is
     * converted from dp.
     */
    fun lp(w: Int, h: Int, weight: Float = 0f, marginDp: Int = 0) = LinearLayout.LayoutParams(w, h, weight).apply {
        setMargins(dp(marginDp), dp(marginDp), dp(marginDp), dp(marginDp))
    }

    // على إندرويد ١٥+ الـ view بياخد حشو بمقاس شرائط النظام والنوتش؛ على الأقدم مفيش حاجة بتتعمل
    companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

        fun fitSystemBars(v: View) {
            // API level 35 is Android 15, and older versions get no listener at all.
            if (Build.VERSION.SDK_INT < 35) return
            v.setOnApplyWindowInsetsListener { view, insets ->
                val sb = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.displayCutout(),
                )
                // This overwrites any padding v already had with the bar and cutout sizes.
                view.setPadding(sb.left, sb.top, sb.right, sb.bottom)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }
}
