// Stand-in for Bukkit's CommandSender: a player or the console.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    boolean isOp();

    String getName();

    void sendMessage(String message);
}
