// A stand-in for the ad server that OpenXBanner asks (afr.php): answers on 127.0.0.1 with a plain HTML banner of the asked zone.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ad server the banner asks for a zone's banner, on 127.0.0.1 only: afr.php?zoneid=Z&cb=..&n=..
 * gets a small HTML page that shows a banner of zone Z; a request without a zone gets an empty page
 * (no banner to show), any other path a 404.
 */
public class AdServer {

    private final HttpServer http;

    private AdServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one). */
    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = new byte[0];
        int status = 404;
        if (ex.getRequestURI().getPath().endsWith("/afr.php")) {
            status = 200;
            String zone = query(ex.getRequestURI().getRawQuery()).get("zoneid");
            if (zone != null && !zone.isEmpty()) {
                body = ("<html><body style=\"margin:0\"><div style=\"background:#1565C0;color:#FFFFFF;text-align:center\">"
                        + "Ad of zone " + zone + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }
}
