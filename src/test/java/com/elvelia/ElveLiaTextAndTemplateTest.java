/*
 * Unit-tests helpers that need no host: legacy colour codes turned into styled text, reminder
 * messages built from templates, monthly placement labels and humanized backend errors. The
 * reminder tests give buildReminderMessages record versions of its config and backend interfaces.
 * Regular rewards are built by days() and the month list is fixed, so each case changes only the
 * settings JSON, the rewards or the config switches.
 */
package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elvelia.ElveLiaMonthlyRewardSupport.MonthlyRewardTier;
import com.elvelia.ElveLiaRewardReminderEngine.ReminderBackend;
import com.elvelia.ElveLiaRewardReminderEngine.ReminderConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import org.junit.jupiter.api.Test;

class ElveLiaTextAndTemplateTest {

    /** The styles of the root's parts; the stand-in keeps them private, so they are read reflectively. */
    @SuppressWarnings("unchecked")
    private static List<Style> styles(Component root) throws ReflectiveOperationException {
        // The private siblings and style fields expose each part's style, which getString alone
        // would not show.
        Field siblings = MutableComponent.class.getDeclaredField("siblings");
        Field style = MutableComponent.class.getDeclaredField("style");
        siblings.setAccessible(true);
        style.setAccessible(true);
        List<Style> out = new ArrayList<>();
        for (Component part : (List<Component>) siblings.get(root)) {
            out.add((Style) style.get(part));
        }
        return out;
    }

