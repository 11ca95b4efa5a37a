/*
 * Drives the mod end to end through ServerHarness: each test starts the server in its own
 * temporary folder, feeds it console and player lines through run or lookup, and checks the
 * printed replies, the live tree from TreeInvite.getTree and the SQLite file under world. Tests
 * that restart call stop and then start on the same folder, so files written by one start are read
 * by the next. Name lookups go to the profile service the harness opened. One test points the
 * lookup property at a closed port and puts it back in finally, because the property is JVM-wide
 * and later tests depend on it.
 */
package net.rensara.treevite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.Platform;
import net.rensara.treevite.lookup.ProfileLookup;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, then the error paths each job rests on, through the stand-in server. */
class JobsTest extends ServerHarness {
    /**
     * Raw UUIDs used as command arguments; STEVE and COOL_GAMER are also the ids the profile
     * service must hand back for the names Steve and CoolGamer, as the platform asserts in the
     * invite-by-name test check.
     */
    static final String ALICE = "123e4567-e89b-12d3-a456-426614174000";
    static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    static final String COOL_GAMER = "00000000-0000-0000-0009-01eed05d1001";
    static final String BOB = "00000000-0000-0000-0000-0000000000b0";
    static final String CAROL = "00000000-0000-0000-0000-0000000000c0";

    /**
     * Looked up on every call, so asserts made after a restart see whatever tree the running mod
     * holds at that moment.
     */
    static InviteTree tree() {
        return TreeInvite.getTree();
    }

    @Test
    void startRegistersCommandsAndSettlesTheMessagesFile() throws Exception {
        start();
        Path messages = dir.resolve("config/tree-invite-messages.json");
        assertTrue(Files.readString(messages).contains("\"success_setGlobalMaxInvites\": \"Set global max invites to {count}\""));
        // Run bare, each command must fail as incomplete rather than unknown, which proves its
        // literal was registered; the dispatcher reports unknown only for a first word that no
        // child takes.
        for (String command : new String[] {"invite", "revokeinvite", "revokeallinvites", "setmaxinvites", "setglobalmaxinvites"}) {
            assertTrue(run(command).contains("Unknown or incomplete command"), command);
        }
        // From the console with no name given, the info block is the root's.
        assertTrue(run("inviteinfo").contains("(System Root)'s Invite Info"));
        assertTrue(Files.exists(dir.resolve("world/tree-invite.db")));
        stop();

        // The edited template is read on the next start, and {count} is still filled in, giving
        // "Allowance is now 2".
        Files.writeString(messages, Files.readString(messages).replace("Set global max invites to", "Allowance is now"));
        start();
        assertEquals("to Server: Allowance is now 2", run("setglobalmaxinvites 2").strip());
        stop();

        // Both invalid JSON and an empty file fall back to the default template rather than
        // stopping the start.
        for (String broken : new String[] {"{ not json", ""}) {
            Files.writeString(messages, broken);
            start();
            assertEquals("to Server: Set global max invites to 2", run("setglobalmaxinvites 2").strip());
            stop();
        }
    }

