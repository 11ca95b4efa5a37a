/*
 * Tests InviteTree, InviteTreeStore and Messages directly, without the console loop. JUnit makes a
 * new instance for each test, so every test gets a fresh tree holding three JAVA nodes, a, b and
 * c, none of which has an inviter yet. Times come from at in one fixed zone, so the 02:00 reset
 * falls at the same instant on any machine.
 */
package net.rensara.treevite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.rensara.treevite.config.Messages;
import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.InviteTree.InviteLimitResult;
import net.rensara.treevite.data.InviteTreeStore;
import net.rensara.treevite.data.Node;
import net.rensara.treevite.data.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: reachability, the daily allowance, loading stored rows, messages. */
class RulesTest {
    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    static final UUID ROOT = InviteTree.ROOT_ID;
    final UUID a = UUID.randomUUID();
    final UUID b = UUID.randomUUID();
    final UUID c = UUID.randomUUID();
    final InviteTree tree = new InviteTree();

    /**
     * Nodes are created with a null name and no edges, so none is whitelisted until an edge from
     * the root reaches it.
     */
    RulesTest() {
        for (UUID id : new UUID[] {a, b, c}) {
            tree.getOrCreateNode(id, null, Platform.JAVA);
        }
    }

    static Instant at(int day, int hour, int minute) {
        return ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, ZONE).toInstant();
    }

    @Test
    void reachabilityFollowsEveryInviterAndEndsInCycles() {
        tree.addInviteEdge(ROOT, a);
        tree.addInviteEdge(ROOT, c);
        tree.addInviteEdge(a, b);
        tree.addInviteEdge(b, a);
        tree.addInviteEdge(c, b);
        // With root→c→b→a still standing, a stays reachable; once root→c goes too, the a↔b cycle
        // alone does not count, and all three are unreachable.
        tree.removeInviteEdge(ROOT, a);
        assertTrue(tree.isWhitelisted(a), "a is still reached through c, b");
        tree.removeInviteEdge(ROOT, c);
        assertEquals(Set.of(a, b, c), tree.findUnreachable());
        assertFalse(tree.isWhitelisted(b));
        assertFalse(tree.isWhitelisted(UUID.randomUUID()));
    }

    @Test
    void dailyAllowanceResetsAtTwoInTheServerZone() {
        // With a limit of 2, the uses at 01:00 and 01:30 pass and 01:59 is refused as 2/2; the
        // window closes at 02:00 that same day.
        tree.setGlobalMaxInvites(2);
        assertTrue(tree.tryConsumeInvite(a, at(17, 1, 0), ZONE).isAllowed());
        assertTrue(tree.tryConsumeInvite(a, at(17, 1, 30), ZONE).isAllowed());
        InviteLimitResult denied = tree.tryConsumeInvite(a, at(17, 1, 59), ZONE);
        assertFalse(denied.isAllowed());
        assertEquals(2, denied.getUsed());
        assertEquals(2, denied.getLimit());
        assertEquals(ZonedDateTime.of(2026, 12, 17, 2, 0, 0, 0, ZONE), denied.getNextReset());

        // At 02:00 a new window opens, so this use counts as 1 and the next reset is 02:00 the
        // following day.
        InviteLimitResult afterReset = tree.tryConsumeInvite(a, at(17, 2, 0), ZONE);
        assertTrue(afterReset.isAllowed());
        assertEquals(1, afterReset.getUsed());
        assertEquals(ZonedDateTime.of(2026, 12, 18, 2, 0, 0, 0, ZONE), afterReset.getNextReset());

        // The root is never limited, while an id with no node is always refused.
        assertTrue(tree.tryConsumeInvite(ROOT, at(17, 3, 0), ZONE).isAllowed());
        assertFalse(tree.tryConsumeInvite(UUID.randomUUID(), at(17, 3, 0), ZONE).isAllowed());
    }

    @Test
    void overrideTakesPrecedenceOverTheGlobalLimit() {
        tree.getNode(a).setMaxInvitesOverride(0);
        InviteLimitResult denied = tree.tryConsumeInvite(a, at(17, 12, 0), ZONE);
        assertFalse(denied.isAllowed());
        assertEquals(0, denied.getLimit());

        // A negative global limit refuses c, who has no override, while b's override of 1 allows
        // one invite and refuses the second.
        tree.setGlobalMaxInvites(-3);
        tree.getNode(b).setMaxInvitesOverride(1);
        assertFalse(tree.tryConsumeInvite(c, at(17, 12, 0), ZONE).isAllowed());
        assertTrue(tree.tryConsumeInvite(b, at(17, 12, 0), ZONE).isAllowed());
        assertFalse(tree.tryConsumeInvite(b, at(17, 12, 1), ZONE).isAllowed());
    }

    @Test
    void loadSkipsBadRowsAndKeepsTheRest(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("world"));
        MinecraftServer server = new MinecraftServer(dir, System.out);
        try (InviteTreeStore store = InviteTreeStore.open(server);
             Connection sql = DriverManager.getConnection("jdbc:sqlite:" + InviteTreeStore.defaultSqlitePath(server));
             Statement statement = sql.createStatement()) {
            // The first load creates the tables, so the raw inserts below have somewhere to go.
            store.load();
            statement.executeUpdate("INSERT INTO settings VALUES ('globalMaxInvites', 'many')");
            statement.executeUpdate("INSERT INTO nodes VALUES ('not-a-uuid', 'Ghost', 'JAVA', NULL, NULL, 0)");
            statement.executeUpdate("INSERT INTO nodes VALUES ('" + a + "', 'Alice', ' bedrock ', 2, 'yesterday', 1)");
            statement.executeUpdate("INSERT INTO nodes VALUES ('" + c + "', 'Carol', 'PIGLIN', NULL, '2026-12-17', 3)");
            statement.executeUpdate("INSERT INTO edges VALUES ('" + ROOT + "', '" + a + "')");
            statement.executeUpdate("INSERT INTO edges VALUES ('" + a + "', '')");
            statement.executeUpdate("INSERT INTO edges VALUES ('" + a + "', '" + b + "')");

            InviteTree loaded = store.load();
            // The unreadable setting is ignored, leaving 4; the node count is the root, a, b and
            // c, with b created from its edge, while the bad UUID row and the empty-invitee edge
            // are skipped.
            assertEquals(4, loaded.getGlobalMaxInvites());
            assertEquals(4, loaded.getNodes().size());
            Node alice = loaded.getNode(a);
            // The platform is trimmed and matched without regard to case; 'yesterday' is not a
            // date, so the invite day stays null; 'PIGLIN' maps to UNKNOWN.
            assertEquals(Platform.BEDROCK, alice.getPlatform());
            assertEquals(2, alice.getMaxInvitesOverride());
            assertNull(alice.getInviteDay());
            assertEquals(Platform.UNKNOWN, loaded.getNode(c).getPlatform());
            assertNull(loaded.getNode(c).getMaxInvitesOverride());
            assertEquals(3, loaded.getNode(c).getInvitesUsed());
            assertTrue(loaded.isWhitelisted(b));

            statement.executeUpdate("ALTER TABLE edges RENAME COLUMN invitee_uuid TO invitee");
            assertThrows(SQLException.class, store::load, "nodes without their edges are no tree");
        }
    }

    @Test
    void formatFillsEveryPlaceholderItHasAValueFor() {
        // A placeholder with no value stays as written, a null value becomes empty, and a repeated
        // name is filled every time.
        assertEquals("Invite limit reached (1/2). Resets at {reset}",
                Messages.format("Invite limit reached ({used}/{limit}). Resets at {reset}", "used", 1, "limit", 2));
        assertEquals("Bob and Bob, ", Messages.format("{p} and {p}, {q}", "p", "Bob", "q", null));
        assertEquals("{p}", Messages.format("{p}", Map.of()));
    }

    @Test
    void formatComponentKeepsTemplateOrderAndNeverRescansValues() {
        // Inserted text is not scanned again, so the "{count}" inside the player value stays
        // literal while the template's own {count} is still filled.
        assertEquals("{count} Bob, then 3", Messages.formatComponent("{player}, then {count}",
                "player", Component.literal("{count} Bob"), "count", Component.literal("3")).getString());
        assertEquals("Hi {player}!", Messages.formatComponent("Hi {player}!", Map.of()).getString());
    }
}
