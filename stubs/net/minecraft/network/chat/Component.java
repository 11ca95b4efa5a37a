// Stand-in for Minecraft (not served by any registry): a chat message.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this component and all that is appended to it. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