    @Test
    void startFetchesAMissingMessagesFileFromTheUrl() throws Exception {
        HttpServer remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // an empty answer is a failed fetch: the defaults are used and nothing is saved
        String[] bodies = {"", "{\"success_setGlobalMaxInvites\": \"Fetched {count}\"}"};
        // Each request takes the next body in order, so the first server run gets the empty answer
        // and the second gets the template.
        AtomicInteger served = new AtomicInteger();
        remote.createContext("/", exchange -> {
            byte[] body = bodies[served.getAndIncrement()].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        remote.start();
        // The server runs in a child JVM with the same classpath because the fetch URL is read
        // from an environment variable, which a running JVM cannot set for itself; stderr is
        // dropped so it cannot fill the pipe.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.StandInServer", dir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("TREEINVITE_FETCH_CONFIG_URL", "http://127.0.0.1:" + remote.getAddress().getPort() + "/");
        // The first run's fetch fails and saves nothing, so the file is still missing and the
        // second run fetches again, this time getting the template.
        for (String expected : new String[] {"Set global max invites to 2", "Fetched 2"}) {
            Process process = builder.start();
            // Closing stdin after the two lines sends end of input, and the stop line ends the
            // process so that readAllBytes returns.
            try (OutputStream in = process.getOutputStream()) {
                in.write("setglobalmaxinvites 2\nstop\n".getBytes(StandardCharsets.UTF_8));
            }
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(out.contains("to Server: " + expected), out);
        }
        remote.stop(0);
        assertTrue(Files.readString(dir.resolve("config/tree-invite-messages.json")).contains("Fetched {count}"));
    }

    @Test
    void joinGateLetsOnlyInvitedPlayersIn() throws Exception {
        start();
        // The kick message quotes the name that was refused, so the player knows what to ask a
        // friend to type.
        assertEquals("Mallory was disconnected: You are not whitelisted! Ask a friend to run /invite Mallory",
                run("join Mallory " + BOB).strip());
        run("invite " + ALICE);
        assertEquals("Alice joined the game", run("join Alice " + ALICE).strip());
    }

    @Test
    void inviteByUuidAndByNameUsesAnInviteAndSaves() throws Exception {
        start();
        // The "Alice:" prefix runs a line as player Alice, who must first be invited by the
        // console and then join.
        run("invite " + ALICE, "join Alice " + ALICE);
        // Invites by name wait on the profile service, so lookup waits up to ten seconds for the
        // reply task.
        assertEquals("to Alice: Invited Steve", lookup("Alice: invite Steve").strip());
        assertEquals("to Alice: Invited CoolGamer", lookup("Alice: invite CoolGamer bedrock").strip());
        assertEquals(Platform.JAVA, tree().getNode(UUID.fromString(STEVE)).getPlatform());
        assertEquals(Platform.BEDROCK, tree().getNode(UUID.fromString(COOL_GAMER)).getPlatform());
        assertEquals(2, tree().getNode(UUID.fromString(ALICE)).getInvitesUsed());
        // Root to Alice plus Alice's two invites makes 3 rows; reading the file while the server
        // runs shows each invite is written at once, not only at stop.
        try (Connection sql = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("world/tree-invite.db"));
             ResultSet edges = sql.createStatement().executeQuery("SELECT COUNT(*) FROM edges")) {
            assertEquals(3, edges.getInt(1));
        }
    }

    @Test
    void inviteRefusesSelfRepeatsPlatformWithUuidAndFailedLookups() throws Exception {
        start();
        run("invite " + ALICE, "join Alice " + ALICE, "Alice: invite " + BOB);
        assertEquals("to Alice (failure): You cannot invite yourself", run("Alice: invite " + ALICE).strip());
        // A repeat invite is not flagged as a failure, yet it uses no allowance, so the count
        // stays at 1.
        assertEquals("to Alice: That player is already invited by you", run("Alice: invite " + BOB).strip());
        assertEquals(1, tree().getNode(UUID.fromString(ALICE)).getInvitesUsed());
        assertEquals("to Alice (failure): Cannot specify platform given raw UUID", run("Alice: invite " + CAROL + " java").strip());
        assertEquals("to Alice (failure): Mojang lookup failed (HTTP 404)", lookup("Alice: invite Nobody").strip());
        // Nothing listens on port 1, so the connection is refused.
        System.setProperty(ProfileLookup.JAVA_API_PROPERTY, "http://127.0.0.1:1");
        try {
            assertEquals("to Alice (failure): Lookup failed: java.net.ConnectException", lookup("Alice: invite Bob").strip());
        } finally {
            System.setProperty(ProfileLookup.JAVA_API_PROPERTY, profilesUrl);
        }
    }

    @Test
    void revokeInviteKicksWhoIsLeftUnreachable() throws Exception {
        start();
        run("invite " + ALICE, "join Alice " + ALICE, "Alice: invite " + BOB, "join Bob " + BOB);
        // Alice loses her only inviter, and Bob was reached only through Alice, so both are kicked
        // and the report counts 2.
        String out = run("revokeinvite " + ALICE);
        assertTrue(out.contains("Alice was disconnected: You are no longer whitelisted"), out);
        assertTrue(out.contains("Bob was disconnected: You are no longer whitelisted"), out);
        assertTrue(out.contains("to Server: There are currently 2 unreachable entries"), out);
        assertFalse(tree().isWhitelisted(UUID.fromString(BOB)));
    }

    @Test
    void revokeInviteResolvesNamesAndRefusesOthersInvites() throws Exception {
        start();
        // The console invites Steve on both platforms, so the name now matches two nodes.
        lookup("invite Steve");
        lookup("invite Steve bedrock");
        run("invite " + ALICE, "join Alice " + ALICE);
        // Alice never invited Steve, so revoking him by raw UUID is refused even though he is in
        // the tree.
        assertEquals("to Alice (failure): You did not invite that player", run("Alice: revokeinvite " + STEVE).strip());
        assertEquals("to Server (failure): Player exists on both platforms; specify Java or Bedrock", run("revokeinvite Steve").strip());
        assertEquals("to Server (failure): Player is not in the invite tree", lookup("revokeinvite Alex").strip());
        // Only the Bedrock Steve goes, and he alone is unreachable; the Java Steve checked below
        // is still whitelisted.
        assertEquals("to Server: Revoked invite for Steve\nto Server: There are currently 1 unreachable entry",
                run("revokeinvite Steve bedrock").strip());
        assertTrue(tree().isWhitelisted(UUID.fromString(STEVE)));
    }

    @Test
    void revokeAllInvitesRemovesEveryEdgeToThePlayer() throws Exception {
        start();
        // Bob ends up with two inviters, the root and Alice, so removing one edge alone would
        // leave him reachable.
        run("invite " + ALICE, "invite " + BOB, "join Alice " + ALICE, "Alice: invite " + BOB, "join Bob " + BOB);
        String out = run("revokeallinvites " + BOB);
        assertTrue(out.contains("Bob was disconnected: You are no longer whitelisted"), out);
        assertTrue(out.contains("to Server: There are currently 1 unreachable entry"), out);
        assertTrue(tree().getNode(UUID.fromString(BOB)).getInviters().isEmpty());
        assertTrue(tree().isWhitelisted(UUID.fromString(ALICE)));
    }

    @Test
    void inviteInfoShowsABlockForEveryMatchingName() throws Exception {
        start();
        run("invite " + ALICE, "join Alice " + ALICE);
        lookup("Alice: invite Steve");
        lookup("Alice: invite Steve bedrock");
        // Alice was invited by raw UUID, so her platform is UNKNOWN; the limit of 4 is the global
        // value at a fresh start, since nothing here sets it.
        assertEquals("""
                to Alice: ===== Alice's Invite Info ======
                to Alice: Platform: UNKNOWN
                to Alice: Invited by: (System Root)
                to Alice: Invited: Steve, Steve
                to Alice: Invites Used Today: 2/4
                to Alice: ================================
                """, run("Alice: inviteinfo"));
        String steve = run("inviteinfo Steve");
        assertTrue(steve.contains("Platform: JAVA") && steve.contains("Platform: BEDROCK"), steve);
        // Splitting on the phrase gives one more piece than there are matches, so 2 means one
        // block for each Steve.
        assertEquals(2, steve.split("Invited by: Alice").length - 1);
        assertEquals("to Server (failure): Player is not in the invite tree", run("inviteinfo Nobody").strip());
    }

    @Test
    void setMaxInvitesOverridesTheGlobalLimitForOnePlayer() throws Exception {
        start();
        lookup("invite Steve");
        lookup("invite Steve bedrock");
        // Ambiguity is reported before the limit is applied; the platform word picks one of the
        // two nodes.
        assertEquals("to Server (failure): Player name is ambiguous; specify Java or Bedrock", run("setmaxinvites Steve 1").strip());
        assertEquals("to Server (failure): Player is not in the invite tree", run("setmaxinvites Nobody 1").strip());
        // The bound of 0 on the limit argument rejects -1 while the command is still being parsed.
        assertTrue(run("setmaxinvites Steve java -1").contains("Integer must not be less than 0, found -1"));
        assertEquals("to Server: Set max invites for Steve to 1", run("setmaxinvites Steve java 1").strip());
        // With the global limit at 0, Steve's override of 1 still lets him make exactly one
        // invite.
        run("setglobalmaxinvites 0", "join Steve " + STEVE);
        assertEquals("to Steve: Invited " + BOB + " (unknown)", run("Steve: invite " + BOB).strip());
        assertTrue(run("Steve: invite " + CAROL).contains("Invite limit reached (1/1)"));
    }

    @Test
    void setGlobalMaxInvitesLimitsEveryInviter() throws Exception {
        start();
        assertTrue(run("setglobalmaxinvites -1").contains("Integer must not be less than 0, found -1"));
        run("setglobalmaxinvites 1", "invite " + ALICE, "join Alice " + ALICE, "Alice: invite " + BOB);
        // The refusal shows the date of the next reset in the system zone followed by 02:00.
        String reset = InviteTree.nextResetTime(Instant.now(), ZoneId.systemDefault()).toLocalDate() + " 02:00";
        assertEquals("to Alice (failure): Invite limit reached (1/1). Resets at " + reset, run("Alice: invite " + CAROL).strip());
        assertEquals(1, tree().getGlobalMaxInvites());
    }

    @Test
    void adminCommandsNeedLevelThreeAndWarnEachCallerOnce() throws Exception {
        start();
        // A random id cannot clash with the fixed players that the other tests use.
        String dave = UUID.randomUUID().toString();
        run("invite " + dave, "join Dave " + dave);
        String out = run("Dave: setglobalmaxinvites 2");
        assertTrue(out.contains("to Dave (failure): Permissions API not present"), out);
        assertTrue(out.contains("Unknown command: setglobalmaxinvites"), out);
        // The permissions warning appears only on Dave's first admin command; after that he gets
        // just the unknown-command error.
        assertEquals("to Dave (failure): Unknown command: revokeallinvites", run("Dave: revokeallinvites " + ALICE).strip());
        run("op Dave");
        assertEquals("to Dave: Set global max invites to 2", run("Dave: setglobalmaxinvites 2").strip());
        // The console passes the level check without being made an op.
        assertTrue(run("setglobalmaxinvites 3").contains("to Server: Set global max invites to 3"));
    }

    @Test
    void treeSurvivesAStopAndANewStart() throws Exception {
        start();
        run("invite " + ALICE);
        tree().setGlobalMaxInvites(7); // no command saves this; only the stop does
        stop();
        start();
        assertEquals("Alice joined the game", run("join Alice " + ALICE).strip());
        assertEquals(7, tree().getGlobalMaxInvites());
        stop();

        // a load that fails part way keeps no store, so nothing overwrites the stored rows
        try (Connection sql = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("world/tree-invite.db"))) {
            sql.createStatement().executeUpdate("ALTER TABLE edges RENAME COLUMN invitee_uuid TO invitee");
        }
        start();
        assertNull(TreeInvite.getStore());
    }

