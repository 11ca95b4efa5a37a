// Stand-in for Minecraft (not served by any registry): a thing in the world with an id.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
