/*
 * Resolves a player name to a UUID and display name by querying an HTTP profile service
 * asynchronously, with one service for Java and one for Bedrock. Each lookup rejects blank names
 * at once, builds a GET URL from a base address that a system property can replace, sends it on a
 * shared client, and turns the JSON reply into a LookupResult. Non-200 replies and unusable JSON
 * become error results, while transport failures leave the returned future completed
 * exceptionally. Java replies carry an undashed UUID; Bedrock replies carry a decimal XUID that is
 * packed into a UUID.
 */
package net.rensara.treevite.lookup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.rensara.treevite.data.Platform;

public final class ProfileLookup {
    /** System properties that point the lookups at another base address; read at each lookup. */
    public static final String JAVA_API_PROPERTY = "treeinvite.javaProfileApi";
    public static final String BEDROCK_API_PROPERTY = "treeinvite.bedrockProfileApi";

    /**
     * All lookups share this client; connecting is capped at 10 seconds, and each request adds its
     * own 10-second timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    private ProfileLookup() {
    }

    /**
     * Only BEDROCK goes to the Bedrock service; JAVA, UNKNOWN, SYSTEM and null all use the Java
     * lookup.
     */
    public static CompletableFuture<LookupResult> lookup(String name, Platform platform) {
        if (platform == Platform.BEDROCK) {
            return lookupBedrock(name);
        }
        return lookupJava(name);
    }

    public static CompletableFuture<LookupResult> lookupJava(String name) {
        if (name == null || name.isBlank()) {
            return CompletableFuture.completedFuture(LookupResult.error("Missing player name"));
        }
        // Encoding keeps reserved characters in the name from altering the request path.
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8);
        String url = System.getProperty(JAVA_API_PROPERTY, "https://api.mojang.com") + "/users/profiles/minecraft/" + encoded;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .GET()
            .build();

        // Only a received response is mapped; a failed send or a timeout is not caught and
        // completes the returned future exceptionally.
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() != 200) {
                    return LookupResult.error("Mojang lookup failed (HTTP " + response.statusCode() + ")");
                }
                String body = response.body();
                JsonObject obj = parseObject(body);
                if (obj == null) {
                    return LookupResult.error("Mojang lookup failed (invalid response)");
                }
                String id = getAsString(obj, "id");
                String displayName = getAsString(obj, "name");
                // A missing or malformed id gives an error result even when the name is present.
                UUID uuid = parseMojangUuid(id);
                if (uuid == null) {
                    return LookupResult.error("Mojang lookup failed (invalid UUID)");
                }
                return LookupResult.success(uuid, displayName, Platform.JAVA);
            });
    }

    public static CompletableFuture<LookupResult> lookupBedrock(String gamertag) {
        if (gamertag == null || gamertag.isBlank()) {
            return CompletableFuture.completedFuture(LookupResult.error("Missing player name"));
        }
        String encoded = URLEncoder.encode(gamertag, StandardCharsets.UTF_8);
        String url = System.getProperty(BEDROCK_API_PROPERTY, "https://api.geysermc.org") + "/v2/xbox/xuid/" + encoded;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .GET()
            .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() != 200) {
                    return LookupResult.error("Bedrock lookup failed (HTTP " + response.statusCode() + ")");
                }
                String body = response.body();
                JsonObject obj = parseObject(body);
                if (obj == null) {
                    return LookupResult.error("Bedrock lookup failed (invalid response)");
                }
                String xuid = getAsString(obj, "xuid");
                if (xuid == null) {
                    return LookupResult.error("Bedrock lookup failed (missing XUID)");
                }
                UUID uuid = bedrockUuidFromXuid(xuid);
                if (uuid == null) {
                    return LookupResult.error("Bedrock lookup failed (invalid XUID)");
                }
                String displayName = getAsString(obj, "display_name");
                // Uses the reply's display_name when present, otherwise the gamertag as typed.
                return LookupResult.success(uuid, displayName == null ? gamertag : displayName, Platform.BEDROCK);
            });
    }

    /**
     * Returns null for blank text, malformed JSON or JSON that is not an object, such as an array,
     * so callers need only one check.
     */
    private static JsonObject parseObject(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            return element.getAsJsonObject();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gives null for a missing key, a JSON null, or an element Gson cannot turn into a string,
     * such as an object.
     */
    private static String getAsString(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement element = obj.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            return element.getAsString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Inserts dashes into the 32-character form; for example 0123456789abcdef0123456789abcdef
     * becomes 01234567-89ab-cdef-0123-456789abcdef. Other lengths or non-hex characters give null.
     */
    private static UUID parseMojangUuid(String value) {
        if (value == null || value.length() != 32) {
            return null;
        }
        String dashed = value.substring(0, 8) + "-"
            + value.substring(8, 12) + "-"
            + value.substring(12, 16) + "-"
            + value.substring(16, 20) + "-"
            + value.substring(20);
        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Parses the XUID as decimal; for example 255 gives hex ff, padded to 00000000000000ff, then
     * UUID 00000000-0000-0000-0000-0000000000ff. Values needing more than 16 hex digits, or
     * non-numeric text, give null.
     */
    private static UUID bedrockUuidFromXuid(String xuid) {
        try {
            // The XUID as hex fills the low 64 bits of an otherwise zero UUID.
            BigInteger value = new BigInteger(xuid);
            String hex = value.toString(16);
            if (hex.length() > 16) {
                return null;
            }
            // %16s left-pads with spaces, which become zeros, giving exactly 16 digits split 4 and
            // 12 across the last two UUID groups.
            String padded = String.format("%16s", hex).replace(' ', '0');
            String uuidText = "00000000-0000-0000-" + padded.substring(0, 4) + "-" + padded.substring(4);
            return UUID.fromString(uuidText);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Holds either a success with UUID, name and platform, or an error with only a message and
     * UNKNOWN platform.
     */
    public static final class LookupResult {
        private final UUID uuid;
        private final String displayName;
        private final Platform platform;
        private final String error;

        private LookupResult(UUID uuid, String displayName, Platform platform, String error) {
            this.uuid = uuid;
            this.displayName = displayName;
            this.platform = platform;
            this.error = error;
        }

        public static LookupResult success(UUID uuid, String displayName, Platform platform) {
            return new LookupResult(uuid, displayName, platform, null);
        }

        public static LookupResult error(String message) {
            // A null message becomes generic text, so getError is never null on an error result.
            return new LookupResult(null, null, Platform.UNKNOWN, message == null ? "Lookup failed" : message);
        }

        /**
         * Success is judged by the UUID alone, not by the error field.
         */
        public boolean isSuccess() {
            return uuid != null;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Platform getPlatform() {
            return platform;
        }

        public String getError() {
            return error;
        }
    }
}
