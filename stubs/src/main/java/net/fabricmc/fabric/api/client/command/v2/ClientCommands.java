package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandBuildContext;

/** Stand-in for Fabric API's ClientCommands: builders, and the dispatcher the chat runs commands through. */
public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> active;

    private ClientCommands() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The client's command tree, built from the registered callbacks the first time it is needed. */
    public static synchronized CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        if (active == null) {
            active = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(active, new CommandBuildContext());
        }
        return active;
    }
}
