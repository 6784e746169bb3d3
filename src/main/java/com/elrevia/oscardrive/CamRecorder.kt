/*
 * Captures short MP4 clips and single JPEG frames from a Camera2 device, one job at a time. Both
 * record and snap check the busy flag and the permission, choose a camera through pickCamera, then
 * open it on a private HandlerThread and drive everything from the open, configure and frame
 * callbacks on that thread. Each job has a local finish that runs once, closes session, device and
 * output objects, quits the thread, clears busy and then reports through the caller's callback.
 * Finished clips land in dir(), and trim keeps that folder under a byte cap.
 */
package com.elrevia.oscardrive

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import java.io.File

/**
 * تسجيل فيديو ولقطات من كاميرا أندرويد (Camera2).
 */
class CamRecorder(private val ctx: Context) {

    /**
     * Set on the caller's thread and cleared inside finish on the camera HandlerThread, hence
     * volatile; record and snap share it, so a snapshot is refused while a clip is running and the
     * other way round.
     */
    @Volatile
    var busy = false
        private set

    /**
     * Only reads the runtime CAMERA grant; record and snap refuse to start without it.
     */
    fun permitted(): Boolean = ctx.checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Any failure from the camera service yields an empty list instead of an exception.
     */
    fun cameraIds(): List<String> = try {
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        mgr.cameraIdList.toList()
    } catch (_: Throwable) { emptyList() }

