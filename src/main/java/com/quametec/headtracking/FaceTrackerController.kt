package com.quametec.headtracking

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Head tracking with ML Kit face detection on the front camera.
 *
 * Derives three smoothed signals:
 *  - yaw: horizontal face offset (looking left/right of image center) -> [-1, 1]
 *  - proximity: face bounding-box width as a fraction of image width (proxy for
 *    distance; wider face == closer) -> [0, 1]
 *  - roll: in-plane head tilt angle in degrees.
 */
class FaceTrackerController(context: Context) {

    private val appContext = context.applicationContext
    private val mainExecutor = ContextCompat.getMainExecutor(appContext)

    /**
     * Fast mode with default options turns on no landmarks or classification. Roll is read from
     * headEulerAngleZ, and yaw and proximity come only from the bounding box.
     */
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build(),
    )

    /**
     * The initial state is centered, far and level. It stays that way until the first frame that
     * contains a face.
     */
    private val _state = MutableStateFlow(FaceTrackState())
    val state: StateFlow<FaceTrackState> = _state

    private var cameraProvider: ProcessCameraProvider? = null

    // Exponential smoothing factor (0..1) — lower = smoother but slower.
    private val ALPHA = 0.2f

    // Proximity calibration thresholds (fraction of image width the face fills).
    private val NEAR_FRACTION = 0.65f  // face this wide == closest
    private val FAR_FRACTION = 0.08f   // face this wide == farthest

    /**
     * These running averages are never reset, so stop() followed by start() resumes from the last
     * smoothed values.
     */
    private var smoothYaw = 0f
    private var smoothProximity = 0f
    private var smoothRoll = 0f

    @SuppressLint("UnsafeOptInUsageError", "UnsafeOptInUsageErrors")
    fun start(lifecycleOwner: LifecycleOwner) {
        val providerFuture = ProcessCameraProvider.getInstance(appContext)
        providerFuture.addListener({
            val provider = providerFuture.get()
            cameraProvider = provider

            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            // The analyzer runs on the main executor. The detector's listeners are registered
            // without an executor, so they also run on the main thread, which keeps these fields
            // and _state to a single thread.
            analysis.setAnalyzer(mainExecutor) { imageProxy -> analyze(imageProxy) }

            try {
                // Unbind any prior use cases before binding the front camera.
                provider.unbindAll()
                // unbindAll above also removes use cases that other code bound to this
                // process-wide provider.
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    analysis,
                )
                Log.d(TAG, "Front camera bound OK for head tracking")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to bind front camera for head tracking", e)
            }
        }, mainExecutor)
    }

    fun stop() {
        cameraProvider?.unbindAll()
        cameraProvider = null
    }

    @SuppressLint("UnsafeOptInUsageError", "UnsafeOptInUsageErrors")
    private fun analyze(imageProxy: ImageProxy) {
        // The frame must still be closed. CameraX delivers no further frames until the current one
        // is closed.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }
        val input = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees,
        )

        // The complete listener closes the frame after both success and failure, so each frame is
        // closed exactly once.
        detector.process(input)
            .addOnSuccessListener { faces ->
                val face = faces.firstOrNull()
                // With no face, the smoothed values are left as they are, so the state holds its
                // last value instead of decaying.
                if (face == null) {
                    Log.d(TAG, "No face detected in this frame")
                    return@addOnSuccessListener
                }

                // The box is in the upright image, which a frame rotated by 90 or 270 degrees
                // shows as wide as the frame is high.
                val imageWidth =
                    (if (input.rotationDegrees % 180 == 0) input.width else input.height).toFloat()
                val box = face.boundingBox
                // For example, a face 0.365 of the image wide gives (0.365 - 0.08) / 0.57 = 0.5
                // proximity.
                val widthFraction = box.width() / imageWidth

                // Proximity: linearly map face width to 0..1 between far and near.
                val rawProximity =
                    ((widthFraction - FAR_FRACTION) /
                        (NEAR_FRACTION - FAR_FRACTION)).coerceIn(0f, 1f)

                // Yaw: face center relative to image center, normalized to [-1, 1].
                val faceCenterX = box.exactCenterX()
                // For example, a face centered at 75% of the width gives (0.75 - 0.5) * 2 = 0.5.
                val rawYaw = (((faceCenterX / imageWidth) - 0.5f) * 2f).coerceIn(-1f, 1f)

                // Roll is not clamped here. HeadTrackTransform bounds it later.
                val rawRoll = face.headEulerAngleZ

                // Each frame moves 20% of the way toward the raw value. A jump from 0 to 1 reads
                // 0.2, 0.36, 0.488 over three frames.
                smoothYaw += (rawYaw - smoothYaw) * ALPHA
                smoothProximity += (rawProximity - smoothProximity) * ALPHA
                smoothRoll += (rawRoll - smoothRoll) * ALPHA

                _state.value = FaceTrackState(
                    yaw = smoothYaw,
                    proximity = smoothProximity,
                    roll = smoothRoll,
                )
            }
            .addOnFailureListener { e -> Log.e(TAG, "Face detection failed", e) }
            .addOnCompleteListener { imageProxy.close() }
    }

    companion object {
        private const val TAG = "FaceTrackerController"
    }
}
