// Stand-in for Minecraft (not served by any registry): the connection of a player who is joining.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerConfigurationPacketListenerImpl(MinecraftServer server, GameProfile profile) {
        super(server, profile);
    }

    public GameProfile getOwner() {
        return profile;
    }
}
