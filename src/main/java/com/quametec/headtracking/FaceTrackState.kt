package com.quametec.headtracking

/** Smoothed head-tracking signals. */
data class FaceTrackState(
    val yaw: Float = 0f,        // -1 (turned left) .. 1 (turned right)
    val proximity: Float = 0f,  //  0 (far)          .. 1 (very close)
    val roll: Float = 0f,       // degrees; head tilted left/right
)
