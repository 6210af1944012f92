// Stand-in for the gallery's statistics server (http://api.gallery.example/api/), which can't be had
// here. It serves both paths that app.stats.StatsFetcher asks from a small data file of titles with
// their view counts and visual-search ranks. Run: java stubs/example/gallery/api/StatsServer.java PORT [DATA_FILE]
// and point the JVM's http.proxyHost/http.proxyPort at it.
package example.gallery.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {

    public static final String DATA = "stubs/example/gallery/api/artworks_stats.tsv";

    /** Starts the server on 127.0.0.1:port (0 for any free port) over the data file's rows: title, views, rank. */
    public static HttpServer start(int port, Path data) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                rows.add(line.trim().split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/data_artworks_stats.php", exchange -> {
            Map<String, String> query = query(exchange);
            if (!"most_viewed".equals(query.get("ErgsArt_feature"))) {
                reply(exchange, "[{\"error\":\"1\",\"error_message\":\"unknown feature\"}]");
                return;
            }
            reply(exchange, top(rows, Comparator.comparingInt((String[] r) -> -Integer.parseInt(r[1])),
                    query.get("ErgsArt_nb"), "stats_number", 1));
        });
        server.createContext("/api/data_visual.php", exchange -> reply(exchange,
                top(rows, Comparator.comparingInt((String[] r) -> Integer.parseInt(r[2])),
                        query(exchange).get("ErgsArt_nb"), "rank", 2)));
        server.start();
        return server;
    }

    /** The first nb rows in the given order, as a JSON array of title_var and the number in column. */
    static String top(List<String[]> rows, Comparator<String[]> order, String nb, String key, int column) {
        List<String[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < Math.min(Integer.parseInt(nb), sorted.size()); i++) {
            String title = sorted.get(i)[0].replace("\\", "\\\\").replace("\"", "\\\"");
            json.append(i > 0 ? "," : "").append("{\"title_var\":\"").append(title).append("\",\"")
                    .append(key).append("\":").append(Integer.parseInt(sorted.get(i)[column])).append('}');
        }
        return json.append(']').toString();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return query;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("statistics server on 127.0.0.1:" + args[0]);
    }
}
