/*
 * Turns a JSON document of monthly reward tiers into MonthlyRewardTier records, builds display
 * text for each tier's rank range and label, and resolves a tier's item id to a Minecraft Item.
 * Missing ranks are stored as -1 while parsing, and placementRangeLabel treats any rank at or
 * below zero as absent, so both sides must keep that convention. displayLabel calls
 * placementRangeLabel and prefixes the tier label when one is present.
 */
package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

final class ElveLiaMonthlyRewardSupport {
    private ElveLiaMonthlyRewardSupport() {
    }

    /**
     * Null or blank input, or a root with no "tiers" array, gives an empty list. Tier entries that
     * are not objects are skipped, and reward entries that are not primitives are dropped.
     */
    static List<MonthlyRewardTier> parseRewardTiers(String rewardsJson) {
        List<MonthlyRewardTier> tiers = new ArrayList<>();
        if (rewardsJson == null || rewardsJson.isBlank()) {
            return tiers;
        }
        // An "Error:" response is raised instead of being parsed as JSON
        if (rewardsJson.startsWith("Error:")) {
            throw new RuntimeException(rewardsJson);
        }

        JsonObject root = JsonParser.parseString(rewardsJson).getAsJsonObject();
        if (root == null || !root.has("tiers") || !root.get("tiers").isJsonArray()) {
            return tiers;
        }

        for (JsonElement el : root.getAsJsonArray("tiers")) {
            if (!el.isJsonObject()) {
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            List<String> rewards = new ArrayList<>();
            if (obj.has("rewards") && obj.get("rewards").isJsonArray()) {
                for (JsonElement reward : obj.getAsJsonArray("rewards")) {
                    if (reward.isJsonPrimitive()) {
                        rewards.add(reward.getAsString());
                    }
                }
            }

            // A missing start_rank or end_rank becomes -1 and a missing label becomes an empty
            // string. description and item_id become null when they are absent or JSON null.
            tiers.add(new MonthlyRewardTier(
                    obj.has("start_rank") ? obj.get("start_rank").getAsInt() : -1,
                    obj.has("end_rank") ? obj.get("end_rank").getAsInt() : -1,
                    obj.has("label") ? obj.get("label").getAsString() : "",
                    obj.has("description") && !obj.get("description").isJsonNull() ? obj.get("description").getAsString() : null,
                    obj.has("item_id") && !obj.get("item_id").isJsonNull() ? obj.get("item_id").getAsString() : null,
                    rewards
            ));
        }

        return tiers;
    }

    /**
     * Ranks at or below zero count as missing. For example, (0, 0) gives "Unranked", (-1, 5) gives
     * "#5", (3, 3) or (3, -1) gives "#3", and (1, 10) gives "#1 - #10".
     */
    static String placementRangeLabel(int startRank, int endRank) {
        if (startRank <= 0 && endRank <= 0) {
            return "Unranked";
        }
        if (startRank <= 0) {
            return "#" + endRank;
        }
        if (endRank <= 0 || startRank == endRank) {
            return "#" + startRank;
        }
        return "#" + startRank + " - #" + endRank;
    }

    /**
     * For example, label "Gold" with ranks 1 to 3 gives "Gold - #1 - #3". A blank label gives only
     * "#1 - #3".
     */
    static String displayLabel(MonthlyRewardTier tier) {
        if (tier == null) {
            return "Monthly Reward";
        }

        String placeLabel = placementRangeLabel(tier.startRank(), tier.endRank());
        if (tier.label() == null || tier.label().isBlank()) {
            return placeLabel;
        }

        return tier.label() + " - " + placeLabel;
    }

    /**
     * A null fallback is replaced with an emerald before the call, so the compat resolver always
     * receives a non-null default.
     */
    static Item resolveItem(String itemId, Item fallback) {
        return ElveLiaMinecraftCompat.resolveItem(itemId, fallback == null ? Items.EMERALD : fallback);
    }

    record MonthlyRewardTier(
            int startRank,
            int endRank,
            String label,
            String description,
            String itemId,
            List<String> rewards) {
    }
}
