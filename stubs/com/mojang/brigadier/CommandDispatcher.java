// Stand-in for Brigadier (not served by Maven Central): holds the registered command trees and
// parses a command line word by word against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = ArgumentBuilder.literal("");

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Words are split on spaces. A command the source may not use reads as unknown; a missing or
     * extra word is an error, and an argument that does not parse gives its own message.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        for (int i = 0; i < words.length; i++) {
            ArgumentBuilder<S> next = node.child(words[i], source, arguments);
            if (next == null) {
                throw new CommandSyntaxException(i == 0
                        ? "Unknown command: " + words[0]
                        : "Incorrect argument for command: " + words[i]);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