    @Test
    void legacyCodesAreConsumedAndColoursClearFormats() throws ReflectiveOperationException {
        // Trace: &6 sets gold and &L (case ignored) sets bold for A. §c starts a red part for B,
        // which drops the bold. &r returns to the base colour for " C &zD&", and the unknown &z
        // and the trailing & stay as text.
        Component text = ElveLiaUiConfig.formattedText("&6&LA§cB&r C &zD&", 0x112233);
        assertEquals("AB C &zD&", text.getString());
        List<Style> parts = styles(text);
        assertEquals(3, parts.size());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.GOLD), parts.get(0).color());
        assertEquals(Boolean.TRUE, parts.get(0).bold());
        // Italic is FALSE rather than null, so the first part sets it explicitly.
        assertEquals(Boolean.FALSE, parts.get(0).italic());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.RED), parts.get(1).color());
        assertNull(parts.get(1).bold());
        assertEquals(TextColor.fromRgb(0x112233), parts.get(2).color());
    }

    /**
     * Reminders are on, with no delay and monthly enabled; only the daily switch and the override
     * vary between cases.
     */
    record Config(boolean daily, String override) implements ReminderConfig {
        public boolean isApiKeyConfigured() { return true; }
        public boolean isRewardReminderEnabled() { return true; }
        public int getRewardReminderDelaySeconds() { return 0; }
        public boolean isRewardReminderDailyEnabled() { return daily; }
        public boolean isRewardReminderMonthlyEnabled() { return true; }
        public String getRewardReminderMessageOverride() { return override; }
    }

    /**
     * Returns its fixed strings whatever username or month arguments it is given.
     */
    record Backend(String settings, String daily, String monthly) implements ReminderBackend {
        public String getRewardReminderSettings() { return settings; }
        public String getClaimAvailableForPlayer(String username) { return daily; }
        public String getMonthlyLeaderboardHistoryForPlayer(String u, int m, boolean c, boolean o) { return monthly; }
    }

    private static String days(String... labels) {
        StringBuilder out = new StringBuilder("{\"items\":[");
        for (int i = 0; i < labels.length; i++) {
            // One item per label, with the day advancing by one for each label.
            out.append(i == 0 ? "" : ",").append("{\"day\":\"2026-03-0").append(i + 5).append("\",\"label\":\"").append(labels[i]).append("\"}");
        }
        return out.append("]}").toString();
    }

    /**
     * Months whose rewards have a label, only a description, or nothing at all.
     */
    private static final String MONTHS = "{\"items\":[{\"month_label\":\"Jan\",\"reward\":{\"label\":\"A\"}},"
            + "{\"month_label\":\"Feb\",\"reward\":{\"description\":\"B\"}},{\"month_label\":\"Mar\",\"reward\":{}}]}";

    private static List<String> messages(String settings, String daily, Config config) {
        return ElveLiaRewardReminderEngine.buildReminderMessages("alex", config, new Backend(settings, daily, MONTHS));
    }

    @Test
    void reminderTemplatesFillPlaceholdersAndCounts() {
        // daily_message and monthly_message fill the two reminders separately. With one reward the
        // word is singular, and the list pairs the name with its date.
        String settings = "{\"daily_message\":\"{reward_count} {reward_word}: {reward_names} on {reward_dates} | {reward_list} | {claim_command}\","
                + "\"monthly_message\":\"{summary}: {reward_names} from {reward_months}\"}";
        Config config = new Config(true, null);
        assertEquals(List.of("1 reward: Bronze on March 5 | Bronze (March 5) | /elvelia claim_reward",
                        "3 monthly rewards: A, B, and more from Jan, Feb, and more"),
                messages(settings, days("Bronze"), config));
        // Two rewards make the word plural, join the names with "and" and separate list entries
        // with semicolons.
        assertEquals("2 rewards: Bronze and Silver on March 5 and March 6 | Bronze (March 5); Silver (March 6) | /elvelia claim_reward",
                messages(settings, days("Bronze", "Silver"), config).get(0));
        // Without per-kind messages the legacy one is used.
        assertEquals("&6&lRewards waiting! &r&fYou have &e1 regular reward&f. Open &b/elvelia claim_reward&f to claim them.",
                messages("{}", days("Bronze"), config).get(0));
    }

    @Test
    void reminderSwitchesAndOverrideDecideWhatIsSent() {
        Config config = new Config(true, null);
        assertEquals(List.of(), messages("{\"enabled\":false}", days("Bronze"), config));
        // An error string in place of settings JSON sends nothing, as if reminders were disabled.
        assertEquals(List.of(), messages("Error: 401 - {}", days("Bronze"), config));
        // Turning daily off, in the settings or in the config, leaves only the monthly message
        // built from the shared template.
        assertEquals(List.of("3 monthly rewards"), messages("{\"include_daily\":false,\"message\":\"{summary}\"}", days("Bronze"), config));
        assertEquals(List.of("3 monthly rewards"), messages("{\"message\":\"{summary}\"}", days("Bronze"), new Config(false, null)));
        // A non-blank override replaces the template, is trimmed, and gets the count and command
        // for each kind.
        assertEquals(List.of("Hi 1 /elvelia claim_reward", "Hi 3 /elvelia monthly_leaderboard"),
                messages("{\"message\":\"x\"}", days("Bronze"), new Config(true, "  Hi {reward_count} {claim_command} ")));
    }

    @Test
    void monthlyPlacementLabels() {
        // From these cases: equal bounds or a start of 0 give the end rank alone, a negative end
        // gives the start alone, and no usable rank gives Unranked.
        assertEquals("#3", ElveLiaMonthlyRewardSupport.placementRangeLabel(3, 3));
        assertEquals("#5", ElveLiaMonthlyRewardSupport.placementRangeLabel(0, 5));
        assertEquals("#2", ElveLiaMonthlyRewardSupport.placementRangeLabel(2, -1));
        assertEquals("#2 - #4", ElveLiaMonthlyRewardSupport.placementRangeLabel(2, 4));
        assertEquals("Unranked", ElveLiaMonthlyRewardSupport.placementRangeLabel(0, -1));
        assertEquals("Monthly Reward", ElveLiaMonthlyRewardSupport.displayLabel(null));
        // A blank tier name falls back to the bare range; a real name goes in front of it.
        assertEquals("#2 - #4", ElveLiaMonthlyRewardSupport.displayLabel(new MonthlyRewardTier(2, 4, " ", null, null, List.of())));
        assertEquals("Top - #1", ElveLiaMonthlyRewardSupport.displayLabel(new MonthlyRewardTier(1, 1, "Top", null, null, List.of())));
    }

    @Test
    void backendErrorsAreHumanized() {
        // The JSON detail is pulled out after the status code. Bodies without a detail, or that
        // are not JSON, stay as they are.
        assertEquals("404 - Not found", ElveLiaChestScreenHandler.humanizeBackendError("Error: 404 - {\"detail\":\"Not found\"}"));
        // A wrapped exception string is reduced to its innermost message. Null, or a bare "Error:"
        // prefix, gives Unknown error.
        assertEquals("Connection refused", ElveLiaChestScreenHandler.humanizeBackendError(
                "java.util.concurrent.CompletionException: java.net.ConnectException: Connection refused"));
        assertEquals("500 - {\"error\":1}", ElveLiaChestScreenHandler.humanizeBackendError("Error: 500 - {\"error\":1}"));
        assertEquals("502 - {oops}", ElveLiaChestScreenHandler.humanizeBackendError("Error: 502 - {oops}"));
        assertEquals("Unknown error.", ElveLiaChestScreenHandler.humanizeBackendError(null));
        assertEquals("Unknown error.", ElveLiaChestScreenHandler.humanizeBackendError("  Error:  "));
    }
}
