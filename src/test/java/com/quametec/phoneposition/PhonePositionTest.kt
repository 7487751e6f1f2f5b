package com.quametec.phoneposition

import android.hardware.Sensor
import android.hardware.SensorEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A rotation-vector event for a phone held upright, its back facing [heading] degrees. */
fun rotationVectorEvent(heading: Float): SensorEvent {
    // Upright is a 90° turn about east; the heading then turns clockwise about up.
    val half = Math.toRadians(-heading / 2.0)
    val k = sqrt(0.5)
    return rotationVectorEvent(floatArrayOf((cos(half) * k).toFloat(), (sin(half) * k).toFloat(), (sin(half) * k).toFloat(), (cos(half) * k).toFloat()))
}

/** A rotation-vector event from the quaternion x, y, z, w. */
fun rotationVectorEvent(quaternion: FloatArray): SensorEvent = SensorEventBuilder.newBuilder()
    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    .setValues(quaternion)
    .build()

@RunWith(RobolectricTestRunner::class)
class PhonePositionTest {
    private fun PhonePosition.feed(vararg headings: Float) = headings.forEach { onSensorChanged(rotationVectorEvent(it)) }

    @Test
    fun firstReadingIsTakenAsIsThenSmallChangesAndNearVerticalPitchAreIgnored() {
        val phone = PhonePosition(RuntimeEnvironment.getApplication())
        phone.feed(100f)
        assertEquals("100", phone.position.value["phoneHeading"])
        assertEquals("East", phone.position.value["direction"])
        assertEquals("0", phone.position.value["pitch"])

        // Changes of 1.4° lie inside the dead band, however often they come.
        repeat(20) { phone.feed(101.4f) }
        // Lying flat is a pitch of 90°: the gimbal-lock guard drops the event.
        phone.onSensorChanged(rotationVectorEvent(floatArrayOf(0f, 0f, 0f, 1f)))
        assertEquals("100", phone.position.value["phoneHeading"])
        assertEquals("0", phone.position.value["pitch"])

        // Larger changes are smoothed: 5% of the 20° step.
        phone.feed(120f)
        assertEquals("101", phone.position.value["phoneHeading"])
    }

    @Test
    fun headingWrapsTheShortWayAcrossNorth() {
        val phone = PhonePosition(RuntimeEnvironment.getApplication())
        phone.feed(350f, 10f)
        assertEquals("351", phone.position.value["phoneHeading"])
        assertEquals("North", phone.position.value["direction"])
    }
}
