// Stand-in for Bukkit's Bukkit: static access to the running server.
package org.bukkit;

import com.destroystokyo.paper.profile.CraftPlayerProfile;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        // Bukkit refuses to replace a server once set; this stub overwrites it.
        server = running;
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Set<OfflinePlayer> getOperators() {
        return server.getOperators();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static String getMinecraftVersion() {
        // A fixed value here; Bukkit asks the running server.
        return "26.1";
    }

    public static PlayerProfile createProfile(UUID id) {
        return new CraftPlayerProfile(id, null);
    }

    public static PlayerProfile createProfile(String name) {
        return new CraftPlayerProfile(null, name);
    }

    public static PlayerProfile createProfile(UUID id, String name) {
        return new CraftPlayerProfile(id, name);
    }
}
