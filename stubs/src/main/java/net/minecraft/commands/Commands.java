// Stand-in for Minecraft's Commands: the dispatcher of commands run as a source.
package net.minecraft.commands;

public interface Commands {
    /** Runs a command line; a leading slash is allowed. */
    void performPrefixedCommand(CommandSourceStack source, String command);
}
