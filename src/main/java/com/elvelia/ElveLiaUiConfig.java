/*
 * Holds the configurable titles of the mod's UI screens, stores them in a properties file, and
 * turns them into styled chat components. A static block fixes the set of known title keys with
 * their defaults, and maps layout screen keys onto those title keys. load fills the live title map
 * from the file, and setTitle and resetTitle change one entry and then rewrite the file. Every
 * lookup first trims and lower-cases its key, and every stored value goes through sanitize.
 * Rendering splits a title on legacy ampersand or section-sign codes into one styled child
 * component per run of text.
 */
package com.elvelia;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ElveLiaUiConfig {
    /**
     * Relative path, so it resolves against the process working directory; save creates the parent
     * directory if it is missing.
     */
    private static final String CONFIG_FILE = "config/elvelia-ui.properties";
    /**
     * Upper bound on title length in chars, enforced by sanitize both when titles are stored and
     * after the player name is substituted.
     */
    private static final int MAX_TITLE_LENGTH = 64;
    /**
     * Defines which keys are known: every setter, reset and save checks against this map. Its
     * insertion order is the order of getKeys and of the map returned by getTitlesSnapshot.
     */
    private static final Map<String, String> DEFAULT_TITLES = new LinkedHashMap<>();
    /**
     * Live values; empty until load runs, so getTitle falls back to the defaults before then.
     */
    private static final Map<String, String> TITLES = new LinkedHashMap<>();
    /**
     * Layout screen key to title key; note that action_menu maps to player_target, the entry
     * carrying the player placeholder.
     */
    private static final Map<String, String> LAYOUT_TO_TITLE_KEYS = new LinkedHashMap<>();

    static {
        DEFAULT_TITLES.put("control_center", "ElveLia Control Center");
        DEFAULT_TITLES.put("player_directory", "ElveLia Player Directory");
        DEFAULT_TITLES.put("player_actions", "ElveLia Player Actions");
        // The {player} token is only replaced by the two-argument titleText.
        DEFAULT_TITLES.put("player_target", "ElveLia: {player}");
        DEFAULT_TITLES.put("auto_claim", "ElveLia Auto-Claim");
        DEFAULT_TITLES.put("reward_claims", "ElveLia Reward Claims");
        DEFAULT_TITLES.put("monthly_reward_claims", "ElveLia Monthly Reward Claims");
        DEFAULT_TITLES.put("test_rewards", "ElveLia Test Rewards");
        DEFAULT_TITLES.put("test_monthly_rewards", "ElveLia Test Monthly Rewards");
        DEFAULT_TITLES.put("claim_status", "ElveLia Claim Status");
        DEFAULT_TITLES.put("day_steps", "ElveLia Day Steps");
        DEFAULT_TITLES.put("monthly_leaderboard", "ElveLia Monthly Leaderboard");
        DEFAULT_TITLES.put("confirmation", "ElveLia Confirmation");
        DEFAULT_TITLES.put("results", "ElveLia Results");
        DEFAULT_TITLES.put("settings", "ElveLia Settings");
        DEFAULT_TITLES.put("reward_reminders", "ElveLia Join Reminders");
        DEFAULT_TITLES.put("rewards", "ElveLia Rewards");

        LAYOUT_TO_TITLE_KEYS.put("control_center", "control_center");
        LAYOUT_TO_TITLE_KEYS.put("player_directory_menu", "player_directory");
        LAYOUT_TO_TITLE_KEYS.put("action_menu", "player_target");
        LAYOUT_TO_TITLE_KEYS.put("player_menu", "player_actions");
        LAYOUT_TO_TITLE_KEYS.put("day_steps_menu", "day_steps");
        LAYOUT_TO_TITLE_KEYS.put("auto_claim_menu", "auto_claim");
        LAYOUT_TO_TITLE_KEYS.put("claim_rewards_menu", "reward_claims");
        LAYOUT_TO_TITLE_KEYS.put("monthly_claim_rewards_menu", "monthly_reward_claims");
        LAYOUT_TO_TITLE_KEYS.put("monthly_leaderboard_menu", "monthly_leaderboard");
        LAYOUT_TO_TITLE_KEYS.put("test_rewards_menu", "test_rewards");
        LAYOUT_TO_TITLE_KEYS.put("test_monthly_rewards_menu", "test_monthly_rewards");
        LAYOUT_TO_TITLE_KEYS.put("claim_status_menu", "claim_status");
        LAYOUT_TO_TITLE_KEYS.put("confirm_menu", "confirmation");
        LAYOUT_TO_TITLE_KEYS.put("result_menu", "results");
        LAYOUT_TO_TITLE_KEYS.put("settings_menu", "settings");
        LAYOUT_TO_TITLE_KEYS.put("reward_reminders_menu", "reward_reminders");
        LAYOUT_TO_TITLE_KEYS.put("rewards_menu", "rewards");
    }

    private ElveLiaUiConfig() {
    }

    /**
     * Builds TITLES from the file, using the default for any key that is missing, blank or
     * unreadable. It then writes the file back so every known key is present in sanitized form. If
     * reading fails, the defaults are used and the file is left as it is. Keys in the file that are not
     * known are carried into this save, because props still holds them.
     */
    public static synchronized void load() {
        Properties props = new Properties();
        File file = new File(CONFIG_FILE);
        // When set, the save at the end is skipped, so a file that exists but cannot be read is
        // not overwritten with defaults.
        boolean unreadable = false;
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
                unreadable = true;
            }
        }

        // Cleared first so each call rebuilds the map from scratch rather than merging with
        // earlier values.
        TITLES.clear();
        for (Map.Entry<String, String> entry : DEFAULT_TITLES.entrySet()) {
            String key = entry.getKey();
            // For example, a value of only spaces falls back to the default, and a 70-char value
            // is cut to 64.
            String value = sanitize(props.getProperty(key), entry.getValue());
            TITLES.put(key, value);
            props.setProperty(key, value);
        }

        if (!unreadable) {
            save(props);
        }
    }

    /**
     * Matching ignores case and surrounding whitespace, so " Settings " counts as known.
     */
    public static synchronized boolean isKnownKey(String key) {
        return DEFAULT_TITLES.containsKey(normalizeKey(key));
    }

    /**
     * Unknown keys return false and change nothing; a null or blank title stores the default.
     * saveCurrent then rewrites the whole file.
     */
    public static synchronized boolean setTitle(String key, String title) {
        String normalizedKey = normalizeKey(key);
        if (!DEFAULT_TITLES.containsKey(normalizedKey)) {
            return false;
        }

        TITLES.put(normalizedKey, sanitize(title, DEFAULT_TITLES.get(normalizedKey)));
        saveCurrent();
        return true;
    }

    /**
     * Stores the default directly, without sanitize, and persists through saveCurrent like
     * setTitle.
     */
    public static synchronized boolean resetTitle(String key) {
        String normalizedKey = normalizeKey(key);
        if (!DEFAULT_TITLES.containsKey(normalizedKey)) {
            return false;
        }

        TITLES.put(normalizedKey, DEFAULT_TITLES.get(normalizedKey));
        saveCurrent();
        return true;
    }

    /**
     * For a key that is not known, the normalized key itself is returned, so "Foo" yields "foo"
     * rather than null.
     */
    public static synchronized String getTitle(String key) {
        String normalizedKey = normalizeKey(key);
        return TITLES.getOrDefault(normalizedKey, DEFAULT_TITLES.getOrDefault(normalizedKey, normalizedKey));
    }

    public static synchronized String getDefaultTitle(String key) {
        String normalizedKey = normalizeKey(key);
        return DEFAULT_TITLES.getOrDefault(normalizedKey, normalizedKey);
    }

    /**
     * Returns a copy, so callers can neither change TITLES nor see later updates through it.
     */
    public static synchronized Map<String, String> getTitlesSnapshot() {
        return new LinkedHashMap<>(TITLES);
    }

    /**
     * Read-only view over the live key set of DEFAULT_TITLES.
     */
    public static synchronized Iterable<String> getKeys() {
        return Collections.unmodifiableSet(DEFAULT_TITLES.keySet());
    }

    /**
     * Returns an empty string, never null, when the layout key has no title mapping.
     */
    public static synchronized String getTitleKeyForLayoutScreen(String layoutScreenKey) {
        return LAYOUT_TO_TITLE_KEYS.getOrDefault(normalizeKey(layoutScreenKey), "");
    }

    /**
     * Not synchronized itself; the lock is held only inside getTitle, and parsing happens outside
     * it.
     */
    public static Component titleText(String key) {
        return parseLegacyFormattedText(getTitle(key));
    }

    public static Component titleText(String key, String player) {
        String value = getTitle(key);
        // A null player becomes an empty string. For example, "ElveLia: {player}" then trims to
        // "ElveLia:".
        String resolved = value.replace("{player}", player == null ? "" : player);
        // Sanitized again because the name can push the title past the cap. With a 60-char name,
        // the 9-char prefix gives 69 chars, which are cut to 64. If the result is blank, the
        // unsubstituted title is used.
        return parseLegacyFormattedText(sanitize(resolved, value));
    }

    /**
     * defaultRgb colours every run that has no active colour code, including runs that follow a
     * reset code.
     */
    public static Component formattedText(String value, int defaultRgb) {
        return parseLegacyFormattedText(value, defaultRgb);
    }

    private static String normalizeKey(String key) {
        // toLowerCase without an argument uses the JVM default locale.
        return key == null ? "" : key.trim().toLowerCase();
    }

    /**
     * Trims the value and falls back when it is null or blank. The fallback itself is neither
     * trimmed nor checked for blankness, but it is still truncated if it is over the cap.
     */
    private static String sanitize(String value, String fallback) {
        String result = value == null ? fallback : value.trim();
        if (result.isBlank()) {
            result = fallback;
        }
        if (result.length() > MAX_TITLE_LENGTH) {
            result = result.substring(0, MAX_TITLE_LENGTH);
            // Truncation can leave a lone code marker as the last char, and the marker is dropped.
            // For example, a 70-char title whose 64th char is '&' keeps only 63 chars.
            if (result.endsWith("&") || result.endsWith("§")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    private static Component parseLegacyFormattedText(String value) {
        return parseLegacyFormattedText(value, null);
    }

    /**
     * Builds an empty root literal and appends one styled literal per run of text between
     * recognized codes.
     */
    private static Component parseLegacyFormattedText(String value, Integer defaultRgb) {
        String source = value == null ? "" : value;
        MutableComponent root = Component.literal("");
        LegacyFormatState state = new LegacyFormatState(defaultRgb);
        StringBuilder segment = new StringBuilder();

        for (int i = 0; i < source.length(); i++) {
            char current = source.charAt(i);
            ChatFormatting formatting;
            // A marker counts only when the next char is a known code. "&z" and a trailing '&' are
            // kept as literal text.
            if ((current == '&' || current == '§') && i + 1 < source.length() && (formatting = fromLegacyCode(source.charAt(i + 1))) != null) {
                // Flushes the pending text before the state changes, so earlier text keeps the
                // style it was written with.
                appendStyledSegment(root, segment, state);
                state.apply(formatting);
                // Skips the code char, which was consumed together with its marker.
                i++;
                continue;
            }
            segment.append(current);
        }

        // Emits whatever text follows the last code.
        appendStyledSegment(root, segment, state);
        return root;
    }

    private static void appendStyledSegment(MutableComponent root, StringBuilder segment, LegacyFormatState state) {
        // Back-to-back codes, such as "&c&l", flush an empty builder; this guard keeps empty
        // children out of the result.
        if (segment.isEmpty()) {
            return;
        }
        root.append(Component.literal(segment.toString()).setStyle(state.toStyle()));
        // Clears the shared builder so the next run starts empty.
        segment.setLength(0);
    }

    private static ChatFormatting fromLegacyCode(char code) {
        // Lower-casing makes codes case-insensitive, so "&C" also gives red.
        return switch (Character.toLowerCase(code)) {
            case '0' -> ChatFormatting.BLACK;
            case '1' -> ChatFormatting.DARK_BLUE;
            case '2' -> ChatFormatting.DARK_GREEN;
            case '3' -> ChatFormatting.DARK_AQUA;
            case '4' -> ChatFormatting.DARK_RED;
            case '5' -> ChatFormatting.DARK_PURPLE;
            case '6' -> ChatFormatting.GOLD;
            case '7' -> ChatFormatting.GRAY;
            case '8' -> ChatFormatting.DARK_GRAY;
            case '9' -> ChatFormatting.BLUE;
            case 'a' -> ChatFormatting.GREEN;
            case 'b' -> ChatFormatting.AQUA;
            case 'c' -> ChatFormatting.RED;
            case 'd' -> ChatFormatting.LIGHT_PURPLE;
            case 'e' -> ChatFormatting.YELLOW;
            case 'f' -> ChatFormatting.WHITE;
            case 'k' -> ChatFormatting.OBFUSCATED;
            case 'l' -> ChatFormatting.BOLD;
            case 'm' -> ChatFormatting.STRIKETHROUGH;
            case 'n' -> ChatFormatting.UNDERLINE;
            case 'o' -> ChatFormatting.ITALIC;
            case 'r' -> ChatFormatting.RESET;
            default -> null;
        };
    }

    /**
     * Mutable running style for one parse. Each parseLegacyFormattedText call creates its own
     * instance.
     */
    private static final class LegacyFormatState {
        private final Integer defaultRgb;
        private ChatFormatting color = null;
        private boolean obfuscated;
        private boolean bold;
        private boolean strikethrough;
        private boolean underlined;
        private boolean italic;

        private LegacyFormatState(Integer defaultRgb) {
            this.defaultRgb = defaultRgb;
        }

        void apply(ChatFormatting formatting) {
            if (formatting == null) {
                return;
            }
            if (formatting == ChatFormatting.RESET) {
                reset();
                return;
            }
            // A colour code clears every decoration. So "&l&cX" renders red without bold, while
            // "&c&lX" renders red and bold.
            if (TextColor.fromLegacyFormat(formatting) != null) {
                color = formatting;
                obfuscated = false;
                bold = false;
                strikethrough = false;
                underlined = false;
                italic = false;
                return;
            }
            // Decoration codes add to the current style; none of them clears the colour or the
            // other decorations.
            switch (formatting) {
                case OBFUSCATED -> obfuscated = true;
                case BOLD -> bold = true;
                case STRIKETHROUGH -> strikethrough = true;
                case UNDERLINE -> underlined = true;
                case ITALIC -> italic = true;
                default -> {
                }
            }
        }

        private void reset() {
            color = null;
            obfuscated = false;
            bold = false;
            strikethrough = false;
            underlined = false;
            italic = false;
        }

        Style toStyle() {
            // Italic is always set explicitly, even when false, so a parent style's italic is
            // overridden. The other decorations are set only when true.
            Style style = Style.EMPTY.withItalic(italic);
            if (color != null) {
                style = style.withColor(color);
            } else if (defaultRgb != null) {
                style = style.withColor(defaultRgb);
            }
            if (obfuscated) {
                style = style.withObfuscated(true);
            }
            if (bold) {
                style = style.withBold(true);
            }
            if (strikethrough) {
                style = style.withStrikethrough(true);
            }
            if (underlined) {
                style = style.withUnderlined(true);
            }
            return style;
        }
    }

    /**
     * Rebuilds the properties from the known keys only. Keys that load carried over from the file
     * are therefore dropped at the next set or reset.
     */
    private static synchronized void saveCurrent() {
        Properties props = new Properties();
        for (Map.Entry<String, String> entry : DEFAULT_TITLES.entrySet()) {
            String key = entry.getKey();
            props.setProperty(key, TITLES.getOrDefault(key, entry.getValue()));
        }
        save(props);
    }

    /**
     * IOExceptions are printed, not thrown, so a failed write leaves memory and file out of step
     * without the caller knowing. FileWriter truncates any existing content before store writes.
     */
    private static void save(Properties props) {
        File file = new File(CONFIG_FILE);
        try {
            if (!file.exists()) {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            try (FileWriter writer = new FileWriter(file)) {
                props.store(writer, "ElveLia UI Titles");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
