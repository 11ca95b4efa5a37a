// Stand-in for the Mojang and GeyserMC profile services, which cannot be reached here: serves the
// same two look-ups on 127.0.0.1 from a profiles file whose lines are "java NAME UUID" or
// "bedrock GAMERTAG XUID". Names match without regard to case; an unknown name gets 404.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ProfileService {
    private ProfileService() {
    }

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(Path profiles, int port) throws IOException {
        // Profiles are read once, when the service starts, so later edits to the file are not
        // served, and a repeated platform and name keeps its last line.
        Map<String, Map<String, String[]>> byPlatform = new HashMap<>();
        for (String line : Files.readAllLines(profiles)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                byPlatform.computeIfAbsent(fields[0].toLowerCase(Locale.ROOT), platform -> new HashMap<>())
                        .put(fields[1].toLowerCase(Locale.ROOT), fields);
            }
        }
        // Only the loopback address is bound, so the service answers on this machine alone.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String[] profile = find(byPlatform.get("java"), exchange);
            JsonObject body = new JsonObject();
            if (profile != null) {
                body.addProperty("id", profile[2].replace("-", ""));
                body.addProperty("name", profile[1]);
            }
            reply(exchange, profile == null ? null : body);
        });
        server.createContext("/v2/xbox/xuid/", exchange -> {
            String[] profile = find(byPlatform.get("bedrock"), exchange);
            JsonObject body = new JsonObject();
            if (profile != null) {
                body.addProperty("xuid", profile[2]);
            }
            reply(exchange, profile == null ? null : body);
        });
        server.start();
        return server;
    }

    private static String[] find(Map<String, String[]> profiles, HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return profiles == null ? null : profiles.get(name);
    }

    private static void reply(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = (body == null ? "{\"error\":\"Not Found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the profiles file and the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Profile service on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
