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
    @Test
    fun publishesDecodedFrameFromLocalStream() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            val client = server.accept()
            val out = client.getOutputStream()
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray())
            out.write("junk before the first frame\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
            // The start marker FF D8 is split across two reads.
            out.write(jpeg, 0, 1)
            out.flush()
            Thread.sleep(300)
            out.write(jpeg, 1, jpeg.size - 1)
            out.flush()
            // The connection stays open, as the stitching server's does.
        }.start()

        MJPEGRepository.latestBitmap = null
        MJPEGRepository.streamUrl = "http://127.0.0.1:${server.localPort}/stitch"
        MJPEGRepository.start()

        val deadline = System.currentTimeMillis() + 10_000
        while (MJPEGRepository.latestBitmap == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val bitmap = MJPEGRepository.latestBitmap!!
        assertEquals(64, bitmap.width)
        assertEquals(32, bitmap.height)
    }
}
