package com.quametec.videostreaming

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Process-wide stream reader. One background thread decodes frames and publishes each one through
 * latestBitmap for the UI to poll.
 */
object MJPEGRepository {
    /**
     * Volatile so the render thread sees each new bitmap reference written by the reader thread.
     */
    @Volatile
    var latestBitmap: Bitmap? = null

    @Volatile
    private var started = false

    /** Where the car's stitching server streams the panorama; set before start() to use another. */
    var streamUrl = "http://192.168.137.1:9090/stitch"

    fun start() {
        // Repeat calls return here while a reader thread runs, so only one runs at a time.
        if (started) return
        started = true

        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(streamUrl)

                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                // Zero means no read timeout: each read blocks until stream data arrives.
                connection.readTimeout = 0

                val input = connection.inputStream
                val buffer = ByteArray(4096)

                val frameBuffer = ByteArrayOutputStream()

                // Carries the last byte across reads, so a marker split between two buffers is
                // still detected.
                var previous = -1

                while (true) {
                    val read = input.read(buffer)
                    // -1 means the server closed the stream.
                    if (read < 0) break

                    for (i in 0 until read) {
                        val current = buffer[i].toInt() and 0xFF

                        // JPEG start-of-image marker (FF D8)
                        if (previous == 0xFF && current == 0xD8) {
                            // The FF was handled in the previous iteration, so it is written back
                            // here; the D8 is then appended below.
                            frameBuffer.reset()
                            frameBuffer.write(0xFF)
                        }

                        // Bytes before the first start marker are dropped because the buffer stays
                        // empty.
                        if (frameBuffer.size() > 0) {
                            frameBuffer.write(current)
                        }

                        // JPEG end-of-image marker (FF D9)
                        if (previous == 0xFF && current == 0xD9) {
                            val jpegBytes = frameBuffer.toByteArray()

                            val bitmap =
                                BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)

                            // A frame that fails to decode leaves the previous bitmap on screen.
                            if (bitmap != null) {
                                latestBitmap = bitmap
                            }

                            frameBuffer.reset()
                        }

                        previous = current
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
                // Lets the next start() call open the stream again.
                started = false
            }
        }.start()
    }
}
