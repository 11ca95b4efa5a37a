// Stand-in for Minecraft (not served by any registry): what clicking a chat message does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }
}
