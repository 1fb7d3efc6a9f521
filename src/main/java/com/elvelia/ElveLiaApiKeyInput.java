package com.elvelia;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The settings menu's Set API Key: the key is typed on a sign and saved to the config.
 */
public final class ElveLiaApiKeyInput {
    private static final Set<UUID> WAITING = ConcurrentHashMap.newKeySet();

    private ElveLiaApiKeyInput() {
    }

    public static void beginInput(ServerPlayer player) {
        WAITING.add(player.getUUID());
        ElveLiaSignSearch.openSignEditor(player, "Enter the API key");
    }

    public static void cancelInput(ServerPlayer player) {
        WAITING.remove(player.getUUID());
    }

    /**
     * Declines lines it was not waiting for. A key longer than one sign line goes on across the
     * lines, so they are joined without spaces; a blank sign keeps the current key.
     */
    public static boolean handleSignUpdate(ServerPlayer player, String[] lines) {
        if (!WAITING.remove(player.getUUID())) {
            return false;
        }
        String key = ElveLiaSignSearch.joinLines(lines, "");
        if (key.isBlank()) {
            player.sendSystemMessage(Component.literal("No API key entered; the key is unchanged."), false);
            return true;
        }
        ElveLiaConfig.setApiKey(key);
        player.sendSystemMessage(Component.literal("API key saved."), false);
        return true;
    }
}
