// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new CopyOnWriteArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // Appends the tree as a new root; Brigadier instead merges a root of the same name into
        // the one already registered.
        roots.add(command);
        return command;
    }

    /**
     * Runs a command line (without its leading slash) for the source: words are matched against
     * the tree, literals before arguments, skipping nodes whose requirement the source fails.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Splitting on whitespace means one argument never spans words or quotes, unlike
        // Brigadier, whose StringReader lets quoted and greedy strings do so.
        String[] words = input.trim().split("\\s+");
        Map<String, Object> args = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : level) {
                if (child instanceof LiteralArgumentBuilder<?> lit && lit.literal.equals(word)
                        && child.requirement.test(source)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                CommandSyntaxException firstError = null;
                for (ArgumentBuilder<S, ?> child : level) {
                    if (child instanceof RequiredArgumentBuilder<?, ?> arg && child.requirement.test(source)) {
                        try {
                            args.put(arg.name, arg.type.parse(word));
                            next = child;
                            break;
                        } catch (CommandSyntaxException e) {
                            if (firstError == null) firstError = e;
                        }
                    }
                }
                if (next == null && firstError != null) throw firstError;
            }
            if (next == null) {
                throw new CommandSyntaxException(node == null
                        ? "Unknown command: " + input
                        : "Incorrect argument for command at '" + word + "'");
            }
            node = next;
            level = node.children;
        }
        if (node == null || node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, args));
    }
}
