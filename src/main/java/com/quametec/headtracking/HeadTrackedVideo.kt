/*
 * Owns one FaceTrackerController per composition and feeds its state flow both to the caller's
 * onTransform and to a graphicsLayer on the content box. Tracking starts only once cameraGranted
 * is true. If camera permission is held at first composition, tracking starts at once. Otherwise a
 * single request is launched, and its result sets the flag, which recomposes into the start
 * branch.
 */
package com.quametec.headtracking

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Runs front-camera head tracking while shown, reports each tracked state through onTransform,
 * and draws its content zoomed by proximity and tilted by head roll.
 */
@Composable
fun HeadTrackedVideo(
    modifier: Modifier = Modifier,
    onTransform: (FaceTrackState) -> Unit,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val controller = remember { FaceTrackerController(context) }
    val state by controller.state.collectAsState()

    // Checked only at first composition, and remember keeps the value, so afterwards only the
    // launcher's result changes it.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }

    if (cameraGranted) {
        // Keyed on the lifecycle owner, so a new owner stops the controller and starts it again.
        // Leaving composition, or losing the grant, stops it.
        DisposableEffect(lifecycleOwner) {
            controller.start(lifecycleOwner)
            onDispose { controller.stop() }
        }
    } else {
        // Runs once on entering this branch, so a denial leaves the composable here without asking
        // again.
        LaunchedEffect(Unit) { permissionLauncher.launch(Manifest.permission.CAMERA) }
    }

    LaunchedEffect(state) { onTransform(state) }

    Box(
        modifier = modifier.graphicsLayer {
            val zoom = HeadTrackTransform.zoomScale(state.proximity)
            scaleX = zoom
            scaleY = zoom
            rotationZ = HeadTrackTransform.tiltDegrees(state.roll)
        }
    ) {
        content()
    }
}
