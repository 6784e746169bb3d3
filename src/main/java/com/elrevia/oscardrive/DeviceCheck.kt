/*
 * Collects a device capability report as an ordered list of label/value rows, ending with two
 * verdict rows that reuse the SIM and camera findings gathered earlier in the same pass. Each
 * probe (memory, cameras, USB, SIM, network, package and intent queries) is wrapped so that a
 * failing system service either drops its row or falls back to a default text instead of aborting
 * the report. The GPS, offline-listening and voice rows read live state from DriveService.State,
 * OfflineEars and Speaker. asText flattens the finished rows into a plain-text block for sharing.
 */
package com.elrevia.oscardrive

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * بيفحص اللي الشاشة فيه ويرجّع تقرير بإمكانياتها للمستخدم.
 *
 * الأسماء اللي بتتقال للمستخدم عربي مبسّط.
 */
object DeviceCheck {

    /**
     * verdict marks the two closing conclusion rows that are derived from other probes; every
     * plain probe row keeps the false default.
     */
    data class Row(val label: String, val value: String, val verdict: Boolean = false)

    /**
     * Rows are appended in display order, and the local row helper always adds non-verdict rows.
     * anyCam, anyVideoUsb, simUsable and hasSimHardware are filled while probing and read only at
     * the end, so the verdict rows must stay after those probes.
     */
    fun report(ctx: Context): List<Row> {
        val rows = mutableListOf<Row>()

        // ---- الجهاز ----
        fun row(label: String, value: String) = rows.add(Row(label, value))

        row("الجهاز", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE} · ${Build.BOARD})")
        row("أندرويد", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        row("المعالج", "${Build.HARDWARE} · ${Build.SUPPORTED_ABIS.joinToString()}")

        // ---- الذاكرة ----
        try {
            val mi = ActivityManager.MemoryInfo()
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(mi)
            // Byte counts are divided by 1e9, so these are decimal gigabytes: 3_900_000_000 bytes
            // becomes "3.9". Locale.US keeps a dot as the decimal separator. If the memory service
            // fails, the row is simply missing.
            row("الذاكرة", "%.1f جيجا (فاضى %.1f)".format(Locale.US, mi.totalMem / 1e9, mi.availMem / 1e9))
        } catch (_: Exception) {}

        // ---- الشاشة ----
        val dm = ctx.resources.displayMetrics
        row("الشاشة", "${dm.widthPixels}×${dm.heightPixels} · ${dm.densityDpi}dpi")

        // ---- الـ GPS ----
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        /**
         * When no "gps" provider exists, the enabled state and DriveService.State are never read.
         */
        val gpsChip = if ("gps" !in lm.allProviders) "مش موجود"
        else {
            val on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            buildString {
                append(if (on) "شغّال" else "مقفول من الإعدادات")
                // Satellite and accuracy figures exist only while the drive service runs;
                // otherwise the row tells the user to press start.
                val s = DriveService.State
                if (s.running) {
                    append(" · ${s.satsUsed} أقمار")
                    // A null accuracy means no fix yet. toInt truncates, so 7.8 m shows as 7.
                    append(s.accuracyM?.let { " · دقة ${it.toInt()} م" } ?: " · لسه مالقطش")
                } else {
                    append(" · اضغط «ابدأ» عشان نشوف الأقمار")
                }
            }
        }
        row("GPS", gpsChip)

        // ---- الكاميرات ----
        val camOut = mutableListOf<String>()
        /**
         * Set when at least one camera id is listed, whatever its facing. It later feeds the
         * rear-camera verdict.
         */
        var anyCam = false
        /**
         * One try covers the whole loop. If a lookup throws partway through, cameras already added
         * stay listed and the rest are skipped.
         */
        try {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in cm.cameraIdList) {
                val ch = cm.getCameraCharacteristics(id)
                val lens = ch.get(CameraCharacteristics.LENS_FACING)
                val facing = when (lens) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "أمامية"
                    CameraCharacteristics.LENS_FACING_BACK -> "خلفية"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "خارجية (USB)"
                    else -> "؟"
                }
                camOut.add("#$id $facing")
                anyCam = true
            }
        } catch (_: Exception) {}
        row("كاميرات أندرويد", if (camOut.isEmpty()) "مفيش" else camOut.joinToString(" · "))

        // ---- أجهزة USB ----
        val usbOut = mutableListOf<String>()
        var anyVideoUsb = false
        try {
            val um = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
            for (dev in um.deviceList.values) {
                // A device counts as video if either the device-level class or any single
                // interface declares the video class. Composite devices often leave the device
                // class generic and declare video only on an interface.
                var videoClass = dev.deviceClass == UsbConstants.USB_CLASS_VIDEO
                for (i in 0 until dev.interfaceCount) {
                    if (dev.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO)
                        videoClass = true
                }
                if (videoClass) anyVideoUsb = true
                // Zero-padded four-digit hex ids, e.g. vendor 0x1234 and product 0xab give
                // "1234:00ab".
                val tag = String.format("%04x:%04x", dev.vendorId, dev.productId)
                val name = dev.productName?.let { " $it" } ?: ""
                usbOut.add("$tag${name}${if (videoClass) " (فيديو)" else ""}")
            }
        } catch (_: Exception) {}
        row("أجهزة USB", if (usbOut.isEmpty()) "مفيش" else usbOut.joinToString(" · "))

        // ---- الشريحة والنت ----
        val pm = ctx.packageManager
        /**
         * Only the telephony feature flag is checked here, so true means the device supports
         * telephony, not that a SIM is inserted.
         */
        var hasSimHardware = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        var simState = "مفيش مكان شريحة"
        var simUsable = false
        if (hasSimHardware) {
            simState = "فيه مكان شريحة (مش واضح)"
            try {
                val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // simUsable becomes true only in the READY state. Any other state shows its raw
                // numeric value, and if TelephonyManager throws, the generic slot text set above
                // remains.
                simState = when (tm.simState) {
                    TelephonyManager.SIM_STATE_READY -> { simUsable = true; "فيه شريحة شغّالة" }
                    TelephonyManager.SIM_STATE_ABSENT -> "فيه مكان شريحة — فاضى"
                    else -> "فيه مكان شريحة (الحالة ${tm.simState})"
                }
            } catch (_: Exception) {}
        }
        row("الشريحة", simState)
        /**
         * Only the active network is inspected. Cellular is tested before Wi-Fi, so a network
         * reporting both transports is labelled cellular.
         */
        val net = try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cap = cm.getNetworkCapabilities(cm.activeNetwork)
            when {
                cap == null -> "مفيش نت دلوقتى"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "نت من الشريحة"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "واى فاى (هوت سبوت؟)"
                else -> "متصل"
            }
        } catch (_: Exception) { "مفيش نت دلوقتى" }
        row("الإنترنت", net)

        // ---- الخدمات والنطق ----
        val gms = versionOf(pm, "com.google.android.gms")
        row("خدمات جوجل", if (gms == null) "مش موجودة" else "موجودة ($gms)")
        val maps = versionOf(pm, "com.google.android.apps.maps")
        row("تطبيق خرايط جوجل", if (maps == null) "مش موجود" else "موجود")
        val stt = if (SpeechRecognizer.isRecognitionAvailable(ctx)) "بيقول موجود" else "مش موجود"
        val recoServices = try {
            // Lists every package offering a service for the recognition-service action, shown
            // after the availability answer.
            pm.queryIntentServices(Intent("android.speech.RecognitionService"), 0)
                .map { it.serviceInfo.packageName }
        } catch (_: Exception) { emptyList() }
        val gtts = versionOf(pm, "com.google.android.tts")
        row("التعرّف على الكلام", stt +
            (if (recoServices.isNotEmpty()) " · " + recoServices.joinToString() else "") +
            (if (gtts != null) " · Speech Services موجودة" else " · Speech Services مش موجودة"))

        // ---- السمع من غير نت والصوت والاتصال ----
        val ock = listOf("ar" to "عربى", "en" to "English").joinToString(" · ") { (code, name) ->
            "$name ${if (OfflineEars.installed(ctx, code)) "متنزّل" else "مش متنزّل"}"
        }
        row(
            "أوسكار يسمع من غير نت",
            ock + " · رامات فاضية ${OfflineEars.freeRamMb(ctx)} ميجا"
        )
        row("الصوت العربى", if (Speaker.available) "شغّال" else "مش جاهز")
        val dialApps = try {
            // The number in the tel: URI only serves to build a dial intent for matching handlers.
            // distinct collapses several activities from the same package.
            pm.queryIntentActivities(Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")), 0)
                .map { it.activityInfo.packageName }.distinct()
        } catch (_: Exception) { emptyList() }
        row("تطبيق الاتصال",
            if (dialApps.isEmpty()) "مفيش (المكالمات من برنامج البلوتوث بتاع الشاشة)" else dialApps.joinToString())
        val contactsApps = try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI), 0
            ).map { it.activityInfo.packageName }.distinct()
        } catch (_: Exception) { emptyList() }
        row("جهات الاتصال",
            if (contactsApps.isEmpty()) "مفيش تطبيق جهات"
            else contactsApps.joinToString())
        /**
         * Branch order sets priority: a ready SIM wins, then telephony support without a ready
         * SIM, else no independent connectivity.
         */
        rows.add(
            Row(
                "🛡️ تتبّع العربية وانت مش فيها",
                when {
                    simUsable -> "ممكن — الشاشة ليها نت لوحدها"
                    hasSimHardware -> "ممكن لو حطّيت شريحة بيانات فى الشاشة"
                    else -> "مش ممكن من الشاشة دى لوحدها: النت جاى من الموبايل، " +
                        "فلو العربية اتسرقت وانت مش فيها الشاشة مالهاش نت"
                },
                verdict = true
            )
        )
        /**
         * A USB video device outranks an Android-visible camera. The fallback covers the case
         * where neither was found.
         */
        rows.add(
            Row(
                "📹 تسجيل كاميرا الرجوع",
                when {
                    anyVideoUsb -> "فيه جهاز فيديو USB — ممكن نجرّب التسجيل"
                    anyCam -> "أندرويد شايف كاميرا — ممكن نجرّب " +
                        "(لازم نتأكد إنها كاميرا الرجوع)"
                    else -> "الكاميرا مش ظاهرة لأندرويد (متوصلة بمدخل الشاشة) — " +
                        "التسجيل محتاج محوّل فيديو USB (UVC)"
                },
                verdict = true
            )
        )

        return rows
    }

    /**
     * Any exception, such as the package not being found, yields null. A present package with a
     * null versionName still returns a non-null placeholder, so non-null always means installed.
     */
    private fun versionOf(pm: PackageManager, pkg: String): String? = try {
        pm.getPackageInfo(pkg, 0).versionName ?: "موجود"
    } catch (_: Exception) { null }

    /**
     * A fixed title line followed by one "label: value" line per row, verdict rows included, in
     * report order.
     */
    fun asText(rows: List<Row>): String =
        "Oscar Drive — فحص الشاشة\n" +
            rows.joinToString("\n") { "${it.label}: ${it.value}" }
}
