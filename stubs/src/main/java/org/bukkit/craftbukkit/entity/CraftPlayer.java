// Stand-in for CraftBukkit's CraftPlayer: the Bukkit face of a ServerPlayer; the host decides permissions.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.entity.Player;

public abstract class CraftPlayer implements Player {
    private final ServerPlayer handle;

    protected CraftPlayer(ServerPlayer handle) {
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return handle.getName().getString();
    }

    @Override
    public UUID getUniqueId() {
        return handle.getUUID();
    }

    @Override
    public void sendMessage(String message) {
        // Sent as one literal component, unlike CraftBukkit, which parses § colour codes first.
        handle.sendSystemMessage(Component.literal(message));
    }
}
