package com.quametec.headtracking

/**
 * Pure head-tracking math.
 *
 * - proximity 0..1 -> zoom scale, smooth, bounded.
 * - roll -> tilt angle, bounded.
 * - yaw -> horizontal pan angle, bounded.
 */
object HeadTrackTransform {
    /** Zoom scale at the farthest proximity. */
    const val BASE_SCALE = 1.08f

    /** Upper bound of the zoom scale. */
    const val MAX_SCALE = 1.6f

    private const val PROXIMITY_GAIN = 1.4f
    /**
     * The sign is inverted. At 0.4, a 37.5° roll already reaches the 15° limit.
     */
    private const val ROLL_STRENGTH = 0.4f
    private const val MAX_TILT_DEG = 15f

    /** Horizontal pan shift when the face is fully off-center. */
    private const val YAW_PAN_STRENGTH = 60f
    /**
     * The clamp only takes effect if yaw falls outside [-1, 1].
     */
    private const val MAX_YAW_PAN_DEG = 60f

    /**
     * Maps proximity (0 = far, 1 = near) to a smooth zoom value [BASE_SCALE, MAX_SCALE].
     * Wider face / closer head == bigger zoom.
     */
    fun zoomScale(proximity: Float): Float {
        // A gain of 1.4 reaches MAX_SCALE at proximity of about 0.714. For example, 0.5 gives t =
        // 0.7 and a scale of 1.08 + 0.52 * 0.7 = 1.444.
        val t = (proximity * PROXIMITY_GAIN).coerceIn(0f, 1f)
        return BASE_SCALE + (MAX_SCALE - BASE_SCALE) * t
    }

    /**
     * Maps roll (degrees) to a bounded tilt angle.
     */
    fun tiltDegrees(roll: Float): Float =
        (-roll * ROLL_STRENGTH).coerceIn(-MAX_TILT_DEG, MAX_TILT_DEG)

    /**
     * Maps yaw (-1 = turned left ... 1 = turned right) to a horizontal pan angle in degrees.
     * Positive yaw gives a negative pan angle.
     */
    fun yawPanDegrees(yaw: Float): Float =
        (-yaw * YAW_PAN_STRENGTH).coerceIn(-MAX_YAW_PAN_DEG, MAX_YAW_PAN_DEG)
}
