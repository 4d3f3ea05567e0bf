package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Stand-in for brigadier's CommandNode: a literal word or an argument, its command and its children. */
public class CommandNode<S> {
    private final String name;
    @Nullable private final ArgumentType<?> argument;
    @Nullable private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, @Nullable ArgumentType<?> argument, @Nullable Command<S> command) {
        this.name = name;
        this.argument = argument;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public ArgumentType<?> argument() {
        return argument;
    }

    @Nullable
    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /**
     * A repeated name adds a second child; brigadier merges a same-named child into the existing
     * one.
     */
    public void addChild(CommandNode<S> child) {
        children.add(child);
    }
}
