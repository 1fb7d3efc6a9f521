// Stand-in for Minecraft's MinecraftServer: the server thread and its command dispatcher.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public abstract class MinecraftServer {
    /** Queues the task onto the server thread. */
    public abstract void execute(Runnable task);

    public abstract Commands getCommands();

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack();
    }
}
