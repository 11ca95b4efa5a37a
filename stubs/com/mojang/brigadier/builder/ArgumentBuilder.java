// Stand-in for Brigadier (not served by Maven Central): one builder serves as both the literal and
// the argument node of a command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    /** Null for a literal. */
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    private ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public static <S> ArgumentBuilder<S> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <S> ArgumentBuilder<S> argument(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that takes the word: a literal of that name first, then the first argument that
     * parses it (its value is put into arguments). Null when none does; an argument's parse error
     * is thrown when no other child takes the word.
     */
    public ArgumentBuilder<S> child(String word, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S> child : children) {
            if (child.type == null && child.name.equals(word) && child.requirement.test(source)) {
                return child;
            }
        }
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S> child : children) {
            if (child.type == null || !child.requirement.test(source)) {
                continue;
            }
            try {
                arguments.put(child.name, child.type.parse(word));
                return child;
            } catch (CommandSyntaxException ex) {
                error = ex;
            }
        }
        if (error != null) {
            throw error;
        }
        return null;
    }
}
