// Stand-in for the user's own TV-guide server, which cannot be had here. Run it with
//   java stubs/HomeServer.java PORT [APK VERSION_CODE [VERSION_NAME]]
// from the project's root. It listens on 127.0.0.1 only and serves what the app asks of its
// server: api/health, api/playinfo?id=ID (now and next from stubs/guide.tsv and the current
// time), api/stream/ID.ts (the sample clip stubs/sample.ts) and, when started with an APK,
// api/android/release and the APK itself. Each request is printed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class HomeServer {
    static final Path DIR = Path.of("stubs");

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("stand-in server on http://127.0.0.1:" + args[0] + "/");
    }

    /** Starts the server on 127.0.0.1; the returned server runs until stopped. */
    public static HttpServer start(String[] args) throws IOException {
        Map<String, String[]> guide = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("guide.tsv"))) {
            if (!line.startsWith("#") && !line.isBlank()) guide.put(line.split("\t")[0], line.split("\t"));
        }
        Path apk = args.length > 2 ? Path.of(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI()
                    + " cookie=" + (ex.getRequestHeaders().getFirst("Cookie") != null));
            try {
                if (path.equals("/api/health")) {
                    send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/api/playinfo")) {
                    String query = ex.getRequestURI().getQuery();
                    String[] row = guide.get(query == null ? "" : query.replaceFirst("^id=", ""));
                    if (row == null) send(ex, 404, "text/plain", new byte[0]);
                    else send(ex, 200, "application/json", playinfo(row).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/api/stream/") && path.endsWith(".ts")
                        && guide.containsKey(path.substring(12, path.length() - 3))) {
                    send(ex, 200, "video/mp2t", Files.readAllBytes(DIR.resolve("sample.ts")));
                } else if (path.equals("/api/android/release") && apk != null) {
                    byte[] bytes = Files.readAllBytes(apk);
                    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                    String json = "{\"versionCode\":" + Long.parseLong(args[2]) + ",\"versionName\":\""
                            + (args.length > 3 ? args[3] : args[2]) + "\",\"url\":\"api/android/app.apk\",\"size\":"
                            + bytes.length + ",\"sha256\":\"" + sha + "\"}";
                    send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/api/android/app.apk") && apk != null) {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** Now and next for a guide row: the day's programmes repeat from midnight UTC. */
    static String playinfo(String[] row) {
        List<String> shows = List.of(row).subList(3, row.length);
        long cycle = 0;
        for (String show : shows) cycle += 60L * Long.parseLong(show.split("=")[1]);
        long now = System.currentTimeMillis() / 1000;
        long start = now - now % 86400;
        start += (now - start) / cycle * cycle;
        for (int i = 0; ; i = (i + 1) % shows.size()) {
            long stop = start + 60L * Long.parseLong(shows.get(i).split("=")[1]);
            if (stop > now) {
                String next = shows.get((i + 1) % shows.size());
                return "{\"now\":" + programme(shows.get(i), start) + ",\"next\":" + programme(next, stop) + "}";
            }
            start = stop;
        }
    }

    static String programme(String show, long start) {
        String[] parts = show.split("=");
        return "{\"title\":\"" + parts[0] + "\",\"start\":" + start + ",\"stop\":"
                + (start + 60L * Long.parseLong(parts[1])) + "}";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
