// Stand-in for Minecraft (not served by any registry): an online player and its permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public final ServerCommonPacketListenerImpl connection;
    private final GameProfile profile;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile.id());
        this.profile = profile;
        this.connection = new ServerCommonPacketListenerImpl(server, profile);
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    /**
     * The level is a field, 0 until set; Minecraft takes it from the operator list.
     */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }
}
