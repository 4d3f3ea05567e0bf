/*
 * Walks the tree from the root one word at a time, stores parsed arguments by name, and runs the
 * command of the final node.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for brigadier's CommandDispatcher: the command tree, and running a typed command. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public boolean knows(String first) {
        return root.getChildren().stream().anyMatch(n -> n.getName().equals(first));
    }

    /** Runs a command line (without the slash); throws when it does not parse. */
    public int execute(String input, S source) {
        Deque<String> words = new ArrayDeque<>(Arrays.asList(input.trim().split(" +")));
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (!words.isEmpty()) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.argument() == null) {
                    if (child.getName().equals(words.peek())) {
                        words.poll();
                        next = child;
                        break;
                    }
                } else {
                    Deque<String> attempt = new ArrayDeque<>(words);
                    try {
                        Object value = child.argument().parse(attempt);
                        arguments.put(child.getName(), value);
                        words = attempt;
                        next = child;
                        break;
                    } catch (RuntimeException notThis) {
                        // try the next child
                    }
                }
            }
            // Failures throw IllegalArgumentException here instead of brigadier's checked
            // CommandSyntaxException.
            if (next == null) throw new IllegalArgumentException("Incorrect argument for command at '" + words.peek() + "'");
            node = next;
        }
        if (node.getCommand() == null) throw new IllegalArgumentException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
