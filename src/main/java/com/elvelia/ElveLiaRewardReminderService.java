/*
 * Plugs the reward reminder engine into a Minecraft server. Two anonymous adapters forward the
 * engine's config and backend calls to ElveLiaConfig and BackendClient, and ModernPlayer wraps a
 * ServerPlayer as the engine's player. scheduleReminder is the entry point; the engine then calls
 * ModernPlayer from its scheduler, pool and main threads. ModernPlayer passes each message through
 * formatChatMessage, which turns &-coded text into styled chat components.
 */
package com.elvelia;

import com.elvelia.platform.ElveLiaPlatformPlayer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;

/**
 * Connects the platform-neutral engine to ElveLiaConfig, BackendClient and ServerPlayer chat
 * output.
 */
public final class ElveLiaRewardReminderService {
    /**
     * Each method calls ElveLiaConfig when the engine asks instead of caching, so each reminder
     * sees the values current at that moment.
     */
    private static final ElveLiaRewardReminderEngine.ReminderConfig CONFIG =
        new ElveLiaRewardReminderEngine.ReminderConfig() {
            @Override
            public boolean isApiKeyConfigured() {
                return ElveLiaConfig.isApiKeyConfigured();
            }

            @Override
            public boolean isRewardReminderEnabled() {
                return ElveLiaConfig.isRewardReminderEnabled();
            }

            @Override
            public int getRewardReminderDelaySeconds() {
                return ElveLiaConfig.getRewardReminderDelaySeconds();
            }

            @Override
            public boolean isRewardReminderDailyEnabled() {
                return ElveLiaConfig.isRewardReminderDailyEnabled();
            }

            @Override
            public boolean isRewardReminderMonthlyEnabled() {
                return ElveLiaConfig.isRewardReminderMonthlyEnabled();
            }

            @Override
            public String getRewardReminderMessageOverride() {
                return ElveLiaConfig.getRewardReminderMessageOverride();
            }
        };

    /**
     * Pure forwarding. Exceptions from BackendClient reach the engine, which swallows them.
     */
    private static final ElveLiaRewardReminderEngine.ReminderBackend BACKEND =
        new ElveLiaRewardReminderEngine.ReminderBackend() {
            @Override
            public String getRewardReminderSettings() throws Exception {
                return BackendClient.getRewardReminderSettings();
            }

            @Override
            public String getClaimAvailableForPlayer(String username) throws Exception {
                return BackendClient.getClaimAvailableForPlayer(username);
            }

            @Override
            public String getMonthlyLeaderboardHistoryForPlayer(
                String username,
                int months,
                boolean includeCurrent,
                boolean claimableOnly
            ) throws Exception {
                return BackendClient.getMonthlyLeaderboardHistoryForPlayer(
                    username,
                    months,
                    includeCurrent,
                    claimableOnly
                );
            }
        };

    private ElveLiaRewardReminderService() {}

    /**
     * A fresh wrapper is made for each call, and a null player is ignored.
     */
    public static void scheduleReminder(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ElveLiaRewardReminderEngine.scheduleReminder(new ModernPlayer(player), CONFIG, BACKEND);
    }

    // Turns "&x" legacy format codes and "&#RRGGBB" hex colors into styled chat components; "&&" is a literal '&'.
    private static Component formatChatMessage(String message) {
        MutableComponent out = Component.empty();
        StringBuilder segment = new StringBuilder();
        // Style carries forward across segments until a code changes it. For "&6&lHi", "Hi" comes
        // out gold and bold.
        Style style = Style.EMPTY;

        for (int i = 0; i < message.length();) {
            char ch = message.charAt(i);
            // A '&' as the last character fails this check and is appended literally.
            if (ch == '&' && i + 1 < message.length()) {
                char code = Character.toLowerCase(message.charAt(i + 1));
                if (code == '&') {
                    segment.append('&');
                    i += 2;
                    continue;
                }
                // Needs six characters after "&#". For "&#FF8800Hi" at i=0, 7 < 10 holds and the
                // substring is "FF8800". An invalid hex run falls through to applyFormatCode,
                // which rejects '#'.
                if (code == '#' && i + 7 < message.length()) {
                    String hex = message.substring(i + 2, i + 8);
                    if (isHexColor(hex)) {
                        // The text gathered so far is flushed with the old style before the style
                        // changes, so each component keeps the style that was active when its text
                        // was read.
                        appendSegment(out, segment, style);
                        style = style.withColor(TextColor.fromRgb(Integer.parseInt(hex, 16)));
                        i += 8;
                        continue;
                    }
                }

                // An unknown code such as "&z" returns null here, so the '&' is kept as text and
                // 'z' is read on the next pass.
                Style nextStyle = applyFormatCode(style, code);
                if (nextStyle != null) {
                    appendSegment(out, segment, style);
                    style = nextStyle;
                    i += 2;
                    continue;
                }
            }

            segment.append(ch);
            i++;
        }

        // Flushes any text left after the last code.
        appendSegment(out, segment, style);
        return out;
    }

