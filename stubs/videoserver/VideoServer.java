/*
 * Stand-in for the demo-video server behind the video_download_url string, which this project
 * can't reach. A small HTTP server on the JDK alone:
 *   GET /demovideo?model=..&version=..&locale=..&product=..&carrier=..&file=..
 *       answers 302 with Location: http://HOST:PORT/videos/NAME, NAME being the newest .mp4 or
 *       .3gp in the folder it serves (404 when there is none);
 *   GET /videos/NAME serves that file.
 * Start it with: java stubs/videoserver/VideoServer.java FOLDER [PORT]   (PORT 8642 by default,
 * the port that video_download_url names on this machine).
 */
package videoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VideoServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/demovideo", exchange -> {
            File newest = null;
            File[] files = folder.listFiles();
            for (File f : files == null ? new File[0] : files) {
                String name = f.getName();
                if ((name.endsWith(".mp4") || name.endsWith(".3gp"))
                        && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
            System.out.println("VideoServer: " + exchange.getRequestURI() + " -> " + newest);
            if (newest == null) {
                reply(exchange, 404, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Location", "http://localhost:"
                        + server.getAddress().getPort() + "/videos/" + newest.getName());
                reply(exchange, 302, new byte[0]);
            }
        });
        server.createContext("/videos/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/videoserver/VideoServer.java FOLDER [PORT]");
            System.exit(2);
        }
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8642);
        System.out.println("VideoServer serving " + args[0]);
    }
}
