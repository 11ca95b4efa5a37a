package net.rensara.treevite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.rensara.treevite.lookup.ProfileLookup;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.ProfileService;
import standin.StandInServer;

/**
 * Runs the mod in the stand-in server, in a fresh folder for each test, with name lookups going to
 * the stand-in profile service on a free local port.
 */
abstract class ServerHarness {
    static HttpServer profiles;
    static String profilesUrl;

    @TempDir
    Path dir;
    StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeAll
    static void startProfileService() throws Exception {
        profiles = ProfileService.start(Path.of("stubs/profiles.txt"), 0);
        profilesUrl = "http://127.0.0.1:" + profiles.getAddress().getPort();
        System.setProperty(ProfileLookup.JAVA_API_PROPERTY, profilesUrl);
        System.setProperty(ProfileLookup.BEDROCK_API_PROPERTY, profilesUrl);
    }

    @AfterAll
    static void stopProfileService() {
        profiles.stop(0);
    }

    @AfterEach
    void stopServer() {
        stop();
    }

    void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            server.handle(line);
            while (server.server.runNextTask(0)) {
                // tasks the line queued at once
            }
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs a line whose answer comes back from a profile lookup. */
    String lookup(String line) throws Exception {
        output.reset();
        server.handle(line);
        assertTrue(server.server.runNextTask(10_000), "no lookup result for " + line);
        return output.toString(StandardCharsets.UTF_8);
    }
}
