// Stand-in for the Minecraft server and Fabric Loader (neither is served by a registry): loads the
// mods named in fabric.mod.json, fires the Fabric events a real server fires, and reads console
// lines. It is not the game: there is no world, network or client.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class StandInServer {
    /** As with a real loader, each mod is initialized once a process, however many servers run. */
    private static boolean modsInitialized;

    public final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Starts a server in the directory (its world in directory/world). */
    public StandInServer(Path directory, PrintStream out) throws IOException {
        initializeMods();
        Files.createDirectories(directory.resolve("world"));
        server = new MinecraftServer(directory, out);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    private static synchronized void initializeMods() throws IOException {
        if (modsInitialized) {
            return;
        }
        modsInitialized = true;
        try (Reader reader = new InputStreamReader(
                StandInServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitialize();
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot start a mod", ex);
        }
    }

    /**
     * One console line: "join NAME UUID", "op NAME", "NAME: COMMAND" (run by that online player) or
     * a command run by the console.
     */
    public void handle(String line) {
        String[] words = line.trim().split(" +", 2);
        if (words[0].equals("join") && words.length == 2 && words[1].contains(" ")) {
            String[] profile = words[1].split(" +");
            join(new GameProfile(UUID.fromString(profile[1]), profile[0]));
        } else if (words[0].equals("op") && words.length == 2) {
            ServerPlayer player = onlinePlayer(words[1]);
            if (player != null) {
                player.setPermissionLevel(4);
                server.print("Made " + words[1] + " a server operator");
            }
        } else if (words[0].endsWith(":") && words.length == 2) {
            String name = words[0].substring(0, words[0].length() - 1);
            ServerPlayer player = onlinePlayer(name);
            if (player != null) {
                run(new CommandSourceStack(server, player, name, player.getPermissionLevel()), words[1]);
            }
        } else if (!line.isBlank()) {
            run(new CommandSourceStack(server, null, "Server", 4), line.trim());
        }
    }

    private void join(GameProfile profile) {
        ServerConfigurationPacketListenerImpl handler = new ServerConfigurationPacketListenerImpl(server, profile);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(handler, server);
        if (!handler.isDisconnected()) {
            server.getPlayerList().add(new ServerPlayer(server, profile));
            server.print(profile.name() + " joined the game");
        }
    }

    private ServerPlayer onlinePlayer(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            server.print("No player named " + name + " is online");
        }
        return player;
    }

    private void run(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException ex) {
            source.sendFailure(Component.literal(ex.getMessage()));
        }
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    /**
     * Runs a server in the folder given (default "run") on standard input until "stop" or its end.
     * After each line, the tasks it queues (such as profile lookups) run before the next line.
     */
    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            standIn.handle(line);
            while (standIn.server.runNextTask(500)) {
                // drain what the line queued
            }
        }
        standIn.stop();
    }
}
