// Stand-in for Minecraft (not served by any registry): a chat message's style, which the stand-in
// server does not show.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return this;
    }
}
