/*
 * Looks up a player's unclaimed daily and monthly rewards from a backend and sends them chat
 * reminders after a configured delay. scheduleReminder waits on a shared daemon scheduler thread
 * and then moves to the platform main thread. There sendReminder reads the username and runs the
 * backend calls and JSON parsing off-thread through CompletableFuture, then moves back to the main
 * thread to send each message. fetchReminderSettings merges remote JSON flags and templates with
 * local config. The two parse methods turn backend JSON into deduplicated reward lists, and the
 * format methods fill the template placeholders. Backend and parsing failures yield no message
 * rather than an error.
 */
package com.elvelia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvelia.platform.ElveLiaPlatformPlayer;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ElveLiaRewardReminderEngine {
    /**
     * Templates use &-prefixed format codes and {placeholder} tokens, which formatDailyReminder
     * and formatMonthlyReminder replace with plain String.replace.
     */
    private static final String DEFAULT_DAILY_REMINDER_TEMPLATE =
        "&6&lRewards waiting! &r&fYou have &e{reward_count}&f regular {reward_word}: &a{reward_names}&f. Open &b{claim_command}&f.";
    private static final String DEFAULT_MONTHLY_REMINDER_TEMPLATE =
        "&6&lMonthly rewards! &r&fYou have &e{reward_count}&f monthly {reward_word}: &a{reward_names}&f from &d{reward_months}&f. Open &b{claim_command}&f.";
    /**
     * Only {summary} and {claim_command} appear here. It is chosen for both kinds whenever the
     * settings JSON has none of message, daily_message or monthly_message, so an empty settings
     * object yields {summary}-style text rather than the two defaults above.
     */
    private static final String DEFAULT_LEGACY_REMINDER_TEMPLATE =
        "&6&lRewards waiting! &r&fYou have &e{summary}&f. Open &b{claim_command}&f to claim them.";

    private static final String DAILY_CLAIM_COMMAND = "/elvelia claim_reward";
    private static final String MONTHLY_LEADERBOARD_COMMAND = "/elvelia monthly_leaderboard";
    /**
     * Locale.US keeps month names in English whatever the server's default locale is.
     */
    private static final DateTimeFormatter DAY_LABEL_FORMATTER =
        DateTimeFormatter.ofPattern("MMMM d").withLocale(Locale.US);
    /**
     * One daemon thread is shared by every scheduled reminder. It only waits out the delay and
     * hands off to the main thread, and as a daemon it does not keep the JVM alive at shutdown.
     */
    private static final ScheduledExecutorService SCHEDULER =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "elvelia-reward-reminders");
            t.setDaemon(true);
            return t;
        });

    private ElveLiaRewardReminderEngine() {}

    /**
     * Does nothing, silently, for null arguments, a missing API key or a disabled reminder. A
     * negative configured delay is clamped to 0, so the task runs at once.
     */
    public static void scheduleReminder(
        ElveLiaPlatformPlayer player,
        ReminderConfig config,
        ReminderBackend backend
    ) {
        if (player == null || config == null || backend == null) {
            return;
        }
        if (!config.isApiKeyConfigured() || !config.isRewardReminderEnabled()) {
            return;
        }

        SCHEDULER.schedule(
            () -> {
                // The player may have left during the delay, and it is checked again before
                // touching the main thread.
                if (!player.isAvailable()) {
                    return;
                }
                player.executeOnMainThread(() -> sendReminder(player, config, backend));
            },
            Math.max(0, config.getRewardReminderDelaySeconds()),
            TimeUnit.SECONDS
        );
    }

    private static void sendReminder(
        ElveLiaPlatformPlayer player,
        ReminderConfig config,
        ReminderBackend backend
    ) {
        // Runs on the main thread, so the username is captured here before the work moves to a
        // pool thread.
        if (!player.isAvailable()) {
            return;
        }

        final String username = player.getUsername();
        // With no executor given, supplyAsync uses the common ForkJoinPool, and whenComplete runs
        // on whichever thread finished the future.
        CompletableFuture.<List<String>>supplyAsync(
            () -> buildReminderMessages(username, config, backend)
        ).whenComplete((messages, error) -> {
            // An empty list is the usual "nothing to claim" result, because fetchReminderPayload
            // already turns exceptions into null.
            if (error != null || messages == null || messages.isEmpty()) {
                return;
            }

            if (!player.isAvailable()) {
                return;
            }

            // The availability check is repeated inside the queued task because the player can
            // disconnect between queuing and running.
            player.executeOnMainThread(() -> {
                if (!player.isAvailable()) {
                    return;
                }
                for (String message : messages) {
                    if (message == null || message.isBlank()) {
                        continue;
                    }
                    player.sendFormattedMessage(message);
                }
            });
        });
    }

    /**
     * Blocks the calling thread on up to three backend calls. It returns at most two messages,
     * daily before monthly, or an empty list.
     */
    static List<String> buildReminderMessages(
        String username,
        ReminderConfig config,
        ReminderBackend backend
    ) {
        ReminderPayload payload = fetchReminderPayload(username, config, backend);
        return payload == null
            ? List.of()
            : formatReminderMessages(payload);
    }

    private static ReminderPayload fetchReminderPayload(
        String username,
        ReminderConfig config,
        ReminderBackend backend
    ) {
        // The catch-all turns backend exceptions and malformed JSON, such as getAsJsonObject or
        // getAsBoolean on the wrong type, into null, meaning "no reminder".
        try {
            ReminderSettings settings = fetchReminderSettings(config, backend);
            if (settings == null || !settings.enabled()) {
                return null;
            }

            // A kind that is switched off is never requested from the backend at all.
            List<DailyReward> dailyRewards = settings.includeDaily()
                ? parseClaimableDailyRewards(backend.getClaimAvailableForPlayer(username))
                : List.of();
            List<MonthlyReward> monthlyRewards = settings.includeMonthly()
                ? parseClaimableMonthlyRewards(
                    backend.getMonthlyLeaderboardHistoryForPlayer(username, 12, false, true)
                )
                : List.of();
            if (dailyRewards.isEmpty() && monthlyRewards.isEmpty()) {
                return null;
            }
            return new ReminderPayload(settings, dailyRewards, monthlyRewards);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static ReminderSettings fetchReminderSettings(
        ReminderConfig config,
        ReminderBackend backend
    ) throws Exception {
        String json = backend.getRewardReminderSettings();
        // A response starting with "Error:" is treated as failure text, not JSON.
        if (json == null || json.isBlank() || json.startsWith("Error:")) {
            return null;
        }

        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A missing key counts as true. Local config can only narrow the remote flags: each
        // include flag needs both the remote flag and the local setting.
        boolean enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
        boolean includeDaily =
            (!root.has("include_daily") || root.get("include_daily").getAsBoolean()) &&
            config.isRewardReminderDailyEnabled();
        boolean includeMonthly =
            (!root.has("include_monthly") || root.get("include_monthly").getAsBoolean()) &&
            config.isRewardReminderMonthlyEnabled();

        // For example, remote enabled=true and include_daily=false with local monthly disabled
        // leaves both flags false, and the disabled settings make fetchReminderPayload return
        // null.
        if (!enabled || (!includeDaily && !includeMonthly)) {
            return new ReminderSettings(
                false,
                false,
                false,
                DEFAULT_DAILY_REMINDER_TEMPLATE,
                DEFAULT_MONTHLY_REMINDER_TEMPLATE
            );
        }

        // Template precedence, per kind: a trimmed non-blank local override, then daily_message or
        // monthly_message, then message, then the legacy default.
        String legacyTemplate = root.has("message") && !root.get("message").isJsonNull()
            ? root.get("message").getAsString()
            : DEFAULT_LEGACY_REMINDER_TEMPLATE;
        String remoteDailyTemplate = root.has("daily_message") && !root.get("daily_message").isJsonNull()
            ? root.get("daily_message").getAsString()
            : legacyTemplate;
        String remoteMonthlyTemplate = root.has("monthly_message") && !root.get("monthly_message").isJsonNull()
            ? root.get("monthly_message").getAsString()
            : legacyTemplate;
        // A single local override replaces both the daily and the monthly template.
        String localOverride = config.getRewardReminderMessageOverride();
        String effectiveDailyTemplate = localOverride != null && !localOverride.isBlank()
            ? localOverride.trim()
            : remoteDailyTemplate;
        String effectiveMonthlyTemplate = localOverride != null && !localOverride.isBlank()
            ? localOverride.trim()
            : remoteMonthlyTemplate;

        // A blank remote string, such as "" for daily_message, falls back to the kind-specific
        // default here.
        if (effectiveDailyTemplate == null || effectiveDailyTemplate.isBlank()) {
            effectiveDailyTemplate = DEFAULT_DAILY_REMINDER_TEMPLATE;
        }
        if (effectiveMonthlyTemplate == null || effectiveMonthlyTemplate.isBlank()) {
            effectiveMonthlyTemplate = DEFAULT_MONTHLY_REMINDER_TEMPLATE;
        }

        return new ReminderSettings(
            true,
            includeDaily,
            includeMonthly,
            effectiveDailyTemplate,
            effectiveMonthlyTemplate
        );
    }

    private static List<String> formatReminderMessages(ReminderPayload payload) {
        List<String> messages = new ArrayList<>();
        if (!payload.dailyRewards().isEmpty()) {
            messages.add(formatDailyReminder(payload.settings(), payload.dailyRewards()));
        }
        if (!payload.monthlyRewards().isEmpty()) {
            messages.add(formatMonthlyReminder(payload.settings(), payload.monthlyRewards()));
        }
        return messages;
    }

    private static String formatDailyReminder(ReminderSettings settings, List<DailyReward> rewards) {
        int count = rewards.size();
        // The template is re-checked here, so a null or blank template still produces a message.
        String template = settings.dailyMessageTemplate() == null || settings.dailyMessageTemplate().isBlank()
            ? DEFAULT_DAILY_REMINDER_TEMPLATE
            : settings.dailyMessageTemplate();
        // With 3 rewards, {summary} becomes "3 regular rewards", {reward_count} becomes "3" and
        // {reward_word} becomes "rewards". With 1 reward the word is "reward".
        return template
            .replace("{summary}", count + " regular " + (count == 1 ? "reward" : "rewards"))
            .replace("{reward_count}", Integer.toString(count))
            .replace("{reward_word}", count == 1 ? "reward" : "rewards")
            .replace("{reward_names}", previewList(rewards.stream().map(DailyReward::name).toList()))
            .replace("{reward_dates}", previewList(rewards.stream().map(DailyReward::dayLabel).toList()))
            .replace("{reward_list}", rewardList(rewards.stream().map(reward -> reward.name() + " (" + reward.dayLabel() + ")").toList()))
            .replace("{claim_command}", DAILY_CLAIM_COMMAND);
    }

    private static String formatMonthlyReminder(ReminderSettings settings, List<MonthlyReward> rewards) {
        int count = rewards.size();
        String template = settings.monthlyMessageTemplate() == null || settings.monthlyMessageTemplate().isBlank()
            ? DEFAULT_MONTHLY_REMINDER_TEMPLATE
            : settings.monthlyMessageTemplate();
        // Same placeholders as the daily form, except {reward_months} replaces {reward_dates} and
        // {claim_command} points at the monthly leaderboard command.
        return template
            .replace("{summary}", count + " monthly " + (count == 1 ? "reward" : "rewards"))
            .replace("{reward_count}", Integer.toString(count))
            .replace("{reward_word}", count == 1 ? "reward" : "rewards")
            .replace("{reward_names}", previewList(rewards.stream().map(MonthlyReward::name).toList()))
            .replace("{reward_months}", previewList(rewards.stream().map(MonthlyReward::monthLabel).toList()))
            .replace("{reward_list}", rewardList(rewards.stream().map(reward -> reward.name() + " (" + reward.monthLabel() + ")").toList()))
            .replace("{claim_command}", MONTHLY_LEADERBOARD_COMMAND);
    }

    /**
     * Shows at most two labels: ["A","B"] gives "A and B", and ["A","B","C"] gives "A, B, and
     * more".
     */
    private static String previewList(List<String> labels) {
        return switch (labels.size()) {
            case 0 -> "";
            case 1 -> labels.get(0);
            case 2 -> labels.get(0) + " and " + labels.get(1);
            default -> labels.get(0) + ", " + labels.get(1) + ", and more";
        };
    }

    private static String rewardList(List<String> labels) {
        // Unlike previewList, it keeps every label, for example "A (x); B (y)".
        return labels == null || labels.isEmpty() ? "" : String.join("; ", labels);
    }

    private static List<DailyReward> parseClaimableDailyRewards(String json) {
        if (json == null || json.isBlank() || json.startsWith("Error:")) {
            return List.of();
        }

        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A missing or non-array "items" is treated as an empty list, giving no rewards.
        JsonArray items = root.has("items") && root.get("items").isJsonArray()
            ? root.getAsJsonArray("items")
            : new JsonArray();
        // Dedup key is name plus day label. The list keeps the backend order and drops later
        // repeats.
        Set<String> seen = new LinkedHashSet<>();
        List<DailyReward> rewards = new ArrayList<>();
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String day = item.has("day") && !item.get("day").isJsonNull()
                ? item.get("day").getAsString()
                : null;
            String dayLabel = formatDayLabel(day);
            String rewardName = item.has("label") && !item.get("label").isJsonNull()
                ? item.get("label").getAsString()
                : "ElveLia reward";
            String key = rewardName + "|" + dayLabel;
            // Items without a usable day are skipped. The label check comes before seen.add, so
            // skipped items never enter the set.
            if (dayLabel == null || dayLabel.isBlank() || !seen.add(key)) {
                continue;
            }
            rewards.add(new DailyReward(rewardName, dayLabel));
        }
        return rewards;
    }

    /**
     * Turns an ISO-8601 date such as year-03-05 into "March 5". Text that does not parse is
     * returned unchanged, and null or blank gives null.
     */
    private static String formatDayLabel(String day) {
        if (day == null || day.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(day).format(DAY_LABEL_FORMATTER);
        } catch (DateTimeParseException ignored) {
            return day;
        }
    }

    private static List<MonthlyReward> parseClaimableMonthlyRewards(String json) {
        if (json == null || json.isBlank() || json.startsWith("Error:")) {
            return List.of();
        }

        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray items = root.has("items") && root.get("items").isJsonArray()
            ? root.getAsJsonArray("items")
            : new JsonArray();

        Set<String> seen = new LinkedHashSet<>();
        List<MonthlyReward> rewards = new ArrayList<>();
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String monthLabel = item.has("month_label") && !item.get("month_label").isJsonNull()
                ? item.get("month_label").getAsString()
                : null;
            // Name fallback order is reward.label, then reward.description, then "Monthly reward".
            // A non-object reward keeps the default.
            JsonObject reward = item.has("reward") && item.get("reward").isJsonObject()
                ? item.getAsJsonObject("reward")
                : null;
            String rewardName = "Monthly reward";
            if (reward != null) {
                if (reward.has("label") && !reward.get("label").isJsonNull()) {
                    rewardName = reward.get("label").getAsString();
                } else if (reward.has("description") && !reward.get("description").isJsonNull()) {
                    rewardName = reward.get("description").getAsString();
                }
            }
            String key = rewardName + "|" + monthLabel;
            // Items without a month_label are dropped, and duplicate name/month pairs are kept
            // only once.
            if (monthLabel == null || monthLabel.isBlank() || !seen.add(key)) {
                continue;
            }
            rewards.add(new MonthlyReward(rewardName, monthLabel));
        }
        return rewards;
    }

    public interface ReminderConfig {
        boolean isApiKeyConfigured();

        boolean isRewardReminderEnabled();

        int getRewardReminderDelaySeconds();

        boolean isRewardReminderDailyEnabled();

        boolean isRewardReminderMonthlyEnabled();

        String getRewardReminderMessageOverride();
    }

    /**
     * Each method returns raw JSON text, or text starting with "Error:". fetchReminderPayload
     * catches any exception they throw.
     */
    public interface ReminderBackend {
        String getRewardReminderSettings() throws Exception;

        String getClaimAvailableForPlayer(String username) throws Exception;

        String getMonthlyLeaderboardHistoryForPlayer(
            String username,
            int months,
            boolean includeCurrent,
            boolean claimableOnly
        ) throws Exception;
    }

    /**
     * enabled=false means the payload step returns null. The templates are always non-null here.
     */
    private record ReminderSettings(
        boolean enabled,
        boolean includeDaily,
        boolean includeMonthly,
        String dailyMessageTemplate,
        String monthlyMessageTemplate
    ) {}

    private record ReminderPayload(
        ReminderSettings settings,
        List<DailyReward> dailyRewards,
        List<MonthlyReward> monthlyRewards
    ) {}

    private record DailyReward(String name, String dayLabel) {}

    private record MonthlyReward(String name, String monthLabel) {}
}
