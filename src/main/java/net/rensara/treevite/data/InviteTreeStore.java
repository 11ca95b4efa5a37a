/*
 * Persists an invite tree in a JDBC database as three tables: a settings row, one row per node,
 * and one row per inviter-to-invitee edge. open connects with auto-commit off and creates any
 * missing tables. load and save each run as one transaction ended by commit or rollback. load
 * reads settings, then nodes, then edges, while save deletes every row and writes the whole tree
 * back. All methods share the single connection that close releases.
 */
package net.rensara.treevite.data;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.rensara.treevite.TreeInvite;

public final class InviteTreeStore implements AutoCloseable {
    /**
     * Auto-commit is off, so no write reaches the database until load or save commits.
     */
    private final Connection connection;

    private InviteTreeStore(Connection connection) {
        this.connection = connection;
    }

    public static InviteTreeStore open(MinecraftServer server) throws SQLException {
        DatabaseConfig config = DatabaseConfig.load(server);
        Connection conn;
        // A null or blank user connects with the URL alone; otherwise the user and password are
        // passed alongside it.
        if (config.getUser() == null || config.getUser().isBlank()) {
            conn = DriverManager.getConnection(config.getUrl());
        } else {
            conn = DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
        }
        // If turning off auto-commit or creating the schema fails, the connection is closed before
        // rethrowing, so a failed open leaves no connection behind.
        try {
            conn.setAutoCommit(false);
            InviteTreeStore store = new InviteTreeStore(conn);
            // open issues no commit of its own; the first load or save commit ends the transaction
            // these schema statements ran in.
            store.ensureSchema();
            return store;
        } catch (SQLException ex) {
            conn.close();
            throw ex;
        }
    }

    /**
     * SQL errors are rolled back and thrown, so a partly read tree is never returned.
     */
    public InviteTree load() throws SQLException {
        InviteTree tree = new InviteTree();
        try {
            // The schema statements are repeated so load still works if tables were dropped after
            // open.
            ensureSchema();
            loadSettings(tree);
            loadNodes(tree);
            // Edges come last so that named nodes already exist when edge endpoints are looked up.
            loadEdges(tree);
            // Commit ends the read transaction so the next load or save starts a fresh one.
            connection.commit();
        } catch (SQLException ex) {
            rollbackQuietly();
            throw ex;
        }
        tree.ensureRoot();
        return tree;
    }

