// Stand-in for Minecraft (not served by any registry): the server's folders, its players and the
// queue of tasks that run on the server thread. Messages for people are printed to its output.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path serverDirectory;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public MinecraftServer(Path serverDirectory, PrintStream out) {
        this.serverDirectory = serverDirectory;
        this.out = out;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** The world lives in the folder "world" of the server directory. */
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Queues the task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the next queued task on the calling thread, waiting for one up to the given time. */
    public boolean runNextTask(long timeoutMillis) throws InterruptedException {
        Runnable task = tasks.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    public void print(String line) {
        out.println(line);
    }
}
