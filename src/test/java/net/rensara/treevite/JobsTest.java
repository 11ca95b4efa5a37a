package net.rensara.treevite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, each through the stand-in server as it runs the mod. */
class JobsTest extends ServerHarness {
    static final String ALICE = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    void startRegistersCommandsAndSettlesTheMessagesFile() throws Exception {
        start();
        Path messages = dir.resolve("config/tree-invite-messages.json");
        assertTrue(Files.readString(messages).contains("\"success_setGlobalMaxInvites\": \"Set global max invites to {count}\""));
        for (String command : new String[] {"invite", "revokeinvite", "revokeallinvites", "setmaxinvites", "setglobalmaxinvites"}) {
            assertTrue(run(command).contains("Unknown or incomplete command"), command);
        }
        assertTrue(run("inviteinfo").contains("(System Root)'s Invite Info"));
        assertTrue(Files.exists(dir.resolve("world/tree-invite.db")));
        stop();

        Files.writeString(messages, Files.readString(messages).replace("Set global max invites to", "Allowance is now"));
        start();
        assertEquals("to Server: Allowance is now 2", run("setglobalmaxinvites 2").strip());
        stop();

        Files.writeString(messages, "{ not json");
        start();
        assertEquals("to Server: Set global max invites to 2", run("setglobalmaxinvites 2").strip());
    }
}
