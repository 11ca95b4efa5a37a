// Stand-in for Minecraft (not served by any registry): builders for command trees and the admin
// permission level.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public final class Commands {
    public static final int LEVEL_ADMINS = 3;

    private Commands() {
    }

    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return ArgumentBuilder.literal(name);
    }

    public static ArgumentBuilder<CommandSourceStack> argument(String name, ArgumentType<?> type) {
        return ArgumentBuilder.argument(name, type);
    }
}
