package net.rensara.treevite.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.rensara.treevite.TreeInvite;

/**
 * Connection settings for InviteTreeStore, read from config/tree-invite-database.json under the
 * server directory (fields url, user and password). With no file, or a blank url, the store is the
 * SQLite file in the world folder and no user is given.
 */
public final class DatabaseConfig {
    private static final Gson GSON = new Gson();

    private String url;
    private String user;
    private String password;

    public static DatabaseConfig load(MinecraftServer server) {
        Path configPath = server.getServerDirectory().resolve("config").resolve("tree-invite-database.json");
        DatabaseConfig config = null;
        if (Files.exists(configPath)) {
            try (FileReader reader = new FileReader(configPath.toFile())) {
                config = GSON.fromJson(reader, DatabaseConfig.class);
            } catch (IOException | JsonSyntaxException e) {
                TreeInvite.LOGGER.warn("Failed to load database config from {}, using SQLite", configPath, e);
            }
        }
        if (config == null) {
            config = new DatabaseConfig();
        }
        if (config.url == null || config.url.isBlank()) {
            config.url = "jdbc:sqlite:" + InviteTreeStore.defaultSqlitePath(server);
            config.user = null;
        }
        return config;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
