/*
 * Converts a Camera2 YUV_420_888 Image to JPEG bytes by repacking its planes into an NV21 array
 * that YuvImage can compress. It also offers a cheap brightness check on the same luma plane. Both
 * read duplicated buffers, so the Image's own buffer positions are left unchanged.
 */
package com.elrevia.oscardrive

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream

// Converts a Camera2 YUV_420_888 frame to JPEG.
// NV21 layout: full W*H luma Plane then interleaved V,U at half res.
object YuvJpeg {

    // Sample the luma plane (every 16th px in each direction) to see
    // if the frame is basically black (mean luma below 10).
    fun isDark(img: Image): Boolean {
        val y = img.planes[0]
        val buf = y.buffer.duplicate()
        val w = img.width; val h = img.height
        val ps = y.pixelStride; val rs = y.rowStride
        var sum = 0L; var n = 0
        var row = 0
        while (row < h) {
            var col = 0
            while (col < w) {
                // The absolute index honours row and pixel stride; samples past the buffer limit
                // are skipped, and an image with no samples counts as not dark.
                val i = row * rs + col * ps
                if (i < buf.limit()) { sum += (buf.get(i).toInt() and 0xFF); n++ }
                col += 16
            }
            row += 16
        }
        // The mean uses integer division, so a sum of 900 over 100 samples gives 9 and counts as
        // dark.
        return n > 0 && (sum / n) < 10
    }

    fun encode(img: Image, quality: Int): ByteArray {
        require(img.format == ImageFormat.YUV_420_888)
        val w = img.width; val h = img.height
        // Chroma size rounds up for odd dimensions: a 641x481 frame gives 321x241 chroma samples.
        val cw = (w + 1) / 2; val ch = (h + 1) / 2
        val nv21 = ByteArray(w * h + cw * ch * 2)

        // Y plane (respect rowStride/pixelStride)
        var pos = 0
        val yp = img.planes[0]
        val yb = yp.buffer.duplicate()
        for (row in 0 until h) {
            for (col in 0 until w) {
                nv21[pos++] = yb.get(row * yp.rowStride + col * yp.pixelStride)
            }
        }
        // VU interleave
        val up = img.planes[1]; val vp = img.planes[2]
        val ub = up.buffer.duplicate(); val vb = vp.buffer.duplicate()
        for (row in 0 until ch) {
            for (col in 0 until cw) {
                val vi = row * vp.rowStride + col * vp.pixelStride
                val ui = row * up.rowStride + col * up.pixelStride
                // V comes before U in each NV21 pair; indices are clamped to the buffer's last
                // byte so reads never go past its limit.
                nv21[pos++] = vb.get(vi.coerceAtMost(vb.limit() - 1))
                nv21[pos++] = ub.get(ui.coerceAtMost(ub.limit() - 1))
            }
        }
        val out = ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, w, h, null)
            .compressToJpeg(Rect(0, 0, w, h), quality, out)
        return out.toByteArray()
    }
}
