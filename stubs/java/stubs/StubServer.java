/*
 * Test stand-in for the remote servers the app talks to: the audio file hosts it downloads from
 * and the SHOUTcast-style live-stream servers whose status page it reads. Those servers can't
 * be had here, so this small HTTP server plays their part on 127.0.0.1, on a free port, for
 * tests only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves GET /files/&lt;name&gt; from a folder, GET /page.html (an HTML page, which a download
 * must refuse) and GET /7.html (a SHOUTcast status page set by setStatus()).
 */
public final class StubServer {
    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private volatile int delayMillis;
    private volatile String statusPage;

    /** Start serving the files in (root). */
    public StubServer(File root) {
        this.root = root;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/" + path. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** Make /7.html answer "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG" in an HTML body. */
    public void setStatus(int current, int status, int peak, int max, int unique, int bitrate,
                          String song) {
        statusPage = "<html><body>" + current + "," + status + "," + peak + "," + max + ","
                + unique + "," + bitrate + "," + song + "</body></html>";
    }

    /** Sleep this long before each 1 KiB chunk of a file. */
    public void setDelayMillis(int ms) {
        delayMillis = ms;
    }

    /** How many requests (path), with or without its leading '/', has had. */
    public int requestCount(String path) {
        AtomicInteger count = requests.get(path.startsWith("/") ? path.substring(1) : path);
        return (count != null) ? count.get() : 0;
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (path.startsWith("files/")) {
                sendFile(exchange, path.substring("files/".length()));
            } else if (path.equals("page.html")) {
                sendText(exchange, 200, "<html><head><title>Not audio</title></head>"
                        + "<body><p>This is a web page, not an audio file.</p></body></html>");
            } else if (path.equals("7.html") && statusPage != null) {
                sendText(exchange, 200, statusPage);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // The client went away, for instance a cancelled download.
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(root, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")
                || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = name.endsWith(".wav") ? "audio/x-wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0 would mean a chunked reply, and -1 sends Content-Length 0.
        long length = file.length();
        exchange.sendResponseHeaders(200, (length > 0) ? length : -1);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) != -1) {
                int delay = delayMillis;
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                out.write(chunk, 0, count);
                out.flush();
            }
        }
    }

    private static void sendText(HttpExchange exchange, int code, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
