package com.elvelia;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.LecternMenu;

/**
 * Per-player history of open screens, each kept as the action that reopens it; the top entry is
 * the screen currently shown. Used on the server thread only.
 */
public final class ElveLiaNav {
    private static final Map<UUID, Deque<Runnable>> HISTORY = new HashMap<>();
    /** Players whose previous screen is being reopened, so its push continues the history. */
    private static final Set<UUID> RESTORING = new HashSet<>();

    private ElveLiaNav() {
    }

    /**
     * Records a screen about to be opened. Called before the menu opens: if the player has no
     * screen open (closed it, or came from a command or sign prompt) the old history is stale and
     * a new one starts.
     */
    public static void push(ServerPlayer player, Runnable reopen) {
        Deque<Runnable> history = history(player);
        boolean inScreen = player.containerMenu instanceof ChestMenu || player.containerMenu instanceof LecternMenu;
        if (!inScreen && !RESTORING.contains(player.getUUID())) {
            history.clear();
        }
        history.push(reopen);
    }

    /**
     * Drops the current screen and reopens the one before it (which records itself again), or
     * runs the fallback when there is none.
     */
    public static void goBack(ServerPlayer player, Runnable fallback) {
        Deque<Runnable> history = history(player);
        history.poll();
        Runnable previous = history.poll();
        if (previous == null) {
            fallback.run();
        } else {
            restore(player, previous);
        }
    }

    /** Starts a fresh history whose Back from the screen open shows leads to base. */
    public static void start(ServerPlayer player, Runnable base, Runnable open) {
        clear(player);
        history(player).push(base);
        restore(player, open);
    }

    public static void clear(ServerPlayer player) {
        HISTORY.remove(player.getUUID());
    }

    private static void restore(ServerPlayer player, Runnable open) {
        RESTORING.add(player.getUUID());
        try {
            open.run();
        } finally {
            RESTORING.remove(player.getUUID());
        }
    }

    private static Deque<Runnable> history(ServerPlayer player) {
        return HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
    }
}