    private static void appendSegment(MutableComponent out, StringBuilder segment, Style style) {
        // Skipping empty text keeps consecutive codes like "&6&l" from adding empty components,
        // and setLength(0) starts the next segment fresh.
        if (segment.length() == 0) {
            return;
        }
        out.append(
            Component.literal(segment.toString()).setStyle(style)
        );
        segment.setLength(0);
    }

    private static Style applyFormatCode(Style style, char code) {
        // A colour code changes only the colour and keeps bold and the other flags. Only 'r'
        // resets the style to empty.
        Integer color = legacyColor(code);
        if (color != null) {
            return style.withColor(TextColor.fromRgb(color));
        }

        return switch (code) {
            case 'l' -> style.withBold(true);
            case 'o' -> style.withItalic(true);
            case 'n' -> style.withUnderlined(true);
            case 'm' -> style.withStrikethrough(true);
            case 'k' -> style.withObfuscated(true);
            case 'r' -> Style.EMPTY;
            default -> null;
        };
    }

    /**
     * Maps the sixteen codes 0–9 and a–f to RGB values and anything else to null. Callers
     * lowercase the code first, so "&A" matches 'a'.
     */
    private static Integer legacyColor(char code) {
        return switch (code) {
            case '0' -> 0x000000;
            case '1' -> 0x0000AA;
            case '2' -> 0x00AA00;
            case '3' -> 0x00AAAA;
            case '4' -> 0xAA0000;
            case '5' -> 0xAA00AA;
            case '6' -> 0xFFAA00;
            case '7' -> 0xAAAAAA;
            case '8' -> 0x555555;
            case '9' -> 0x5555FF;
            case 'a' -> 0x55FF55;
            case 'b' -> 0x55FFFF;
            case 'c' -> 0xFF5555;
            case 'd' -> 0xFF55FF;
            case 'e' -> 0xFFFF55;
            case 'f' -> 0xFFFFFF;
            default -> null;
        };
    }

    private static boolean isHexColor(String value) {
        // Requires exactly six hex digits, in either case.
        if (value == null || value.length() != 6) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean hex =
                (ch >= '0' && ch <= '9') ||
                (ch >= 'a' && ch <= 'f') ||
                (ch >= 'A' && ch <= 'F');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    private static final class ModernPlayer implements ElveLiaPlatformPlayer {
        private final ServerPlayer player;

        private ModernPlayer(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public String getUsername() {
            return player.getName().getString();
        }

        @Override
        public boolean isAvailable() {
            // The player counts as present only while its level still reports a server.
            return player.level().getServer() != null;
        }

        @Override
        public void executeOnMainThread(Runnable task) {
            if (task == null || player.level().getServer() == null) {
                return;
            }
            // execute queues the task on the server thread. Both null checks make the call a no-op
            // once the server is gone.
            player.level().getServer().execute(task);
        }

        @Override
        public void sendFormattedMessage(String message) {
            if (player.level().getServer() == null) {
                return;
            }
            // The false argument sends the text to chat rather than the action bar.
            player.sendSystemMessage(
                ElveLiaRewardReminderService.formatChatMessage(message),
                false
            );
        }
    }
}
