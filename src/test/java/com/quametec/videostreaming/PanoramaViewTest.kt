/*
 * Draws a PanoramaView straight into a bitmap and samples pixels. With no frame it should show a
 * black background and white waiting text. With bandedPanorama at heading 0 it should show the
 * bands either side of the 0/360 seam, blended across it.
 */
package com.quametec.videostreaming

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A 360° panorama of four 90° bands: red, green, blue, yellow. */
fun bandedPanorama(): Bitmap {
    val bands = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
    val panorama = Bitmap.createBitmap(720, 180, Bitmap.Config.ARGB_8888)
    // 720 columns for 360 degrees gives 2 px per degree, so x / 180 picks the band: x = 200 is 100
    // degrees, which is green.
    for (x in 0 until 720) for (y in 0 until 180) panorama.setPixel(x, y, bands[x / 180])
    return panorama
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanoramaViewTest {
    /**
     * layout sets the size directly, so draw works without attaching the view to a window.
     */
    private val view = PanoramaView(RuntimeEnvironment.getApplication(), 0f).apply { layout(0, 0, 800, 400) }
    private val frame = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)

    private fun drawFrames(count: Int) = repeat(count) { view.draw(Canvas(frame)) }

    @Test
    fun withoutFrameShowsWaitingText() {
        MJPEGRepository.latestBitmap = null
        drawFrames(1)

        assertEquals(Color.BLACK, frame.getPixel(5, 5))
        assertTrue((100 until 400).any { x -> (60 until 110).any { y -> frame.getPixel(x, y) == Color.WHITE } })
    }

    @Test
    fun seamOnScreenIsFeathered() {
        MJPEGRepository.latestBitmap = bandedPanorama()
        // Heading 0 is the view's centre, so it shows 315..45 degrees: yellow, the seam in the
        // middle, then red.
        drawFrames(300)

        val bottom = frame.height - 10
        assertEquals(Color.YELLOW, frame.getPixel(200, bottom))
        assertEquals(Color.RED, frame.getPixel(600, bottom))
        // 20 px either side of the seam the strip blends yellow into red.
        for (x in intArrayOf(380, 420)) {
            val pixel = frame.getPixel(x, bottom)
            // Red stays 255 and blue stays 0 in both yellow and red, so only green moves; a value
            // inside 30..225 shows a blend rather than either pure colour.
            assertTrue("$x: ${Integer.toHexString(pixel)}", Color.red(pixel) == 255 && Color.green(pixel) in 30..225 && Color.blue(pixel) == 0)
        }
    }
}
