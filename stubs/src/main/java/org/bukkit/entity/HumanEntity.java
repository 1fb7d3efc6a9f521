// Stand-in for Bukkit's HumanEntity: a player as the one clicking in an inventory.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