    /** الكاميرا اللي نسجّل بيها — المختار في الإعدادات لو متاح، يفضّل الظاهرية. */
    fun pickCamera(): String? = try {
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val ids = mgr.cameraIdList.toList()
        // A stored id is used only when it is non-empty and still in the current id list;
        // otherwise the search falls to an external lens, then a back lens, then the first id. The
        // result is null when there are no cameras or anything throws.
        val pref = Prefs(ctx).roadCam
        when {
            !pref.isNullOrEmpty() && ids.contains(pref) -> pref
            else -> ids.firstOrNull {
                mgr.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL
            } ?: ids.firstOrNull {
                mgr.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids.firstOrNull()
        }
    } catch (_: Throwable) { null }

    fun dir(): File {
        // getExternalFilesDir can return null when external storage is unavailable, so the clips
        // folder falls back to internal app storage; mkdirs does nothing when the folder already
        // exists.
        val d = ctx.getExternalFilesDir("clips") ?: File(ctx.filesDir, "clips")
        d.mkdirs()
        return d
    }

    /** يسجّل mp4 بسرعة إطار صغيرة لمدة ثواني. onDone(file, error). */
    fun record(seconds: Int, onDone: (File?, String?) -> Unit) {
        // Each early return hands the reason to onDone without touching busy, so a refused call
        // leaves any running job alone.
        if (busy) return onDone(null, "بيسجّل فعلاً")
        if (!permitted()) return onDone(null, "إذن الكاميرا مش متاح")
        val camId = pickCamera() ?: return onDone(null, "مفيش كاميرا ظاهرة لأندرويد")
        busy = true

        val thread = HandlerThread("od-cam").apply { start() }
        val handler = Handler(thread.looper)
        val out = File(dir(), "clip-${System.currentTimeMillis()}.mp4")
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
        var recorder: MediaRecorder? = null
        // The callbacks capture these locals. done makes finish run only once, since the timer, a
        // configure failure and device errors can each call it.
        var done = false

        fun finish(err: String?) {
            if (done) return
            done = true
            val ok = err == null
            // Repeating capture stops before the recorder so no more frames reach its surface.
            // stop is only tried on a clean run, and if it throws the clip counts as failed.
            try { session?.stopRepeating() } catch (_: Exception) {}
            var recOk = ok
            try { if (ok) recorder?.stop() } catch (_: Exception) { recOk = false }
            try { recorder?.release() } catch (_: Exception) {}
            try { session?.close() } catch (_: Exception) {}
            try { device?.close() } catch (_: Exception) {}
            thread.quitSafely()
            busy = false
            // An empty file, or one whose stop failed, is deleted and reported as an error. A good
            // one triggers trim before the caller gets it; being newest, the new clip is counted
            // first and kept.
            if (recOk && out.length() > 0) {
                trim()
                onDone(out, null)
            } else {
                out.delete()
                onDone(null, err ?: "التسجيل ماكملش")
            }
        }

        try {
            val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val map = mgr.getCameraCharacteristics(camId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // Example: with 1920×1080, 1280×720 and 640×480 offered, the filter keeps the last two
            // and picks 1280×720. If every size exceeds 1280×720 the smallest is used, and with no
            // list at all it is 640×480.
            val sizes = map?.getOutputSizes(MediaRecorder::class.java)?.toList() ?: emptyList()
            // أكبر مقاس لحد 1280×720، ولو مفيش ناخد الأصغر
            val target = sizes.filter { it.width <= 1280 && it.height <= 720 }
                .maxByOrNull { it.width * it.height }
                ?: sizes.minByOrNull { it.width * it.height }
                ?: Size(640, 480)

            // The recorder is fully prepared before the camera opens, because its surface must
            // exist to build the capture session.
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx)
            else @Suppress("DEPRECATION") MediaRecorder()
            // Held at once, so finish releases it even when its setup or prepare throws.
            recorder = rec
            rec.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            rec.setVideoSize(target.width, target.height)
            rec.setVideoFrameRate(15)
            rec.setVideoEncodingBitRate(1_200_000) // ستريم خفيف
            rec.setOutputFile(out.absolutePath)
            rec.prepare()

            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(cd: CameraDevice) {
                    device = cd
                    try {
                        cd.createCaptureSession(
                            listOf(rec.surface),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(s: CameraCaptureSession) {
                                    session = s
                                    try {
                                        val req = cd.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                                            addTarget(rec.surface)
                                        }
                                        s.setRepeatingRequest(req.build(), null, handler)
                                        // The recorder starts only after frames are requested. The
                                        // stop timer multiplies by a Long so large second counts
                                        // don't overflow Int milliseconds. When it fires,
                                        // finish(null) marks the run as a success.
                                        rec.start()
                                        handler.postDelayed({ finish(null) }, seconds * 1000L)
                                    } catch (e: Exception) {
                                        finish("الكاميرا ماشتغلتش: ${e.message}")
                                    }
                                }
                                override fun onConfigureFailed(s: CameraCaptureSession) {
                                    finish("الكاميرا رفضت الإعداد")
                                }
                            }, handler
                        )
                    } catch (e: Exception) { finish("الكاميرا ماشتغلتش: ${e.message}") }
                }
                override fun onDisconnected(cd: CameraDevice) {
                    // Storing the device here lets finish close it on disconnect or error, even
                    // when onOpened never ran.
                    device = cd
                    finish("الكاميرا اتفصلت (ممكن الشاشة فاتحاها مع المارشدير)")
                }
                override fun onError(cd: CameraDevice, error: Int) {
                    device = cd
                    finish("الكاميرا مشغولة أو مش متاحة ($error)")
                }
            }, handler)
        } catch (e: Exception) {
            finish("الكاميرا مش متاحة: ${e.message}")
        }
    }

    /** شريحة (لقطة صامتة). سوداء بتتجاهل؛ تعدّي AE/AWB الأول قبل ما نقبل. */
    fun snap(cameraId: String? = null, onDone: (ByteArray?, Int, String?) -> Unit) {
        if (busy) return onDone(null, 0, "الكاميرا بتسجّل فيديو دلوقتى")
        if (!permitted()) return onDone(null, 0, "إذن الكاميرا مش متاح")
        val camId = cameraId ?: pickCamera()
            ?: return onDone(null, 0, "مفيش كاميرا ظاهرة لأندرويد")
        busy = true

        val thread = HandlerThread("od-snap").apply { start() }
        val handler = Handler(thread.looper)
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
        var reader: ImageReader? = null
        var done = false
        // jpegRot is the sensor orientation, passed back with the bytes so the caller can rotate
        // the image. seen counts every frame, and dark counts frames that YuvJpeg.isDark flags.
        var jpegRot = 0
        var seen = 0
        var dark = 0

        fun finish(jpeg: ByteArray?, err: String?) {
            if (done) return
            done = true
            try { session?.stopRepeating() } catch (_: Exception) {}
            try { session?.close() } catch (_: Exception) {}
            try { device?.close() } catch (_: Exception) {}
            try { reader?.close() } catch (_: Exception) {}
            thread.quitSafely()
            busy = false
            onDone(jpeg, jpegRot, if (jpeg != null) null else (err ?: "الصورة ماطلعتش"))
        }

        try {
            val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val chars = mgr.getCameraCharacteristics(camId)
            jpegRot = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val sizes = map?.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: emptyList()
            val target = sizes.filter { it.width <= 1280 && it.height <= 720 }
                .maxByOrNull { it.width * it.height }
                ?: sizes.minByOrNull { it.width * it.height }
                ?: Size(640, 480)

            // Frames arrive as YUV and are encoded to JPEG by YuvJpeg. With at most two buffers
            // and acquireLatestImage, older pending frames are dropped and only the newest is
            // read.
            val imgReader = ImageReader.newInstance(target.width, target.height, ImageFormat.YUV_420_888, 2)
            reader = imgReader
            imgReader.setOnImageAvailableListener({ r ->
                val image = try { r.acquireLatestImage() } catch (_: Exception) { null }
                if (image != null) {
                    // seen rises before the checks, so with WARMUP_FRAMES at 6, frames 1 to 5 are
                    // closed unread and the sixth is the first examined. Every image is closed on
                    // every path so the two-buffer reader keeps delivering.
                    seen++
                    if (done) { image.close(); return@setOnImageAvailableListener }
                    if (seen < WARMUP_FRAMES) { image.close(); return@setOnImageAvailableListener }
                    val jpeg = try {
                        if (YuvJpeg.isDark(image)) { dark++; null } else YuvJpeg.encode(image, 80)
                    } catch (_: Exception) { null }
                    image.close()
                    // The first frame that is not dark ends the job with a quality-80 JPEG. After
                    // 40 dark frames the job gives up early with the black-image message.
                    if (jpeg != null) finish(jpeg, null)
                    else if (dark >= 40) finish(null,
                        "الكاميرا دى مفيهاش صورة (سودا) — اختار كاميرا الطريق من الإعدادات")
                }
            }, handler)

            // An 8-second deadline catches a camera that never delivers a usable frame, and the
            // message depends on whether any dark frames were seen. If finish already ran, done
            // turns this call into a no-op.
            handler.postDelayed({
                finish(null, if (dark > 0)
                    "الكاميرا دى مفيهاش صورة (سودا) — اختار كاميرا الطريق من الإعدادات"
                else "الكاميرا ماردّتش")
            }, 8000)

            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(cd: CameraDevice) {
                    device = cd
                    try {
                        cd.createCaptureSession(
                            listOf(imgReader.surface),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(s: CameraCaptureSession) {
                                    session = s
                                    try {
                                        // Frames keep repeating so exposure and white balance can
                                        // settle during the warm-up frames.
                                        val req = cd.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                            addTarget(imgReader.surface)
                                        }
                                        s.setRepeatingRequest(req.build(), null, handler)
                                    } catch (e: Exception) { finish(null, "الكاميرا ماشتغلتش: ${e.message}") }
                                }
                                override fun onConfigureFailed(s: CameraCaptureSession) {
                                    finish(null, "الكاميرا رفضت الإعداد")
                                }
                            }, handler
                        )
                    } catch (e: Exception) { finish(null, "الكاميرا ماشتغلتش: ${e.message}") }
                }
                override fun onDisconnected(cd: CameraDevice) {
                    device = cd
                    finish(null, "الكاميرا اتفصلت (ممكن الشاشة فاتحاها مع المارشدير)")
                }
                override fun onError(cd: CameraDevice, error: Int) {
                    device = cd
                    finish(null, "الكاميرا مشغولة أو مش متاحة ($error)")
                }
            }, handler)
        } catch (e: Exception) {
            finish(null, "الكاميرا مش متاحة: ${e.message}")
        }
    }

    /**
     * Read by snap's frame listener as the warm-up threshold for seen.
     */
    companion object {
        // إطارات بتتجاهل الأول (تسخين AE/AWB)
        const val WARMUP_FRAMES = 6
    }

    /**
     * Walks the folder newest first and adds up file sizes. Once the running total passes 600 MB,
     * every further, older file is deleted. Example: three 250 MB clips give totals of 250, 500,
     * then 750, so only the oldest is removed. Any file in the folder counts, not only mp4s, and a
     * null listing leaves everything in place.
     */
    private fun trim() {
        val clips = dir().listFiles()?.sortedByDescending { it.lastModified() } ?: return
        var total = 0L
        val maxBytes = 600L * 1024 * 1024 // 600 MB
        for (f in clips) {
            total += f.length()
            if (total > maxBytes) f.delete()
        }
    }
}
