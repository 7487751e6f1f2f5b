package com.quametec.phoneposition

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt

/**
 * Reads the device's absolute heading from [Sensor.TYPE_ROTATION_VECTOR].
 *
 * Smoothing is done on the heading (azimuth) in degrees only — no pitch or roll
 * smoothing.
 */
class PhonePosition(private val context: Context) : SensorEventListener {

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null on devices without the sensor. In that case startListening registers nothing
     * and position stays an empty map.
     */
    private val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    /**
     * These buffers are reused on every event to avoid allocating at the fastest sensor rate.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    // Heading filter (exponential smoothing on azimuth in degrees)
    private var filteredAzimuth = 0f
    /**
     * The first accepted reading is taken as-is, so the filter does not sweep up from 0°.
     */
    private var initialized = false

    // Filter characteristics for heading smoothing
    private val HEADING_ALPHA = 0.05f     // Heading smoothing strength — tune here
    private val DEAD_BAND = 1.5f          // Ignore heading changes smaller than this (degrees)

    // Pitch near gimbal lock to freeze updates (suppresses heading change near 90° pitch)
    private val MAX_PITCH = 75f

    // Azimuth (0-360) here means heading (pointing north at 0)
    private val _position = MutableStateFlow(mapOf<String, String>())
    val position: StateFlow<Map<String, String>> = _position

    fun startListening() {
        rotationSensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

        // Convert rotation vector to rotation matrix
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

        // Remap for portrait upright use with Y top, Z screen up
        SensorManager.remapCoordinateSystem(
            rotationMatrix,
            SensorManager.AXIS_X,
            SensorManager.AXIS_Z,
            remappedMatrix
        )

        // Extract orientation angles
        SensorManager.getOrientation(remappedMatrix, orientationAngles)

        // Convert from radians to degrees
        val azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
        val pitch = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()

        // === Gimbal lock guard ===
        // Freeze updates if pitch is near straight up/down to avoid heading chaos
        if (Math.abs(pitch) > MAX_PITCH) {
            // The whole event is dropped, so the published map keeps its previous values,
            // including the old pitch and roll.
            return
        }

        // Normalize azimuth to 0-360
        val rawAzimuth = normalizeAngle(azimuth)

        // === Heading filter (with shortest-path wrap-around handling) ===
        if (!initialized) {
            filteredAzimuth = rawAzimuth
            initialized = true
        } else {
            // Calculate shortest angular difference
            val diff = shortestAngleDiff(filteredAzimuth, rawAzimuth)

            // Dead zone: ignore tiny jitters
            if (Math.abs(diff) < DEAD_BAND) {
                // This returns before publishing, so pitch and roll in the map also stop updating
                // while the heading is still.
                return
            }

            // Exponential smoothing
            filteredAzimuth += HEADING_ALPHA * diff
            // For example, filtered 350° with raw 10° gives a diff of +20 and a new value of 351°.
            // Normalizing keeps values that step past 360 in [0, 360).
            filteredAzimuth = normalizeAngle(filteredAzimuth)
        }

        // The heading is rounded, so 359.6° is shown as "360" while the direction is "North".
        _position.value = mapOf(
            "phoneHeading"  to filteredAzimuth.roundToInt().toString(),
            "direction"     to getDirection(filteredAzimuth),
            "pitch"         to pitch.roundToInt().toString(),
            "roll"          to roll.roundToInt().toString()
        )
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Not needed
    }

    private fun normalizeAngle(angle: Float): Float {
        // Kotlin's % keeps the sign of the dividend. For -30, this gives ((-30 + 360) % 360) =
        // 330.
        return ((angle % 360) + 360) % 360
    }

    /**
     * Calculate the shortest angular difference from current to target.
     * Handles wrap-around correctly (e.g., current=359° -> target=1° returns +2° not -358°).
     */
    private fun shortestAngleDiff(current: Float, target: Float): Float {
        var diff = target - current
        // Both callers pass values in [0, 360), so each loop runs at most once.
        while (diff > 180f) diff -= 360f
        while (diff < -180f) diff += 360f
        return diff
    }

    /**
     * Returns the cardinal direction name from an azimuth angle
     */
    private fun getDirection(azimuth: Float): String {
        return when {
            // Each direction covers a 45° sector centered on its bearing. North wraps across 0°.
            azimuth >= 337.5f || azimuth < 22.5f -> "North"
            azimuth < 67.5f -> "North-East"
            azimuth < 112.5f -> "East"
            azimuth < 157.5f -> "South-East"
            azimuth < 202.5f -> "South"
            azimuth < 247.5f -> "South-West"
            azimuth < 292.5f -> "West"
            else -> "North-West"
        }
    }
}
