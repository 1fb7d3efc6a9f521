// Stand-in for Bukkit's OfflinePlayer: a known player, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    boolean isOp();

    UUID getUniqueId();

    String getName();
}
