/*
 * Resolves the message templates from one of three sources, tried in order: an existing
 * config/tree-invite-messages.json under the server directory, then JSON fetched over HTTP from
 * the URL in the TREEINVITE_FETCH_CONFIG_URL environment variable, then the built-in defaults. A
 * fetched or default config is written back to that file, so later loads read from disk and the
 * variable is only consulted while the file is missing. I/O, JSON syntax, fetch and save failures
 * are logged and answered with a fresh Config instead of an exception.
 */
package net.rensara.treevite.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.rensara.treevite.TreeInvite;

public class ConfigLoader {
  private static final String CONFIG_DIR = "config";
  private static final String CONFIG_FILE = "tree-invite-messages.json";
  private static final String ENV_URL = "TREEINVITE_FETCH_CONFIG_URL";
  /**
   * Shared by reading and writing; pretty printing writes the saved file indented, one field per
   * line.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * Load config from disk. If missing and env var is set, fetch from URL and store locally.
   * If missing and no env var, create defaults and store.
   */
  public static Config load(Path serverDirectory) {
    Path configDir = serverDirectory.resolve(CONFIG_DIR);
    Path configPath = configDir.resolve(CONFIG_FILE);

    // Try to load from disk first
    if (Files.exists(configPath)) {
      try (FileReader reader = new FileReader(configPath.toFile())) {
        // An empty file parses to null and gets the defaults, as bad JSON does.
        return Objects.requireNonNullElseGet(GSON.fromJson(reader, Config.class), Config::new);
      } catch (IOException | JsonSyntaxException e) {
        // A broken file is left in place rather than overwritten with defaults, so it is read
        // again, and falls back again, on every load until it parses.
        TreeInvite.LOGGER.warn("Failed to load config from {}, using defaults", configPath, e);
        return new Config();
      }
    }

    // Check for remote URL in environment variable
    String remoteUrl = System.getenv(ENV_URL);
    // An unset or whitespace-only variable counts as absent and leads to the defaults.
    if (remoteUrl != null && !remoteUrl.isBlank()) {
      TreeInvite.LOGGER.info("Fetching remote config from {}", remoteUrl);
      try {
        Config config = fetchConfigFromUrl(remoteUrl);
        ensureConfigDirExists(configDir);
        // Saving happens only after a successful fetch and parse, so a failed fetch leaves no file
        // and the next load tries the URL again.
        saveConfigToFile(config, configPath);
        return config;
      } catch (Exception e) {
        TreeInvite.LOGGER.warn("Failed to fetch remote config from {}, using defaults", remoteUrl, e);
        return new Config();
      }
    }

    // No remote URL, create and save defaults
    Config defaultConfig = new Config();
    try {
      ensureConfigDirExists(configDir);
      saveConfigToFile(defaultConfig, configPath);
    } catch (IOException e) {
      TreeInvite.LOGGER.warn("Failed to save default config, using in-memory defaults", e);
    }
    return defaultConfig;
  }

  private static Config fetchConfigFromUrl(String url) throws IOException, InterruptedException {
    HttpClient httpClient = HttpClient.newHttpClient();
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .GET()
        .build();

    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

    // Only status 200 is accepted; any other code, including other 2xx codes, fails with the body
    // text in the message.
    if (response.statusCode() != 200) {
      throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
    }

    // Keys missing from the remote JSON keep their constructor defaults; an empty body parses to
    // null and is rejected.
    Config config = GSON.fromJson(response.body(), Config.class);
    if (config == null) {
      throw new IOException("Empty config from " + url);
    }
    return config;
  }

  private static void saveConfigToFile(Config config, Path path) throws IOException {
    try (FileWriter writer = new FileWriter(path.toFile())) {
      GSON.toJson(config, writer);
    }
  }

  private static void ensureConfigDirExists(Path configDir) throws IOException {
    Files.createDirectories(configDir);
  }
}
