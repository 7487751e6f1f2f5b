/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no package registry
 * here serves. It holds only the members FaceTrackerController calls. Detection is plain but
 * computed from each frame: the face is the region of the luminance plane markedly brighter than
 * the frame's mean, its bounding box that region's extent, and headEulerAngleZ the tilt of that
 * region's principal axis from the vertical. A uniform frame has no face. As with ML Kit, results
 * are in the upright image: the frame turned clockwise by the image's rotationDegrees.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.atan2

class Face(val boundingBox: Rect, val headEulerAngleZ: Float)

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST

        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }

        fun build() = FaceDetectorOptions(performanceMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

interface FaceDetector {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    /** How far above the frame's mean luminance a pixel must be to count as face. */
    private const val BRIGHTER_BY = 40

    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> {
            val frame = image.mediaImage
                ?: return Tasks.forException(IllegalArgumentException("Only camera frames are supported"))
            val plane = frame.planes[0]
            val width = frame.width
            val height = frame.height
            val buffer = plane.buffer
            fun luma(x: Int, y: Int) = buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF

            var sum = 0L
            for (y in 0 until height) for (x in 0 until width) sum += luma(x, y)
            val threshold = sum / (width.toLong() * height) + BRIGHTER_BY

            var count = 0L
            var sumX = 0.0; var sumY = 0.0; var sumXX = 0.0; var sumYY = 0.0; var sumXY = 0.0
            val rotation = image.rotationDegrees
            var left = Int.MAX_VALUE; var top = Int.MAX_VALUE; var right = -1; var bottom = -1
            for (fy in 0 until height) for (fx in 0 until width) {
                if (luma(fx, fy) < threshold) continue
                val (x, y) = when (rotation) {
                    90 -> Pair(height - 1 - fy, fx)
                    180 -> Pair(width - 1 - fx, height - 1 - fy)
                    270 -> Pair(fy, width - 1 - fx)
                    else -> Pair(fx, fy)
                }
                count++
                sumX += x; sumY += y; sumXX += x.toDouble() * x; sumYY += y.toDouble() * y; sumXY += x.toDouble() * y
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
            if (count == 0L) return Tasks.forResult(emptyList())

            val meanX = sumX / count
            val meanY = sumY / count
            val varX = sumXX / count - meanX * meanX
            val varY = sumYY / count - meanY * meanY
            val covXY = sumXY / count - meanX * meanY
            // Angle of the principal axis from the image's x axis (y pointing down), then its tilt
            // from the vertical, counter-clockwise positive as seen in the upright image.
            val axis = Math.toDegrees(0.5 * atan2(2 * covXY, varX - varY))
            var roll = if (covXY == 0.0 && varX == varY) 0.0 else 90.0 - axis
            if (roll > 90.0) roll -= 180.0
            return Tasks.forResult(listOf(Face(Rect(left, top, right + 1, bottom + 1), roll.toFloat())))
        }
    }
}
