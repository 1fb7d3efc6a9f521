/*
 * Decides whether a command sender counts as an owner or a moderator. Each source of authority is
 * tried in turn, and the first match returns true: the permission node, the op flag, the server
 * operator list, then the vanilla permission level of the underlying server player (4 for owner, 1
 * for moderator). Moderator access falls back to owner access. The ServerPlayer overload lets
 * server-side code ask the same owner question. A null sender gets false.
 */
package com.elvelia.paper;

import com.elvelia.ElveLiaMinecraftCompat;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

public final class ElveLiaPaperAccess {
    private static final String OWNER_PERMISSION = "elvelia.owner";
    private static final String MODERATOR_PERMISSION = "elvelia.moderator";

    private ElveLiaPaperAccess() {
    }

    public static boolean hasOwnerAccess(final CommandSender sender) {
        if (sender == null) {
            return false;
        }
        if (sender.hasPermission(OWNER_PERMISSION) || sender.isOp()) {
            return true;
        }
        if (sender instanceof Player player && isListedOperator(player)) {
            return true;
        }
        // Only a CraftPlayer exposes a server player handle, so the console and other non-player
        // senders end here with false unless an earlier check passed.
        return sender instanceof CraftPlayer craftPlayer && ElveLiaMinecraftCompat.hasPermissionLevel(craftPlayer.getHandle(), 4);
    }

    public static boolean hasModeratorAccess(final CommandSender sender) {
        if (sender == null) {
            return false;
        }
        if (sender.hasPermission(MODERATOR_PERMISSION) || sender.isOp()) {
            return true;
        }
        if (sender instanceof Player player && isListedOperator(player)) {
            return true;
        }
        if (sender instanceof CraftPlayer craftPlayer && ElveLiaMinecraftCompat.hasPermissionLevel(craftPlayer.getHandle(), 1)) {
            return true;
        }
        // Owner implies moderator, so a sender with only elvelia.owner still passes.
        return hasOwnerAccess(sender);
    }

    public static boolean hasOwnerAccess(final ServerPlayer player) {
        // Goes through the Bukkit entity so the same chain of owner checks applies; a null player
        // gets false.
        return player != null && hasOwnerAccess(player.getBukkitEntity());
    }

    /**
     * Checks the player's own op flag first, then scans the operator list by UUID; a name alone
     * never matches, since another account can carry an operator's name.
     */
    public static boolean isListedOperator(final Player player) {
        OfflinePlayer direct = Bukkit.getOfflinePlayer(player.getUniqueId());
        if (direct.isOp()) {
            return true;
        }
        for (OfflinePlayer operator : Bukkit.getOperators()) {
            if (player.getUniqueId().equals(operator.getUniqueId())) {
                return true;
            }
        }
        return false;
    }
}
