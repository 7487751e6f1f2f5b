package com.quametec.seethroughapplication

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.quametec.videostreaming.MJPEGRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The app's host here: starts MainActivity under Robolectric, runs its main looper in real time
 * for -Dlaunch.seconds, drawing the window each frame as a display would, then writes the screen
 * to target/screen.png. Run it by name (see README); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp")
class LaunchApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        MJPEGRepository.streamUrl = System.getProperty("stream.url", "http://127.0.0.1:9090/stitch")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val frame = Duration.ofMillis(16)
        val end = System.nanoTime() + Duration.ofSeconds(System.getProperty("launch.seconds", "10").toLong()).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(frame)
            window.draw(Canvas(screen))
            Thread.sleep(frame.toMillis())
        }

        val png = File("target/screen.png")
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }
}
