/*
 * The device's camera for the run and the tests: Robolectric opens a camera but sends no frames, has no
 * plane buffers for an ImageReader image and no JPEG encoder. These shadows play those parts: a repeating
 * request sends plain grey frames to its targets, an image's planes hold that frame, and YuvImage encodes
 * JPEG with the JDK. The app's own capture (CamRecorder.snap), repacking (YuvJpeg) and upload run on them.
 */
package device

import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.view.Surface
import java.awt.image.BufferedImage
import java.io.OutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader

/** A repeating request sends FRAMES grey frames, one after another, to each of its target surfaces. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RoadCamera : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        @Suppress("UNCHECKED_CAST")
        val targets = CaptureRequest::class.java.getMethod("getTargets").invoke(request) as Collection<Surface>
        var sent = 0
        fun frame() {
            for (s in targets) try {
                s.unlockCanvasAndPost(s.lockCanvas(null).apply { drawColor(Color.GRAY) })
            } catch (_: Exception) { return }
            if (++sent < FRAMES) handler?.post { frame() }
        }
        handler?.post { frame() }
        return 0
    }

    companion object {
        const val FRAMES = 10
    }
}

/** The planes of a YUV_420_888 image from an ImageReader: a mid-grey frame at the image's size. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FramePlanes : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: android.media.Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, dataSpace: Long): Any {
        val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val make = plane.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
        val w = width; val h = height
        val planes = java.lang.reflect.Array.newInstance(plane, 3)
        for (i in 0 until 3) {
            val (rw, rh) = if (i == 0) w to h else (w + 1) / 2 to (h + 1) / 2
            val buf = ByteBuffer.wrap(ByteArray(rw * rh) { 128.toByte() })
            java.lang.reflect.Array.set(planes, i, make.newInstance(image, rw, 1, buf))
        }
        return planes
    }
}

/** YuvImage's JPEG encoder: NV21 to RGB, written by ImageIO. */
@Implements(className = "android.graphics.YuvImage", isInAndroidSdk = false)
class JpegEncoder {
    companion object {
        @JvmStatic @Implementation
        fun nativeCompressToJpeg(yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray,
                                 strides: IntArray, quality: Int, stream: OutputStream, temp: ByteArray): Boolean {
            val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val vu = offsets[0] + strides[0] * height
            for (y in 0 until height) for (x in 0 until width) {
                val l = (yuv[offsets[0] + y * strides[0] + x].toInt() and 0xFF)
                val i = vu + (y / 2) * strides[1] + (x / 2) * 2
                val v = (yuv[i].toInt() and 0xFF) - 128; val u = (yuv[i + 1].toInt() and 0xFF) - 128
                fun c(f: Double) = f.toInt().coerceIn(0, 255)
                img.setRGB(x, y, (c(l + 1.402 * v) shl 16) or (c(l - 0.344 * u - 0.714 * v) shl 8) or c(l + 1.772 * u))
            }
            return ImageIO.write(img, "jpg", stream)
        }
    }
}

/** The video encoder: a recording that stops writes as many bytes as its bit rate gives for the time it ran. */
@Implements(android.media.MediaRecorder::class)
class ClipRecorder : org.robolectric.shadows.ShadowMediaRecorder() {
    private var startedMs = 0L

    @Implementation
    override fun start() { super.start(); startedMs = android.os.SystemClock.uptimeMillis() }

    @Implementation
    override fun stop() {
        super.stop()
        val bytes = (android.os.SystemClock.uptimeMillis() - startedMs) * videoEncodingBitRate / 8000
        java.io.File(outputPath).writeBytes(ByteArray(bytes.toInt()))
    }
}