    @Test
    void databaseConfigWithUserAndPasswordIsHonoured() throws Exception {
        String url = System.getenv("TREEINVITE_TEST_PG_URL");
        // Skipped, not failed, when no PostgreSQL server is named.
        assumeTrue(url != null, "no PostgreSQL named by TREEINVITE_TEST_PG_URL");
        Path config = dir.resolve("config/tree-invite-database.json");
        Files.createDirectories(config.getParent());
        // The password slot is left to format so that the second write can swap in a wrong one.
        String json = "{\"url\": \"" + url + "\", \"user\": \"" + System.getenv("TREEINVITE_TEST_PG_USER") + "\", \"password\": \"%s\"}";
        Files.writeString(config, String.format(json, System.getenv("TREEINVITE_TEST_PG_PASSWORD")));
        start();
        run("invite " + ALICE);
        stop();
        start();
        assertEquals("Alice joined the game", run("join Alice " + ALICE).strip());
        stop();
        // No SQLite file appears, so the configured URL, user and password were used.
        assertFalse(Files.exists(dir.resolve("world/tree-invite.db")));

        Files.writeString(config, String.format(json, "wrong"));
        start();
        // With the wrong password, Alice's stored invite is not seen, so she is refused.
        assertTrue(run("join Alice " + ALICE).contains("not whitelisted"));
    }
}
