/*
 * Lazily starts a JDK HttpServer on the loopback address with a port the system picks, and builds
 * links to the log folder's index and to single log files. base() is synchronized and tries the
 * start once: after a failure it logs a warning, sets failed, and later url calls return null
 * without trying again. handle answers the empty path with an HTML list of the folder's regular
 * files, and any other name with that file's bytes, or with 404 unless the resolved path lies
 * directly in the log folder.
 */
package cyou.rimuru.rimulib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import cyou.rimuru.rimulib.platform.Platform;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Serves the files of {@code logs/rimulib/} over HTTP on the loopback address, so a chat line or the
 * White Space "Logs" button can link them. Started on first use on a free port; the addresses are
 * null when it cannot serve.
 */
public final class LogServer {

    /**
     * Null until the first url call starts it; failed then stops any further attempt.
     */
    private static HttpServer server;
    private static boolean failed;

    private LogServer() {
    }

    /** The address of the log index, or null. */
    public static String url() {
        return base();
    }

    /** The address of one log, or null. */
    public static String url(ModLog log) {
        String base = base();
        // URLEncoder uses form encoding, which turns a space into "+"; replacing it with "%20"
        // keeps the link a valid path, so "coretest serve.log" becomes "coretest%20serve.log".
        return base == null ? null : base + URLEncoder.encode(log.file(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static synchronized String base() {
        if (server == null && !failed) {
            try {
                // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue
                // length to the system default.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", LogServer::handle);
                server.start();
            } catch (IOException | RuntimeException e) {
                failed = true;
                Rimulib.log().warn("Could not serve the logs: {}", e.toString());
            }
        }
        return server == null ? null
                : "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private static Path folder() {
        return Platform.get().gameDir().resolve("logs").resolve(Rimulib.MOD_ID);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The raw path is decoded after its leading slash is dropped, so an encoded "..%2Fconfig"
        // arrives here as "../config".
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
        byte[] body;
        int status = 200;
        String type = "text/plain; charset=utf-8";
        if (name.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body><h1>Rimulib logs</h1><ul>");
            if (Files.isDirectory(folder())) {
                try (Stream<Path> files = Files.list(folder())) {
                    files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().forEach(f ->
                            page.append("<li><a href=\"").append(URLEncoder.encode(f, StandardCharsets.UTF_8).replace("+", "%20"))
                                    .append("\">").append(f).append("</a></li>"));
                }
            }
            body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            // normalize collapses "..": "../config" becomes logs/config, whose parent is logs
            // rather than logs/rimulib, so the check below answers 404.
            Path file = folder().resolve(name).normalize();
            // Only files directly in the log folder are served.
            if (file.getParent() != null && file.getParent().equals(folder().normalize()) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is sent up front, so the response goes out with a fixed length.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
