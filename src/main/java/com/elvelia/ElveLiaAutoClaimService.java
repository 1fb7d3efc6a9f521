package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Claims a joining player's daily rewards after a delay and keeps what happened for the
 * auto-claim screen.
 */
public final class ElveLiaAutoClaimService {
    /** Daemon thread, so a pending claim never keeps the JVM alive at shutdown. */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "elvelia-auto-claim");
                t.setDaemon(true);
                return t;
            });
    private static final Map<String, List<Outcome>> OUTCOMES = new HashMap<>();

    private ElveLiaAutoClaimService() {
    }

    public static void scheduleAutoClaim(ServerPlayer player) {
        if (player == null || !ElveLiaConfig.isAutoClaimEnabled() || !ElveLiaConfig.isApiKeyConfigured()) {
            return;
        }
        SCHEDULER.schedule(() -> claimAvailable(player),
                Math.max(0, ElveLiaConfig.getAutoClaimDelaySeconds()), TimeUnit.SECONDS);
    }

    /** Newest last; empty when nothing was auto-claimed for this player since the server started. */
    public static List<Outcome> getOutcomes(String username) {
        return new ArrayList<>(OUTCOMES.getOrDefault(key(username), List.of()));
    }

    /**
     * A failed look-up (backend down, player unknown to it) is dropped silently, as the join
     * reminder does; only the claims themselves are told.
     */
    private static void claimAvailable(ServerPlayer player) {
        if (player.hasDisconnected()) {
            return;
        }
        String username = player.getName().getString();
        ElveLiaChestScreenHandler.sendBackendWithCallback(player,
                () -> BackendClient.getClaimAvailableForPlayer(username), json -> {
                    if (json.startsWith("Error:")) {
                        return;
                    }
                    for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("items")) {
                        JsonObject item = element.getAsJsonObject();
                        claim(player, username, item.get("day").getAsString(), item.get("label").getAsString(),
                                item.get("min_steps").getAsInt());
                    }
                }, error -> {
                });
    }

    private static void claim(ServerPlayer player, String username, String day, String label, int minSteps) {
        ElveLiaChestScreenHandler.claimDailyReward(player, username, day, minSteps,
                summary -> {
                    record(username, new Outcome(day, label, summary));
                    player.sendSystemMessage(Component.literal("Auto-claimed: " + summary), false);
                },
                error -> {
                    record(username, new Outcome(day, label, "Error: " + error));
                    player.sendSystemMessage(Component.literal("Auto-claim of " + label + " for " + day
                            + " failed: " + error), false);
                });
    }

    /** Called on the server thread only, like getOutcomes, so the lists need no lock. */
    private static void record(String username, Outcome outcome) {
        OUTCOMES.computeIfAbsent(key(username), ignored -> new ArrayList<>()).add(outcome);
    }

    private static String key(String username) {
        return username == null ? "" : username.toLowerCase(Locale.ROOT);
    }

    public record Outcome(String day, String reward, String result) {
    }
}
