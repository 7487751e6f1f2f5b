/*
 * Stand-in for the car's stitching server, which stitches the car's cameras into a 360° panorama
 * and streams it as multipart MJPEG over HTTP at /stitch. This one serves the JPEG files named on
 * its command line, one after another in a loop, on this machine's loopback address.
 *
 * Usage: java stubs/StitchServer.java PORT FILE.jpg [FILE.jpg ...]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StitchServer {
    private static final long FRAME_INTERVAL_MS = 100;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            frames.add(Files.readAllBytes(Path.of(args[i])));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stitch", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; ; i = (i + 1) % frames.size()) {
                    byte[] jpeg = frames.get(i);
                    String header = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n";
                    out.write(header.getBytes(StandardCharsets.US_ASCII));
                    out.write(jpeg);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(FRAME_INTERVAL_MS);
                }
            } catch (IOException | InterruptedException e) {
                // The viewer went away.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Streaming " + frames.size() + " frame(s) at http://127.0.0.1:" + port + "/stitch");
    }
}
