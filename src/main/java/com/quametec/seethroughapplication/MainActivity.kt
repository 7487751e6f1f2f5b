/*
 * Hosts the head-tracked video screen and reacts to the app_enable system setting. onCreate starts
 * the video repository and the phone position object, and stores itself in the companion instance
 * so AppMonitorService can reach it. It then starts the monitor service and either shows the
 * blocking disabled dialog or builds the Compose UI. Later, the service calls showDisableDialog
 * when the setting turns false and restoreApp when it turns true.
 */
package com.quametec.seethroughapplication

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quametec.headtracking.FaceTrackState
import com.quametec.headtracking.HeadTrackTransform
import com.quametec.headtracking.HeadTrackedVideo
import com.quametec.phoneposition.PhonePosition
import com.quametec.seethroughapplication.ui.theme.SeeThroughApplicationTheme
import com.quametec.videostreaming.MJPEGRepository

class MainActivity : ComponentActivity() {
    companion object {
        const val DISABLED_MESSAGE =
            "The functionality is currently disabled because the vehicle is not in the parked state."

        /**
         * Set in onCreate. onDestroy clears it only while it still points to this activity, so a
         * newer activity that replaced it keeps its reference.
         */
        var instance: MainActivity? = null
    }

    lateinit var phonePositionObject: PhonePosition
    private var disableDialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before the disabled check, so onResume and onPause can use it even when
        // onCreate returns early.
        phonePositionObject = PhonePosition(this)

        MJPEGRepository.start()

        instance = this

        // Show popup if disabled
        if (Settings.System.getString(contentResolver, "app_enable") == "false") {
            showDisableDialog()
            // The monitor closes the dialog and restores the app once the setting turns true.
            startService(Intent(this, AppMonitorService::class.java))
            // Returning here leaves the content unset, so only the dialog shows until restoreApp
            // relaunches.
            return
        }

        Toast.makeText(this, "STARTING SERVICE", Toast.LENGTH_SHORT).show()

        startService(
            Intent(this, AppMonitorService::class.java)

        )

        enableEdgeToEdge()
        setContent {
            SeeThroughApplicationTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    var headTrack by remember { mutableStateOf(FaceTrackState()) }
                    HeadTrackedVideo(
                        modifier = Modifier.padding(innerPadding),
                        onTransform = { headTrack = it }
                    ) {
                        VideoStreamScreen(
                            modifier = Modifier.fillMaxSize(),
                            phonePositionObject = phonePositionObject,
                            trackYawDegrees = HeadTrackTransform.yawPanDegrees(headTrack.yaw)
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        phonePositionObject.startListening()
    }

    override fun onPause() {
        super.onPause()

        phonePositionObject.stopListening()
    }


    fun showDisableDialog() {

        // After onCreate has shown the dialog, the service's first poll also reads false and calls
        // this again, so this check keeps a single dialog.
        if (disableDialog?.isShowing == true) return

        disableDialog = AlertDialog.Builder(this)
            .setTitle("Application Disabled")
            .setMessage(DISABLED_MESSAGE)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                disableDialog = null
                // The dialog cannot be cancelled, so OK is its only exit, and it closes the
                // activity.
                finish()
            }
            .show()
    }



    fun restoreApp() {

        runOnUiThread {

            // Close popup instantly
            disableDialog?.dismiss()
            disableDialog = null

            val intent =
                packageManager.getLaunchIntentForPackage(packageName)

            // CLEAR_TOP closes any activities above the launch activity in its task. With a
            // standard launch mode, that instance is also recreated, so onCreate runs again with
            // the setting now true.
            intent?.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )

            startActivity(intent)
        }
    }

    override fun onDestroy() {

        if (instance == this) {
            instance = null
        }

        super.onDestroy()
    }
}
