// Stand-in for Minecraft (not served by any registry): a player's connection; a disconnect is
// printed by the server and takes the player offline.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final GameProfile profile;
    private boolean disconnected;

    public ServerCommonPacketListenerImpl(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public void disconnect(Component reason) {
        disconnected = true;
        server.getPlayerList().remove(profile.id());
        server.print(profile.name() + " was disconnected: " + reason.getString());
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}
