// Stand-in for Minecraft (not served by any registry): the players online.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.values().stream()
                .filter(player -> player.getGameProfile().name().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /**
     * Only stores the player by id, without the join work Minecraft's player list does.
     */
    public void add(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    public void remove(UUID id) {
        players.remove(id);
    }
}
