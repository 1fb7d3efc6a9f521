/*
 * Keeps the mod's settings in static fields, fills them from a properties file in load() and
 * writes every one back through save(). Only load() reads the file; the getters return the values
 * in memory, and only load() and setApiKey() change them, each ending in a save. Every public
 * method is synchronized on the class, so a getter cannot see a load half done.
 */
package com.elvelia;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/** The backend API key, join reminders and auto-claim, kept in config/elvelia.properties. */
public final class ElveLiaConfig {
    /**
     * A relative path, so java.io.File resolves it against the process working directory.
     */
    private static final String CONFIG_FILE = "config/elvelia.properties";

    /**
     * These defaults match the fallbacks given in load(), so a key missing from the file and a
     * config never loaded give the same values.
     */
    private static String apiKey = "";
    private static boolean reminderEnabled = true;
    private static int reminderDelaySeconds = 5;
    private static boolean reminderDaily = true;
    private static boolean reminderMonthly = true;
    private static String reminderMessage = "";
    private static boolean autoClaimEnabled = false;
    private static int autoClaimDelaySeconds = 3;

    private ElveLiaConfig() {
    }

    /**
     * Missing or unreadable values fall back to the defaults; the file is written back complete,
     * unless it could not be read.
     */
    public static synchronized void load() {
        Properties props = new Properties();
        File file = new File(CONFIG_FILE);
        // If the file exists but reading it throws, the fields still take their defaults in
        // memory, but save() is skipped so the file on disk is not replaced with defaults.
        boolean unreadable = false;
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
                unreadable = true;
            }
        }

        // A missing key gives "", which isApiKeyConfigured() treats as not configured.
        apiKey = props.getProperty("api_key", "").trim();
        reminderEnabled = readBoolean(props, "reward_reminder.enabled", true);
        reminderDelaySeconds = readSeconds(props, "reward_reminder.delay_seconds", 5);
        reminderDaily = readBoolean(props, "reward_reminder.daily", true);
        reminderMonthly = readBoolean(props, "reward_reminder.monthly", true);
        reminderMessage = props.getProperty("reward_reminder.message", "").trim();
        autoClaimEnabled = readBoolean(props, "auto_claim.enabled", false);
        autoClaimDelaySeconds = readSeconds(props, "auto_claim.delay_seconds", 3);
        // Saving after a good read adds any missing keys with their defaults. It also stores the
        // normalized values, trimmed and clamped, in the layout that Properties.store writes.
        if (!unreadable) {
            save();
        }
    }

    public static synchronized void setApiKey(String key) {
        // Null clears the key. The save also writes every other current value.
        apiKey = key == null ? "" : key.trim();
        save();
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized boolean isApiKeyConfigured() {
        return !apiKey.isBlank();
    }

    public static synchronized boolean isRewardReminderEnabled() {
        return reminderEnabled;
    }

    public static synchronized int getRewardReminderDelaySeconds() {
        return reminderDelaySeconds;
    }

    public static synchronized boolean isRewardReminderDailyEnabled() {
        return reminderDaily;
    }

    public static synchronized boolean isRewardReminderMonthlyEnabled() {
        return reminderMonthly;
    }

    /** Null when blank, so the backend's templates apply. */
    public static synchronized String getRewardReminderMessageOverride() {
        return reminderMessage.isBlank() ? null : reminderMessage;
    }

    public static synchronized boolean isAutoClaimEnabled() {
        return autoClaimEnabled;
    }

    public static synchronized int getAutoClaimDelaySeconds() {
        return autoClaimDelaySeconds;
    }

    private static boolean readBoolean(Properties props, String key, boolean fallback) {
        String value = props.getProperty(key, "").trim();
        // Only an empty or missing value uses the fallback. Boolean.parseBoolean treats anything
        // except "true" in any case as false, so "yes" or "1" gives false.
        return value.isEmpty() ? fallback : Boolean.parseBoolean(value);
    }

    private static int readSeconds(Properties props, String key, int fallback) {
        try {
            // For example, "10" gives 10 and "-4" is clamped to 0. "", "abc" or a value too large
            // for an int makes parseInt throw, so the fallback is returned.
            return Math.max(0, Integer.parseInt(props.getProperty(key, "").trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Same manner as ElveLiaUiConfig: the parent directory is made on first save, failures are printed. */
    private static void save() {
        // Built from the fields rather than the file, so whatever load() normalized is what gets
        // persisted.
        Properties props = new Properties();
        props.setProperty("api_key", apiKey);
        props.setProperty("reward_reminder.enabled", String.valueOf(reminderEnabled));
        props.setProperty("reward_reminder.delay_seconds", String.valueOf(reminderDelaySeconds));
        props.setProperty("reward_reminder.daily", String.valueOf(reminderDaily));
        props.setProperty("reward_reminder.monthly", String.valueOf(reminderMonthly));
        props.setProperty("reward_reminder.message", reminderMessage);
        props.setProperty("auto_claim.enabled", String.valueOf(autoClaimEnabled));
        props.setProperty("auto_claim.delay_seconds", String.valueOf(autoClaimDelaySeconds));
        File file = new File(CONFIG_FILE);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // FileWriter truncates the file before writing. If writing fails, the fields keep their
        // values.
        try (FileWriter writer = new FileWriter(file)) {
            props.store(writer, "ElveLia Config");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
