// Stand-in for Minecraft (not served by any registry): the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    RED,
    GREEN,
    YELLOW,
    AQUA
}
