/*
 * Launches MainActivity under Robolectric, with native graphics on an 800x400 dp screen, and
 * checks the app end to end. It covers the monitor service and panorama at start, the camera
 * request feeding head tracking, the panorama turning with a simulated rotation-vector sensor, and
 * the app_enable setting locking and relaunching the app. MJPEGRepository is a shared object, so
 * each test first resets its URL and frame. Tests that need pixels drive the main looper with
 * idle, then draw the window or view into a bitmap.
 */
package com.quametec.seethroughapplication

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.quametec.headtracking.FaceTrackState
import com.quametec.headtracking.HeadTrackTransform
import com.quametec.phoneposition.rotationVectorEvent
import com.quametec.videostreaming.MJPEGRepository
import com.quametec.videostreaming.PanoramaView
import com.quametec.videostreaming.bandedPanorama
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, since MJPEGRepository's fields outlive a test; without a frame the
     * panorama shows its waiting text.
     */
    @Before
    fun pointStreamAtClosedLocalPort() {
        MJPEGRepository.streamUrl = "http://127.0.0.1:1/stitch"
        MJPEGRepository.latestBitmap = null
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Searches the view tree depth-first for the first PanoramaView and returns null if there is
     * none.
     */
    private fun View.findPanorama(): PanoramaView? = when (this) {
        is PanoramaView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findPanorama() }
        else -> null
    }

    @Test
    fun startSetsContentAndStartsMonitor() {
        val activity = launch()

        assertSame(activity, MainActivity.instance)
        assertNotNull(activity.window.decorView.findPanorama())
        // nextStartedService takes the earliest service start that the activity recorded.
        assertEquals(AppMonitorService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }

    @Test
    fun headTrackingAsksForCameraThenStartsAndZoomsContent() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grant goes in first, so later permission checks agree with the result delivered
        // here, which the Compose launcher turns into cameraGranted = true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // There is no camera here: the tracker's bind fails and is logged.
        val deadline = System.currentTimeMillis() + 10_000
        // Advances the looper and sleeps in real time, so work from other threads can land, until
        // the tracker logs or 10 s pass.
        while (ShadowLog.getLogsForTag("FaceTrackerController").isEmpty() && System.currentTimeMillis() < deadline) {
            idle(100)
            Thread.sleep(50)
        }
        // single() also fails if the tracker logged more than once.
        assertEquals("Failed to bind front camera for head tracking", ShadowLog.getLogsForTag("FaceTrackerController").single().msg)

        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))

        // The waiting text starts at x = 100 in the panorama view; the zoom scales it about the
        // screen's centre.
        val textLeft = (0 until screen.width).first { x ->
            (0 until screen.height).any { y -> screen.getPixel(x, y) == Color.WHITE }
        }
        val centre = screen.width / 2f
        // Zooming by s about centre c maps x to c - (c - x) * s; with c = 400 and s = 1.1, x = 100
        // lands at 70.
        val expected = centre - (centre - 100f) * HeadTrackTransform.zoomScale(FaceTrackState().proximity)
        assertEquals(expected, textLeft.toFloat(), 4f)
    }

    @Test
    fun panoramaFollowsPhoneHeading() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // Added before launch, so the sensor exists when the activity starts.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val activity = launch()
        MJPEGRepository.latestBitmap = bandedPanorama()

        // A first reading is taken as is, so heading 180 applies at once.
        shadowOf(sensorManager).sendSensorEventToListeners(rotationVectorEvent(180f))
        idle(100)

        // Relative heading 180 is the view's centre, so it shows 135..225 degrees: the green band,
        // then the blue one.
        val panorama = activity.window.decorView.findPanorama()!!
        val frame = Bitmap.createBitmap(panorama.width, panorama.height, Bitmap.Config.ARGB_8888)
        repeat(300) { panorama.draw(Canvas(frame)) }
        // A quarter of the width is 157.5 degrees, inside green's 90..180; three quarters is
        // 202.5, inside blue's 180..270.
        assertEquals(Color.GREEN, frame.getPixel(frame.width / 4, frame.height - 10))
        assertEquals(Color.BLUE, frame.getPixel(frame.width * 3 / 4, frame.height - 10))
    }

    @Test
    fun disabledAtStartShowsDialogWhoseOkFinishes() {
        Settings.System.putString(app.contentResolver, "app_enable", "false")
        val activity = launch()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Not cancelable, so the back key cannot dismiss it and it must be closed through its
        // button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Application Disabled", shadowOf(dialog).title)
        assertEquals(MainActivity.DISABLED_MESSAGE, shadowOf(dialog).message)
        // The monitor starts even when the app is disabled at launch.
        assertEquals(AppMonitorService::class.java.name, shadowOf(activity).nextStartedService.component?.className)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun monitorLocksWhenDisabledAndRelaunchesWhenEnabled() {
        val activity = launch()
        // Only create() runs here; onStartCommand is called directly below, so the test chooses
        // when the service checks the setting.
        val service = Robolectric.buildService(AppMonitorService::class.java).create().get()

        Settings.System.putString(app.contentResolver, "app_enable", "false")
        service.onStartCommand(null, 0, 1)
        idle(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)

        Settings.System.putString(app.contentResolver, "app_enable", "true")
        // Within 1 s of looper time, the re-enabled setting must close the dialog and start the
        // launch activity again.
        idle(1000)
        assertFalse(dialog.isShowing)
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, relaunch.component)
        // The flags must match exactly: CLEAR_TOP or NEW_TASK, and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.flags)

        // Once the service is destroyed, turning the setting off again shows nothing.
        service.onDestroy()
        Settings.System.putString(app.contentResolver, "app_enable", "false")
        idle(3000)
        // The same dialog object is still the latest, so the destroyed service opened no new one
        // in 3 s.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }
}