    /**
     * Replaces the stored tree wholesale, deleting and rewriting all rows in one transaction. A
     * SQLException is logged and rolled back rather than thrown, so the previous rows stay and the
     * caller receives no error.
     */
    public void save(InviteTree tree) {
        try {
            tree.ensureRoot();
            ensureSchema();
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM settings");
                statement.executeUpdate("DELETE FROM nodes");
                statement.executeUpdate("DELETE FROM edges");
            }
            saveSettings(tree);
            saveNodes(tree);
            saveEdges(tree);
            connection.commit();
        } catch (SQLException ex) {
            TreeInvite.LOGGER.error("Failed to save invite tree to SQL", ex);
            rollbackQuietly();
        }
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException ex) {
            TreeInvite.LOGGER.error("Failed to close invite tree database", ex);
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so it can run on open, load and save without error; the
     * two indexes cover lookups by either edge column.
     */
    private void ensureSchema() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS nodes (uuid TEXT PRIMARY KEY, display_name TEXT, platform TEXT, max_override INTEGER, invite_day TEXT, invites_used INTEGER)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS edges (inviter_uuid TEXT NOT NULL, invitee_uuid TEXT NOT NULL, PRIMARY KEY (inviter_uuid, invitee_uuid))");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_edges_inviter ON edges(inviter_uuid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_edges_invitee ON edges(invitee_uuid)");
        }
    }

    /**
     * Reads only the globalMaxInvites key. A missing row or a NULL, blank or non-integer value
     * keeps the tree's default; for example "12" sets 12, while "12.5" is ignored.
     */
    private void loadSettings(InviteTree tree) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM settings WHERE key = ?")) {
            statement.setString(1, "globalMaxInvites");
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    String value = result.getString(1);
                    if (value != null && !value.isBlank()) {
                        try {
                            tree.setGlobalMaxInvites(Integer.parseInt(value));
                        } catch (NumberFormatException ignored) {
                            // Preserve default on parse failure.
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows with a blank or unparsable uuid are skipped; other bad columns fall back to defaults
     * instead of failing the load.
     */
    private void loadNodes(InviteTree tree) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT uuid, display_name, platform, max_override, invite_day, invites_used FROM nodes")
        ) {
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String uuidText = result.getString(1);
                    if (uuidText == null || uuidText.isBlank()) {
                        continue;
                    }
                    UUID id;
                    try {
                        id = UUID.fromString(uuidText);
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }
                    String displayName = result.getString(2);
                    String platformText = result.getString(3);
                    Platform platform = parsePlatform(platformText);
                    Node node = new Node(id, displayName, platform);

                    Integer override = null;
                    // getInt returns 0 for SQL NULL, so getObject is checked first to keep NULL as
                    // a null override rather than an override of 0.
                    Object overrideRaw = result.getObject(4);
                    if (overrideRaw != null) {
                        override = result.getInt(4);
                    }
                    node.setMaxInvitesOverride(override);

                    String inviteDay = result.getString(5);
                    // Expects the ISO yyyy-MM-dd text that saveNodes writes with
                    // LocalDate.toString; unparsable text leaves the day unset.
                    if (inviteDay != null && !inviteDay.isBlank()) {
                        try {
                            node.setInviteDay(LocalDate.parse(inviteDay));
                        } catch (Exception ignored) {
                            // Leave invite day unset on parse failure.
                        }
                    }
                    // A NULL invites_used reads as 0 through getInt.
                    node.setInvitesUsed(result.getInt(6));
                    node.normalize();
                    tree.addNode(node);
                }
            }
        }
    }

    /**
     * A blank or malformed UUID on either side drops only that edge.
     */
    private void loadEdges(InviteTree tree) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT inviter_uuid, invitee_uuid FROM edges")
        ) {
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    UUID inviterId = parseUuid(result.getString(1));
                    UUID inviteeId = parseUuid(result.getString(2));
                    if (inviterId == null || inviteeId == null) {
                        continue;
                    }
                    // Both endpoints are requested from the tree with a null name and UNKNOWN
                    // platform before linking, so an edge can name players that have no nodes row.
                    tree.getOrCreateNode(inviterId, null, Platform.UNKNOWN);
                    tree.getOrCreateNode(inviteeId, null, Platform.UNKNOWN);
                    tree.addInviteEdge(inviterId, inviteeId);
                }
            }
        }
    }

    /**
     * Stores the value as decimal text, the form loadSettings parses back with Integer.parseInt.
     */
    private void saveSettings(InviteTree tree) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO settings (key, value) VALUES (?, ?)")
        ) {
            statement.setString(1, "globalMaxInvites");
            statement.setString(2, String.valueOf(tree.getGlobalMaxInvites()));
            statement.executeUpdate();
        }
    }

    /**
     * All nodes go into one batch executed once; because save has emptied the table, a duplicate
     * id from the tree would fail the batch and save would roll back.
     */
    private void saveNodes(InviteTree tree) throws SQLException {
        String sql = "INSERT INTO nodes (uuid, display_name, platform, max_override, invite_day, invites_used) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Node node : tree.getNodes()) {
                statement.setString(1, node.getId().toString());
                statement.setString(2, node.getDisplayName());
                // A null platform is stored as UNKNOWN, the same value parsePlatform returns for
                // missing text.
                statement.setString(3, node.getPlatform() == null ? Platform.UNKNOWN.name() : node.getPlatform().name());
                if (node.getMaxInvitesOverride() == null) {
                    // A null override is written as SQL NULL so loadNodes restores it as null, not
                    // 0.
                    statement.setNull(4, Types.INTEGER);
                } else {
                    statement.setInt(4, node.getMaxInvitesOverride());
                }
                if (node.getInviteDay() == null) {
                    statement.setNull(5, Types.VARCHAR);
                } else {
                    statement.setString(5, node.getInviteDay().toString());
                }
                statement.setInt(6, node.getInvitesUsed());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Edges are taken only from each node's invitee set; inviter sets are not written.
     */
    private void saveEdges(InviteTree tree) throws SQLException {
        String sql = "INSERT INTO edges (inviter_uuid, invitee_uuid) VALUES (?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Node node : tree.getNodes()) {
                for (UUID inviteeId : node.getInvitees()) {
                    statement.setString(1, node.getId().toString());
                    statement.setString(2, inviteeId.toString());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Logs a failed rollback instead of throwing, so the caller's original exception is the one
     * that propagates.
     */
    private void rollbackQuietly() {
        try {
            connection.rollback();
        } catch (SQLException ex) {
            TreeInvite.LOGGER.error("Failed to rollback invite tree database", ex);
        }
    }

    /**
     * Trims and upper-cases before matching, so " bedrock " gives BEDROCK; null, blank or
     * unrecognized text gives UNKNOWN rather than failing the row.
     */
    private static Platform parsePlatform(String platformText) {
        if (platformText == null || platformText.isBlank()) {
            return Platform.UNKNOWN;
        }
        try {
            return Platform.valueOf(platformText.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return Platform.UNKNOWN;
        }
    }

    /**
     * Returns null instead of throwing so loadEdges can skip the row.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Resolves tree-invite.db in the root folder of the server's world.
     */
    public static Path defaultSqlitePath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("tree-invite.db");
    }
}
