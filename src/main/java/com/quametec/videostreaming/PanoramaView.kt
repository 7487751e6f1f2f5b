package com.quametec.videostreaming

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.view.View

import kotlin.math.abs

/**
 * carHeading is fixed at construction. The phone heading arrives later through updateHeading.
 */
class PanoramaView(
    context: Context,
    private val carHeading: Float
) : View(context) {

    private val textPaint = Paint().apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 50f
    }

    private var smoothHeading = 0f
    private val headingAlpha = 0.08f

    private var targetHeading = 0f
    private val DEAD_BAND = 1.5f

    private var currentCropX: Float = 0f

    // Smoothing factor for horizontal crop movement
    private val cropAlpha = 0.12f

    // === SEAM FEATHER SETTINGS ===
    private val featherWidthPx = 140
    private val seamContextPx   = 40

    fun updateHeading(newHeading: Float) {
        val diff = abs(shortestAngleDiff(targetHeading, newHeading))
        // Changes under DEAD_BAND degrees along the shortest arc are ignored. For example, 359.5
        // to 0.5 is a 1° change and does not count.
        if (diff < DEAD_BAND) return
        targetHeading = normalizeAngle(newHeading)
    }
    /**
     * Result lies in [-180, 180]. For example, current 350 and target 10 gives 20, not -340.
     */
    private fun shortestAngleDiff(current: Float, target: Float): Float {
        var diff = target - current
        while (diff > 180f) diff -= 360f
        while (diff < -180f) diff += 360f
        return diff
    }

    private fun normalizeAngle(angle: Float): Float {
        // Kotlin % keeps the sign of the dividend, so 360 is added before a second %. For example,
        // -30 becomes 330.
        return ((angle % 360f) + 360f) % 360f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(0xFF000000.toInt())

        val bmp = MJPEGRepository.latestBitmap

        if (bmp == null) {
            canvas.drawText("Waiting for MJPEG stream...", 100f, 100f, textPaint)
            // Keeps redrawing while waiting, so the first decoded frame appears without any other
            // invalidate.
            postInvalidateOnAnimation()
            return
        }

        val diff = shortestAngleDiff(smoothHeading, targetHeading)
        // Moves 8% of the remaining shortest-arc gap each frame, so turning across 0/360 goes the
        // short way.
        smoothHeading += headingAlpha * diff
        smoothHeading = normalizeAngle(smoothHeading)

        drawPanorama(canvas, bmp, smoothHeading, carHeading)

        postInvalidateOnAnimation()
    }

    private val panoramaPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var shaderSourceBitmap: Bitmap? = null // ← tracks which bitmap our shader was built from

    private fun drawPanorama(
        canvas: Canvas,
        bmp: Bitmap,
        phoneAngleNorth: Float,
        carAngleNorth: Float
    ) {
        val panoWidth  = bmp.width
        val panoHeight = bmp.height

        // Relative angle 0 maps to bitmap column 0, shown at the view's centre. For example, phone
        // 100 and car 30 gives 70.
        val viewHeadingRelativeToPano = normalizeAngle(phoneAngleNorth - carAngleNorth)

        val horizontalFOV = 90f
        // 90° of the full 360. For example, panoWidth 3600 gives cropWidth 900.
        val cropWidth = (horizontalFOV / 360f) * panoWidth

        // The column at the view's centre. For example, 70° of 3600 gives 700.
        val centerCropX = (viewHeadingRelativeToPano / 360f) * panoWidth

        // currentCropX is the column at the view's left edge, half a crop left of the centre.
        var dx = centerCropX - cropWidth / 2f - currentCropX
        // Wraps the step so the crop eases across the 0/panoWidth boundary the short way. For
        // example, width 3600, current 3500 and target 100 give dx -3400, which becomes +200.
        if (dx > panoWidth / 2f)  dx -= panoWidth
        if (dx < -panoWidth / 2f) dx += panoWidth

        currentCropX += cropAlpha * dx
        // Keeps currentCropX within [0, panoWidth).
        if (currentCropX < 0f)           currentCropX += panoWidth
        if (currentCropX >= panoWidth)   currentCropX -= panoWidth

        // Compared by identity, so the shader is rebuilt only when a new frame object arrives.
        if (shaderSourceBitmap !== bmp) {
            shaderSourceBitmap = bmp
            // REPEAT horizontally so columns past the right edge continue from column 0. CLAMP
            // vertically because the height is scaled to fit exactly.
            panoramaPaint.shader = BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
        }

        // For example, a 1080-px view over a 900-px crop gives sx 1.2.
        val sx = width.toFloat() / cropWidth
        val sy = height.toFloat() / panoHeight

        val matrix = Matrix()
        matrix.setScale(sx, sy)
        // Applied after the scale, so the offset is multiplied by sx to put it in screen pixels.
        matrix.postTranslate(-currentCropX * sx, 0f)
        panoramaPaint.shader?.setLocalMatrix(matrix)

        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), panoramaPaint)

        // === DRAW THE FEATHER OVER THE SEAM ===
        drawSeamFeather(canvas, bmp, panoWidth, cropWidth)

        canvas.drawText("Car: ${carAngleNorth.toInt()}°",       40f, 80f,  textPaint)
        canvas.drawText("Phone: ${phoneAngleNorth.toInt()}°",   40f, 140f, textPaint)
        canvas.drawText("Relative: ${viewHeadingRelativeToPano.toInt()}°", 40f, 200f, textPaint)
    }

    // =================================================================
    // SEAM FEATHER — CROSS-DISSOLVE APPROACH
    // The regions on both sides of the stitch seam are blended
    // =================================================================

    private var featherStripBitmap: Bitmap? = null
    private var featherStripSourceBitmap: Bitmap? = null

    private fun getFeatherStrip(bmp: Bitmap): Bitmap {
        val existing = featherStripBitmap
        // The cache is keyed by source bitmap identity, so it is rebuilt once per new frame.
        if (featherStripSourceBitmap === bmp && existing != null) return existing

        val panoWidth  = bmp.width
        val panoHeight = bmp.height

        // Total strip width
        val stripWidth = seamContextPx * 2  // e.g. 80px

        // ── Two source chunks, one from each side of the seam ─────
        // Left chunk: borrowed from the RIGHT edge of the stitch
        // Right chunk: borrowed from the LEFT edge of the stitch
        // Each is `seamContextPx` wide and gets stretched to the full strip width

        val leftChunkSrc  = Rect(panoWidth - seamContextPx, 0, panoWidth, panoHeight)
        // Each chunk is seamContextPx wide and is stretched to twice that width.
        val leftExtended  = stretchToWidth(bmp, leftChunkSrc, stripWidth, panoHeight)

        val rightChunkSrc = Rect(0, 0, seamContextPx, panoHeight)
        val rightExtended = stretchToWidth(bmp, rightChunkSrc, stripWidth, panoHeight)

        // Cross-dissolve the two chunks
        var fused = crossDissolve(leftExtended, rightExtended)

        // Blend exposure across the seam center
        fused = matchExposureAcrossSeam(fused, seamContextPx)

        // Very light blur
        val radius = 2
        fused = boxBlurHorizontal(fused, radius)

        // Fade alpha at the strip edges
        fused = applyEdgeAlphaFade(fused)

        featherStripBitmap       = fused
        featherStripSourceBitmap = bmp

        return fused
    }

    // ── Stretch a chunk of the stitch to a wider strip ────────────
    private fun stretchToWidth(
        source: Bitmap,
        srcRect: Rect,
        targetWidth: Int,
        panoHeight: Int
        ): Bitmap {
        val temp = Bitmap.createBitmap(targetWidth, panoHeight, Bitmap.Config.ARGB_8888)
        val c    = Canvas(temp)
        val dst  = Rect(0, 0, targetWidth, panoHeight)
        val p    = Paint(Paint.FILTER_BITMAP_FLAG)

        c.drawBitmap(source, srcRect, dst, p)

        return temp
    }

    // ── Cross-dissolve: linearly blend bitmap A into bitmap B ─────
    private fun crossDissolve(bitmapA: Bitmap, bitmapB: Bitmap): Bitmap {
        val w = bitmapA.width
        val h = bitmapA.height

        val pixelsA = IntArray(w * h)
        val pixelsB = IntArray(w * h)
        bitmapA.getPixels(pixelsA, 0, w, 0, 0, w, h)
        bitmapB.getPixels(pixelsB, 0, w, 0, 0, w, h)

        val output = IntArray(w * h)
        // Coerced to at least 1 so a 1-px strip avoids dividing by zero. For example, w=80 and
        // x=79 gives t=1.
        val denom  = (w - 1).coerceAtLeast(1)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx = y * w + x

                // t goes 0.0 → 1.0 across the strip width
                // At left edge (t=0) → 100% chunk A
                // At right edge (t=1) → 100% chunk B
                val t = x.toFloat() / denom

                val pA = pixelsA[idx]
                val pB = pixelsB[idx]

                val aA = (pA shr 24) and 0xFF
                val rA = (pA shr 16) and 0xFF
                val gA = (pA shr  8) and 0xFF
                val bA =  pA         and 0xFF
                val aB = (pB shr 24) and 0xFF
                val rB = (pB shr 16) and 0xFF
                val gB = (pB shr  8) and 0xFF
                val bB =  pB         and 0xFF

                val outA = (aA * (1f - t) + aB * t).toInt().coerceIn(0, 255)
                val outR = (rA * (1f - t) + rB * t).toInt().coerceIn(0, 255)
                val outG = (gA * (1f - t) + gB * t).toInt().coerceIn(0, 255)
                val outB = (bA * (1f - t) + bB * t).toInt().coerceIn(0, 255)

                output[idx] = (outA shl 24) or (outR shl 16) or (outG shl 8) or outB
            }
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(output, 0, w, 0, 0, w, h)

        return result
    }

    private fun matchExposureAcrossSeam(src: Bitmap, seamIndex: Int): Bitmap {
        val w = src.width
        val h = src.height

        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // Sample band immediately left/right of seam index
        val sampleBand = minOf(6, seamIndex) // average up to 6 columns each side

        var lr = 0L; var lg = 0L; var lb = 0L; var lCount = 0
        var rr = 0L; var rg = 0L; var rb = 0L; var rCount = 0

        for (y in 0 until h) {
            for (dx in 0 until sampleBand) {
                val lp = pixels[y * w + (seamIndex - 1 - dx)]
                lr += (lp shr 16) and 0xFF
                lg += (lp shr  8) and 0xFF
                lb +=  lp         and 0xFF
                lCount++

                val rp = pixels[y * w + (seamIndex + dx)]
                rr += (rp shr 16) and 0xFF
                rg += (rp shr  8) and 0xFF
                rb +=  rp         and 0xFF
                rCount++
            }
        }
        // Both counts are zero when seamIndex or height is 0. The input is then returned
        // unchanged.
        if (lCount == 0 || rCount == 0) return src

        val avgLr = lr.toFloat() / lCount
        val avgLg = lg.toFloat() / lCount
        val avgLb = lb.toFloat() / lCount
        val avgRr = rr.toFloat() / rCount
        val avgRg = rg.toFloat() / rCount
        val avgRb = rb.toFloat() / rCount

        val diffR = avgRr - avgLr
        val diffG = avgRg - avgLg
        val diffB = avgRb - avgLb

        val out = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx = y * w + x
                val p  = pixels[idx]
                val a  = (p shr 24) and 0xFF
                var r  = (p shr 16) and 0xFF
                var g  = (p shr  8) and 0xFF
                var b   =  p         and 0xFF

                // Fade shift across seam: max effect at center, 0 at edges of range
                val distFromSeam = abs(x - seamIndex).toFloat()
                val maxDist = seamIndex.toFloat().coerceAtLeast(1f)
                // For example, with seamIndex 40: x=40 gives weight 1, x=20 gives 0.5, and x=0
                // gives 0.
                val weight = (1.0f - distFromSeam / maxDist).coerceIn(0f, 1f)

                if (x < seamIndex) {
                    // Left side: Push colors toward the right side's average
                    r = (r + diffR * 0.5f * weight).toInt().coerceIn(0, 255)
                    g = (g + diffG * 0.5f * weight).toInt().coerceIn(0, 255)
                    b = (b + diffB * 0.5f * weight).toInt().coerceIn(0, 255)
                } else {
                    // Right side: Push colors toward the left side's average
                    r = (r - diffR * 0.5f * weight).toInt().coerceIn(0, 255)
                    g = (g - diffG * 0.5f * weight).toInt().coerceIn(0, 255)
                    b = (b - diffB * 0.5f * weight).toInt().coerceIn(0, 255)
                }

                out[idx] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }

    // ── Hard alpha fade — only affects outermost few pixels ────────
    private fun applyEdgeAlphaFade(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height

        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // Fade at most the outer 24px on each side (no more than half the width)
        val fadeZone = minOf(w / 2f, 24f)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx      = y * w + x
                // The outermost columns have distance 0, so their alpha becomes 0.
                val distFromEdge = minOf(x, w - 1 - x).toFloat()

                val fadeFactor = if (fadeZone <= 0f) 1f
                else (distFromEdge / fadeZone).coerceIn(0f, 1f)

                val p  = pixels[idx]
                val a  = (p shr 24) and 0xFF
                val newA = (a * fadeFactor).toInt().coerceIn(0, 255)

                pixels[idx] = (newA shl 24) or (p and 0x00FFFFFF)
            }
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, w, 0, 0, w, h)
        return result
    }

    // ── Very light horizontal blur to clean up the dissolve seam ───
    private fun boxBlurHorizontal(src: Bitmap, radius: Int): Bitmap {
        val w = src.width
        val h = src.height

        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        val out = IntArray(w * h)

        for (y in 0 until h) {
            for (x in 0 until w) {
                var a = 0; var r = 0; var g = 0; var b = 0; var count = 0
                for (dx in -radius..radius) {
                    val sx = x + dx
                    // Edge pixels average fewer neighbours. count is never 0 because dx=0 is
                    // always in range.
                    if (sx in 0 until w) {
                        val p = pixels[y * w + sx]
                        a += (p shr 24) and 0xFF
                        r += (p shr 16) and 0xFF
                        g += (p shr  8) and 0xFF
                        b +=  p         and 0xFF
                        count++
                    }
                }
                out[y * w + x] = ((a / count) shl 24) or
                        ((r / count) shl 16) or
                        ((g / count) shl  8) or
                        (b / count)
            }
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }

    private fun drawSeamFeather(
        canvas: Canvas,
        bmp: Bitmap,
        panoWidth: Int,
        cropWidth: Float
    ) {
        // The stitch seam is at panoWidth - 1 in the original bitmap.
        // In "crop space" (0 to panoWidth), the seam is always at position
        // panoWidth — specifically at panoWidth - currentCropX from the left
        // edge of what we're viewing.
        val seamPositionInCropSpace = panoWidth - currentCropX

        // If the seam isn't currently on screen, skip entirely
        if (seamPositionInCropSpace < 0 || seamPositionInCropSpace > cropWidth) return

        // scaleX = screen pixels per panorama pixel, accounting for crop and view size
        val scaleX = width.toFloat() / cropWidth

        // Seam's X position on the actual screen
        val seamX = seamPositionInCropSpace * scaleX

        // 70 + 16 gives 86, so the strip covers about 172 screen pixels.
        val halfFeather = (featherWidthPx / 2f) + 16f
        // Clamped to the view, so near an edge the strip is squashed into fewer pixels.
        val startX = (seamX - halfFeather).coerceAtLeast(0f)
        val endX   = (seamX + halfFeather).coerceAtMost(width.toFloat())

        if (endX <= startX) return

        // The strip is built lazily, only once the seam is actually on screen.
        val strip = getFeatherStrip(bmp)

        val stretchDst = Rect(
            startX.toInt(),
            0,
            endX.toInt(),
            height
        )

        canvas.drawBitmap(strip, null, stretchDst, featherPaint)
    }

    // Dedicated paint for the feather, separate from panoramaPaint
    private val featherPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
}
