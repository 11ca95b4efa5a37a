// Stand-in for Minecraft (not served by any registry): a chat message's click action.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(clickEvent);
    }
}
