// Stand-in for Bukkit's BukkitScheduler: runs tasks on the server thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread's next turn. */
    void runTask(Plugin plugin, Runnable task);
}
