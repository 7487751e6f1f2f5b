/*
 * Checks HeadTrackTransform at sample inputs. Zoom sits at BASE_SCALE for proximity zero or below
 * and at MAX_SCALE for one. Tilt and pan take the opposite sign of roll and yaw, capped at 15 and
 * 60 degrees.
 */
package com.quametec.headtracking

import org.junit.Assert.assertEquals
import org.junit.Test

class HeadTrackTransformTest {
    @Test
    fun zoomGrowsWithProximityWithinItsBounds() {
        assertEquals(HeadTrackTransform.BASE_SCALE, HeadTrackTransform.zoomScale(-1f), 0f)
        assertEquals(HeadTrackTransform.BASE_SCALE, HeadTrackTransform.zoomScale(0f), 0f)
        // Proximity 0.5 lands between the bounds, at 1.444.
        assertEquals(1.444f, HeadTrackTransform.zoomScale(0.5f), 1e-4f)
        assertEquals(HeadTrackTransform.MAX_SCALE, HeadTrackTransform.zoomScale(1f), 0f)
    }

    @Test
    fun tiltOpposesRollUpToFifteenDegrees() {
        assertEquals(-4f, HeadTrackTransform.tiltDegrees(10f), 1e-4f)
        assertEquals(-15f, HeadTrackTransform.tiltDegrees(90f), 0f)
        assertEquals(15f, HeadTrackTransform.tiltDegrees(-90f), 0f)
    }

    @Test
    fun panOpposesYawUpToSixtyDegrees() {
        assertEquals(-30f, HeadTrackTransform.yawPanDegrees(0.5f), 1e-4f)
        assertEquals(-60f, HeadTrackTransform.yawPanDegrees(2f), 0f)
        assertEquals(60f, HeadTrackTransform.yawPanDegrees(-2f), 0f)
    }
}
