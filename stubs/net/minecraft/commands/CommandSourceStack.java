// Stand-in for Minecraft (not served by any registry): who runs a command, the console (no entity)
// or a player, with a permission level. What is sent to it is printed by the server.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, String textName, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTextName() {
        return textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        server.print("to " + textName + ": " + message.get().getString());
    }

    public void sendFailure(Component message) {
        server.print("to " + textName + " (failure): " + message.getString());
    }
}
