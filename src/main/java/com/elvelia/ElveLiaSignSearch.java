package com.elvelia;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/**
 * Asks a player for text through a sign editor; the typed lines go to the callback of that
 * player's pending prompt.
 */
public final class ElveLiaSignSearch {
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private ElveLiaSignSearch() {
    }

    /** The text reaches the callback trimmed, lower-cased and without colour codes. */
    public static void beginSearch(ServerPlayer player, String prompt, BiConsumer<ServerPlayer, String> onSubmit) {
        beginSearch(player, prompt, onSubmit, true);
    }

    /** With normalize false the text keeps its case and its & codes (titles, labels, help text). */
    public static void beginSearch(ServerPlayer player, String prompt, BiConsumer<ServerPlayer, String> onSubmit,
            boolean normalize) {
        PENDING.put(player.getUUID(), new Pending(onSubmit, normalize));
        openSignEditor(player, prompt);
    }

    public static void cancelSearch(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }

    /**
     * Returns false when this player has no pending prompt. Non-blank lines are joined with a space;
     * the callback runs as a server task, after the sign event is done.
     */
    public static boolean handleSignUpdate(ServerPlayer player, String[] lines) {
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null) {
            return false;
        }
        String text = joinLines(lines, " ");
        if (pending.normalize) {
            text = text.replaceAll("[&§][0-9a-fA-Fk-oK-OrR]", "").toLowerCase(Locale.ROOT);
        }
        String submitted = text;
        player.level().getServer().execute(() -> pending.onSubmit.accept(player, submitted));
        return true;
    }

    /** Closes the current menu first, since the sign editor replaces it on the client. */
    static void openSignEditor(ServerPlayer player, String prompt) {
        player.closeContainer();
        player.openTextEdit(new SignBlockEntity(player.blockPosition(), Blocks.OAK_SIGN.defaultBlockState()), true);
        player.sendSystemMessage(Component.literal(prompt + ": type it on the sign and press Done."), false);
    }

    static String joinLines(String[] lines, String separator) {
        StringBuilder out = new StringBuilder();
        for (String line : lines == null ? new String[0] : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(line.trim());
        }
        return out.toString();
    }

    private record Pending(BiConsumer<ServerPlayer, String> onSubmit, boolean normalize) {
    }
}
