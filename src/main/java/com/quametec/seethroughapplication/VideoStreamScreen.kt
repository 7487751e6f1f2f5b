package com.quametec.seethroughapplication

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.quametec.phoneposition.PhonePosition
import com.quametec.videostreaming.PanoramaView

/** The car's heading: the panorama's column 0 faces north. */
private const val CAR_HEADING = 0f

/** Shows the panorama slice the phone points at, panned by trackYawDegrees of head tracking. */
@Composable
fun VideoStreamScreen(
    modifier: Modifier = Modifier,
    phonePositionObject: PhonePosition,
    trackYawDegrees: Float
) {
    val position by phonePositionObject.position.collectAsState()
    val phoneHeading = position["phoneHeading"]?.toFloat() ?: 0f

    AndroidView(
        factory = { context -> PanoramaView(context, CAR_HEADING) },
        modifier = modifier,
        update = { view -> view.updateHeading(phoneHeading + trackYawDegrees) }
    )
}
