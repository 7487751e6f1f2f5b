package com.quametec.videostreaming

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MJPEGRepositoryTest {
    private fun jpeg(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private val header = "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray()

    /** Calls start() as each launch of the app does, until a frame of the given size is shown. */
    private fun awaitFrame(width: Int, height: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (MJPEGRepository.latestBitmap?.width != width && System.currentTimeMillis() < deadline) {
            MJPEGRepository.start()
            Thread.sleep(50)
        }
        val bitmap = MJPEGRepository.latestBitmap!!
        assertEquals(width, bitmap.width)
        assertEquals(height, bitmap.height)
    }

    @Test
    fun publishesDecodedFramesAndReadsAgainAfterAnErrorOrTheStreamsEnd() {
        val first = jpeg(64, 32)
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            // The first request fails, so that reader ends with no frame.
            server.accept().use { it.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".toByteArray()) }
            server.accept().use { client ->
                val out = client.getOutputStream()
                out.write(header)
                out.write("junk before the first frame\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                // The start marker FF D8 is split across two reads.
                out.write(first, 0, 1)
                out.flush()
                Thread.sleep(300)
                out.write(first, 1, first.size - 1)
                out.flush()
                // Then the server closes the stream.
            }
            // The next stream stays open, as the stitching server's does.
            server.accept().getOutputStream().apply { write(header); write(jpeg(48, 16)); flush() }
        }.start()

        MJPEGRepository.latestBitmap = null
        MJPEGRepository.streamUrl = "http://127.0.0.1:${server.localPort}/stitch"
        awaitFrame(64, 32)
        awaitFrame(48, 16)
    }
}
