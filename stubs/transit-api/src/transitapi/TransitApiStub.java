/*
 * Stand-in for the transit web API (http://transport.example/api/), a server that can't be had
 * here. It serves the data sets in a data folder, one file <act>.json a data set holding the JSON
 * array of its rows, and answers ?act=getUVersions with the version of each one it holds,
 * computed from the file's bytes so that changed data gives a new version. Bodies are gzipped
 * when the client accepts gzip; an unknown act, or one whose file is missing, gets 404. It
 * listens on 127.0.0.1 only and makes itself the JVM's HTTP proxy, so the app's URLs reach it.
 */
package transitapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class TransitApiStub {
    /** Each act that serves a data set, with the data set's name in getUVersions. */
    public static final String[][] ACTS = {
            {"getLines", "LINES"}, {"getStopsW", "STOPS"}, {"getRoutes", "ROUTES"},
            {"getRouteStops", "ROUTE STOPS"}, {"getMasterlines", "MASTERLINES"},
            {"getMasterlinesDetails", "MASTERLINES_DETAIL"}, {"getSched_Cats", "SCHED_CATS"},
            {"getSched_series", "SCHED_SERIES"}, {"getSched_line_cats", "SCHED_LINE_CATS"},
            {"getSched_entriesW", "SCHED_ENTRIES"}};

    private final File dataDir;
    private HttpServer server;

    public TransitApiStub(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts serving on a free loopback port and points the JVM's HTTP proxy at it. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String act = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("act=")) {
                act = pair.substring(4);
            }
        }
        byte[] body = "getUVersions".equals(act) ? versions() : dataSet(act);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String accepts = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepts != null && accepts.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] dataSet(String act) throws IOException {
        for (String[] known : ACTS) {
            File file = new File(dataDir, known[0] + ".json");
            if (known[0].equals(act) && file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        }
        return null;
    }

    private byte[] versions() throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String[] known : ACTS) {
            byte[] data = dataSet(known[0]);
            if (data == null) {
                continue;
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            json.append(json.length() > 1 ? "," : "").append("{\"UV_DESCR\":\"").append(known[1])
                    .append("\",\"UV_LASTUPDATELONG\":").append(crc.getValue()).append('}');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }
}
