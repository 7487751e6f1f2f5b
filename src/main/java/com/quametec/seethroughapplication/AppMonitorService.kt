/*
 * Polls the app_enable system setting every second on the main looper and, on each change, tells
 * the live MainActivity to show its disabled dialog or to restore itself. The last value seen is
 * kept, so only changes act. Polling starts in onStartCommand and stops in onDestroy.
 */
package com.quametec.seethroughapplication

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log

class AppMonitorService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts as a value other than true or false, so the first read of either one counts as a
     * change and acts at once.
     */
    private var previousValue = "unknown"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Log.d("APP_MONITOR", "SERVICE STARTED")

        checker.run()

        return START_STICKY
    }

    private val checker = object : Runnable {

        override fun run() {

            // A missing setting reads as true, so the app counts as enabled until the setting says
            // otherwise.
            val currentValue =
                Settings.System.getString(
                    contentResolver,
                    "app_enable"
                ) ?: "true"

            Log.d("APP_MONITOR", "Current value = $currentValue")

            if (currentValue != previousValue) {

                if (currentValue == "false") {

                    // App just disabled
                    MainActivity.instance?.runOnUiThread {
                        MainActivity.instance?.showDisableDialog()
                    }

                } else if (currentValue == "true") {
                    MainActivity.instance?.restoreApp()
                }

                previousValue = currentValue
            }

            // Reposts itself each second; removeCallbacks in onDestroy ends this chain.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(checker)
        super.onDestroy()
    }
}
