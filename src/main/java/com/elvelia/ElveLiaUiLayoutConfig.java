/*
 * Stores, loads and edits the layout of a set of chest-style menu screens, kept in one properties
 * file. For each screen it keeps a row count, per-element settings (label, slot, item, visibility,
 * help text), a background pane item and per-slot background overrides. Built-in defaults are
 * registered once in a static block. load() must run before the live maps hold anything, because
 * it rebuilds them from the file and writes the merged result back. Every setter then changes the
 * live maps and rewrites the whole file through saveCurrent(). Item values are item specs: a base
 * id plus an optional bracketed component list that is parsed, applied to ItemStacks and rebuilt
 * in a canonical order.
 */
package com.elvelia;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * Static-only holder; all public methods are synchronized on the class, so reads and edits of the
 * shared maps never interleave.
 */
public final class ElveLiaUiLayoutConfig {

    /**
     * Relative path, so it resolves against the process working directory; save() creates the
     * parent folder when it is missing.
     */
    private static final String CONFIG_FILE = "config/elvelia-ui-layout.properties";
    private static final String CONFIG_VERSION_KEY = "layout_version";
    /**
     * Any file whose stored version is below this value gets migrateLayoutProperties applied and
     * has legacy paper icons swapped for defaults on the next load; raising the number reruns
     * both.
     */
    private static final int CURRENT_LAYOUT_VERSION = 5;
    private static final int MIN_SLOT = 0;
    /**
     * Slots 0..53 cover a 6-row, 9-column chest (6 * 9 - 1 = 53); a screen with fewer rows still
     * accepts slots up to 53, and the fill methods skip those past the container size.
     */
    private static final int MAX_SLOT = 53;
    private static final int MIN_ROWS = 1;
    private static final int MAX_ROWS = 6;
    private static final int DEFAULT_ROWS = 6;
    private static final String DEFAULT_BACKGROUND_ITEM = "minecraft:purple_stained_glass_pane";
    /**
     * Written verbatim by buildItemSpec; the empty braces carry no data and only the presence of
     * the key is read back.
     */
    private static final String HIDE_ADDITIONAL_TOOLTIP_MARKER = "minecraft:hide_additional_tooltip={}";
    private static final String ENCHANTMENT_GLINT_OVERRIDE_MARKER = "minecraft:enchantment_glint_override=";
    private static final String PROFILE_MARKER = "minecraft:profile=";
    private static final String DYED_COLOR_MARKER = "minecraft:dyed_color=";
    private static final String BASE_COLOR_MARKER = "minecraft:base_color=";
    private static final String BANNER_PATTERNS_MARKER = "minecraft:banner_patterns=";
    private static final String TRIM_MARKER = "minecraft:trim=";
    private static final String POTION_CONTENTS_MARKER = "minecraft:potion_contents=";
    private static final String DAMAGE_MARKER = "minecraft:damage=";
    private static final String CUSTOM_MODEL_DATA_MARKER = "minecraft:custom_model_data=";
    /**
     * Accepts only canonical hyphenated UUIDs with a version nibble of 1 to 5 and a variant nibble
     * of 8, 9, a or b; any other profile text is treated as a player name.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
    );

    /**
     * Built-in layouts, filled only by the static block and never edited later; the resetters and
     * the known-screen checks use them, and LinkedHashMap keeps registration order, which decides
     * slot-conflict priority.
     */
    private static final Map<String, Map<String, UiElement>> DEFAULT_LAYOUTS = new LinkedHashMap<>();
    /**
     * Live layouts, empty until load() runs, so before that the element getters return their
     * fallbacks and getElementKeys returns an empty list.
     */
    private static final Map<String, Map<String, UiElement>> LAYOUTS = new LinkedHashMap<>();
    private static final Map<String, Integer> DEFAULT_SCREEN_ROWS = new LinkedHashMap<>();
    /**
     * Live row counts per screen; getScreenRows falls back to DEFAULT_SCREEN_ROWS, then to the
     * caller's value.
     */
    private static final Map<String, Integer> SCREEN_ROWS = new LinkedHashMap<>();
    private static final Map<String, UiBackground> DEFAULT_BACKGROUNDS = new LinkedHashMap<>();
    private static final Map<String, UiBackground> BACKGROUNDS = new LinkedHashMap<>();
    /**
     * Per-screen map of slot index to an override pane; a screen with no overrides has no entry at
     * all, since the setters remove empty maps.
     */
    private static final Map<String, Map<Integer, UiBackgroundSlot>> BACKGROUND_SLOT_OVERRIDES = new LinkedHashMap<>();

    static {
        // control center
        register("control_center", "info", "Info", 10, "minecraft:book", true);
        // Within a screen, registration order is also iteration order, so an earlier element wins
        // when normalizeUniqueSlots or controlAtSlot meets two elements on one slot.
        register("control_center", "health_check", "Health Check", 12, "minecraft:heart_of_the_sea", true);
        register("control_center", "players_list", "Players List", 14, "minecraft:player_head", true);
        register("control_center", "all_players", "All Players", 16, "minecraft:writable_book", true);
        register("control_center", "day_steps", "Day Steps", 19, "minecraft:feather", true);
        register("control_center", "claim_status", "Claim Status", 21, "minecraft:potion", true);
        register("control_center", "claim_reward", "Claim Reward", 23, "minecraft:emerald", true);
        register("control_center", "all_server_bans", "All Server Bans", 25, "minecraft:name_tag", true);
        register("control_center", "ban_player", "Ban Player", 28, "minecraft:iron_sword", true);
        register("control_center", "unban_player", "Unban Player", 30, "minecraft:paper", true);
        register("control_center", "delete_player", "Delete Player", 32, "minecraft:barrier", true);
        register("control_center", "capacity_status", "Capacity Status", 45, "minecraft:clock", true);
        register("control_center", "settings", "Settings", 48, "minecraft:compass", true);
        register("control_center", "web_dashboard", "Web Dashboard", 50, "minecraft:bell", true);
        register("control_center", "reload", "Reload Config", 52, "minecraft:repeater", true);

        // player action menus
        register("action_menu", "ban_player", "Ban Player", 20, "minecraft:iron_sword", true);
        register("action_menu", "unban_player", "Unban Player", 22, "minecraft:paper", true);
        register("action_menu", "delete_player", "Delete Player", 24, "minecraft:barrier", true);
        register("action_menu", "claim_reward", "Claim Reward", 29, "minecraft:emerald", true);
        register("action_menu", "claim_status", "Claim Status", 31, "minecraft:map", true);
        register("action_menu", "day_steps", "Day Steps", 33, "minecraft:feather", true);
        register("action_menu", "test_rewards", "Test Rewards", 35, "minecraft:blaze_powder", true);
        register("action_menu", "back", "Back", 49, "minecraft:book", true);

        register("player_menu", "claim_rewards", "Claim Rewards", 20, "minecraft:emerald", true);
        register("player_menu", "monthly_leaderboard", "Monthly Leaderboard", 22, "minecraft:clock", true);
        register("player_menu", "day_steps", "Day Steps", 24, "minecraft:feather", true);
        register("player_menu", "back", "Back", 49, "minecraft:book", true);

        register("settings_menu", "rewards", "Rewards", 20, "minecraft:emerald", true);
        register("settings_menu", "set_api_key", "Set API Key", 22, "minecraft:compass", true);
        register("settings_menu", "status", "API Key Status", 24, "minecraft:light_blue_wool", true);
        register("settings_menu", "reward_reminders", "Join Reminders", 31, "minecraft:bell", true);
        register("settings_menu", "back", "Back", 49, "minecraft:book", true);

        register("reward_reminders_menu", "enabled", "Join Reminders", 20, "minecraft:bell", true);
        register("reward_reminders_menu", "include_daily", "Regular Rewards", 22, "minecraft:emerald", true);
        register("reward_reminders_menu", "include_monthly", "Monthly Rewards", 24, "minecraft:gold_block", true);
        register("reward_reminders_menu", "manage_messages", "Manage Messages", 31, "minecraft:writable_book", true);
        register("reward_reminders_menu", "refresh", "Refresh", 48, "minecraft:compass", true);
        register("reward_reminders_menu", "back", "Back", 49, "minecraft:book", true);

        register("rewards_menu", "view_rewards", "View Rewards Structure", 11, "minecraft:book", true);
        register("rewards_menu", "open_dashboard", "Open Web Dashboard", 22, "minecraft:compass", true);
        register("rewards_menu", "test_rewards", "Test Rewards", 15, "minecraft:blaze_powder", true);
        register("rewards_menu", "view_monthly_rewards", "View Monthly Reward Structure", 29, "minecraft:clock", true);
        register("rewards_menu", "test_monthly_rewards", "Test Monthly Rewards", 33, "minecraft:gold_block", true);
        register("rewards_menu", "back", "Back", 49, "minecraft:book", true);

        register("confirm_menu", "cancel", "Cancel", 47, "minecraft:red_concrete", true);
        register("confirm_menu", "confirm", "Confirm", 51, "minecraft:lime_concrete", true);

        register("claim_rewards_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("claim_rewards_menu", "claim_all", "Claim All", 47, "minecraft:emerald_block", true);
        // status (22) and status_empty (23) start on different slots, but canShareSlot lets either
        // be moved onto the other's slot without being pushed away.
        register("claim_rewards_menu", "status", "Status", 22, "minecraft:clock", true);
        register("claim_rewards_menu", "status_empty", "No Rewards Status", 23, "minecraft:barrier", true);
        register("claim_rewards_menu", "page", "Page", 48, "minecraft:paper", true);
        register("claim_rewards_menu", "back", "Back", 49, "minecraft:book", true);
        register("claim_rewards_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("claim_rewards_menu", "autoclaim", "Auto-Claim", 51, "minecraft:repeater", true);
        register("claim_rewards_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("claim_status_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("claim_status_menu", "page", "Page", 48, "minecraft:paper", true);
        register("claim_status_menu", "back", "Back", 49, "minecraft:book", true);
        register("claim_status_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("claim_status_menu", "next", "Next", 53, "minecraft:arrow", true);

        // Slots 1, 4 and 7 sit in the top row; the layout has no elements in between, so the
        // background fills those gaps.
        register("monthly_leaderboard_menu", "month_overview", "Cycle Overview", 1, "minecraft:clock", true);
        register("monthly_leaderboard_menu", "player_status", "Your Status", 4, "minecraft:player_head", true);
        register("monthly_leaderboard_menu", "reward_status", "Claim My Rewards", 7, "minecraft:emerald_block", true);
        register("monthly_leaderboard_menu", "status", "Status", 22, "minecraft:barrier", true);
        register("monthly_leaderboard_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("monthly_leaderboard_menu", "view_toggle", "Show Rewards", 47, "minecraft:gold_block", true);
        register("monthly_leaderboard_menu", "page", "Page", 48, "minecraft:paper", true);
        register("monthly_leaderboard_menu", "back", "Back", 49, "minecraft:book", true);
        register("monthly_leaderboard_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("monthly_leaderboard_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("monthly_claim_rewards_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        // reward_preview and status both default to slot 22, which canShareSlot allows for this
        // screen; reward_preview is registered first, so controlAtSlot reports it when both are
        // visible.
        register("monthly_claim_rewards_menu", "reward_preview", "Monthly Reward", 22, "minecraft:emerald_block", true);
        register("monthly_claim_rewards_menu", "claim_reward", "Claim Reward", 47, "minecraft:emerald_block", true);
        register("monthly_claim_rewards_menu", "page", "Month", 48, "minecraft:paper", true);
        register("monthly_claim_rewards_menu", "status", "Status", 22, "minecraft:clock", true);
        register("monthly_claim_rewards_menu", "back", "Back", 49, "minecraft:book", true);
        register("monthly_claim_rewards_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("monthly_claim_rewards_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("day_steps_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("day_steps_menu", "status", "Status", 13, "minecraft:clock", true);
        register("day_steps_menu", "step_icon", "Step Entry Icon", 46, "minecraft:feather", true);
        register("day_steps_menu", "refresh", "Refresh", 47, "minecraft:compass", true);
        register("day_steps_menu", "page", "Page", 48, "minecraft:paper", true);
        register("day_steps_menu", "back", "Back", 49, "minecraft:book", true);
        register("day_steps_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("test_rewards_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("test_rewards_menu", "back", "Back", 49, "minecraft:book", true);
        register("test_rewards_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("test_rewards_menu", "page", "Page", 48, "minecraft:paper", true);
        register("test_rewards_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("test_monthly_rewards_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("test_monthly_rewards_menu", "back", "Back", 49, "minecraft:book", true);
        register("test_monthly_rewards_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("test_monthly_rewards_menu", "page", "Page", 48, "minecraft:paper", true);
        register("test_monthly_rewards_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("auto_claim_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("auto_claim_menu", "back", "Back", 49, "minecraft:book", true);
        register("auto_claim_menu", "refresh", "Refresh", 50, "minecraft:compass", true);
        register("auto_claim_menu", "page", "Page", 48, "minecraft:paper", true);
        register("auto_claim_menu", "next", "Next", 53, "minecraft:arrow", true);

        register("player_directory_menu", "prev", "Previous", 45, "minecraft:arrow", true);
        register("player_directory_menu", "search", "Search", 47, "minecraft:compass", true);
        register("player_directory_menu", "page", "Page", 48, "minecraft:paper", true);
        register("player_directory_menu", "back", "Back", 49, "minecraft:book", true);
        register("player_directory_menu", "clear", "Clear Search", 50, "minecraft:barrier", true);
        register("player_directory_menu", "next", "Next", 53, "minecraft:arrow", true);

        // A shared key such as back means nothing across screens; each screen's element map is
        // separate, so the same key can hold different slots on different screens.
        register("result_menu", "prev", "Prev", 45, "minecraft:arrow", true);
        register("result_menu", "lectern", "Open Lectern", 48, "minecraft:lectern", true);
        register("result_menu", "back", "Back", 49, "minecraft:book", true);
        register("result_menu", "next", "Next", 53, "minecraft:arrow", true);
    }

    private ElveLiaUiLayoutConfig() {}

    /**
     * Registers one default element and makes sure its screen also has default rows and a default
     * background, so every screen with at least one element is a known screen in every map. The
     * slot is clamped and the item spec is canonicalized here, and registering the same key twice
     * replaces the earlier entry.
     */
    private static void register(String screen, String key, String label, int slot, String itemId, boolean visible) {
        ensureDefaultRows(screen);
        ensureDefaultBackground(screen);
        DEFAULT_LAYOUTS.computeIfAbsent(screen, ignored -> new LinkedHashMap<>())
                .put(key, new UiElement(key, label, clampSlot(slot), sanitizeItem(itemId), visible));
    }

    /**
     * A blank screen name is skipped; putIfAbsent keeps the first value, so later registrations
     * for the screen never reset rows.
     */
    private static void ensureDefaultRows(String screen) {
        String normalized = normalize(screen);
        if (normalized.isBlank()) {
            return;
        }
        DEFAULT_SCREEN_ROWS.putIfAbsent(normalized, DEFAULT_ROWS);
    }

    /**
     * computeIfAbsent creates the default purple pane only once per screen; every screen
     * registered here shares the same default background.
     */
    private static void ensureDefaultBackground(String screen) {
        String normalized = normalize(screen);
        if (normalized.isBlank()) {
            return;
        }
        DEFAULT_BACKGROUNDS.computeIfAbsent(normalized, ignored -> new UiBackground(DEFAULT_BACKGROUND_ITEM, true));
    }

    /**
     * Rebuilds all live state from the file in a fixed order: read the properties, parse the
     * version, apply migration overrides, clear live maps, then for every default screen resolve
     * rows, background, slot overrides and elements. Each resolved value is written back into the
     * same Properties before saving, so keys the file lacked appear with their defaults and
     * unknown keys already in the file are kept. A missing or unreadable file leaves the
     * properties empty, which yields all defaults and version 1; an unreadable file is not saved
     * over.
     */
    public static synchronized void load() {
        Properties props = new Properties();
        File file = new File(CONFIG_FILE);
        boolean unreadable = false;
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
                unreadable = true;
            }
        }
        // Missing or non-numeric versions count as 1, so a fresh file is treated as older than
        // current and migrated.
        int loadedVersion = parseConfigVersion(props.getProperty(CONFIG_VERSION_KEY));
        // Runs before any value is read, so the forced values it writes win over whatever the file
        // held for those keys.
        migrateLayoutProperties(props, loadedVersion);

        // Clearing happens only after parsing, and the whole method holds the class lock, so no
        // reader sees half-cleared maps.
        LAYOUTS.clear();
        SCREEN_ROWS.clear();
        BACKGROUNDS.clear();
        BACKGROUND_SLOT_OVERRIDES.clear();
        for (Map.Entry<String, Map<String, UiElement>> screenEntry : DEFAULT_LAYOUTS.entrySet()) {
            String screen = screenEntry.getKey();
            int defaultRows = DEFAULT_SCREEN_ROWS.getOrDefault(screen, DEFAULT_ROWS);
            // Rows come from the key screen.__rows__; for example a stored 9 clamps to 6 and a
            // stored text value falls back to the screen default.
            int rows = parseRows(props.getProperty(screen + ".__rows__"), defaultRows);
            SCREEN_ROWS.put(screen, rows);
            props.setProperty(screen + ".__rows__", String.valueOf(rows));
            UiBackground backgroundDefault = DEFAULT_BACKGROUNDS.getOrDefault(
                    screen,
                    new UiBackground(DEFAULT_BACKGROUND_ITEM, true)
            );
            String bgPrefix = screen + ".__background__.";
            // A missing item uses the screen default; on an older file a stored minecraft:paper is
            // also replaced by the default, unless the default itself is paper.
            String bgItem = resolveLoadedItemId(
                    props.getProperty(bgPrefix + "item"),
                    backgroundDefault.itemId,
                    loadedVersion < CURRENT_LAYOUT_VERSION
            );
            boolean bgVisible = parseBoolean(props.getProperty(bgPrefix + "visible"), backgroundDefault.visible);
            BACKGROUNDS.put(screen, new UiBackground(bgItem, bgVisible));
            props.setProperty(bgPrefix + "item", bgItem);
            props.setProperty(bgPrefix + "visible", String.valueOf(bgVisible));
            Map<Integer, UiBackgroundSlot> bgSlotOverrides = new LinkedHashMap<>();
            String bgSlotPrefix = screen + ".__background_slot__.";
            // Scans every possible slot key rather than iterating the file, so override keys
            // outside 0..53 are never read.
            for (int slot = MIN_SLOT; slot <= MAX_SLOT; slot++) {
                String slotPrefix = bgSlotPrefix + slot + ".";
                String rawSlotItem = props.getProperty(slotPrefix + "item");
                String rawSlotVisible = props.getProperty(slotPrefix + "visible");
                // A slot counts as overridden only when it has a non-blank item or visible value;
                // if one is missing it inherits the screen background's item or visibility, e.g.
                // only visible=false gives a hidden slot carrying bgItem.
                if ((rawSlotItem == null || rawSlotItem.isBlank()) && (rawSlotVisible == null || rawSlotVisible.isBlank())) {
                    continue;
                }
                String slotItem = resolveLoadedItemId(
                        rawSlotItem,
                        bgItem,
                        loadedVersion < CURRENT_LAYOUT_VERSION
                );
                boolean slotVisible = parseBoolean(rawSlotVisible, bgVisible);
                bgSlotOverrides.put(slot, new UiBackgroundSlot(slotItem, slotVisible));
            }
            // Screens without overrides get no entry, which the fill and describe methods take as
            // none.
            if (!bgSlotOverrides.isEmpty()) {
                BACKGROUND_SLOT_OVERRIDES.put(screen, bgSlotOverrides);
            }
            Map<String, UiElement> configured = new LinkedHashMap<>();
            // Only keys present in the defaults are loaded; element entries in the file for
            // unknown keys are left in props untouched and never reach LAYOUTS.
            for (Map.Entry<String, UiElement> entry : screenEntry.getValue().entrySet()) {
                String key = entry.getKey();
                UiElement def = entry.getValue();
                String prefix = screen + "." + key + ".";
                // Slots read here are clamped but not checked for collisions, so two elements
                // loaded onto one slot both keep it until a later edit calls normalizeUniqueSlots.
                int slot = parseSlot(props.getProperty(prefix + "slot"), def.slot);
                String rawItem = props.getProperty(prefix + "item");
                String itemId = resolveLoadedItemId(
                        rawItem,
                        def.itemId,
                        loadedVersion < CURRENT_LAYOUT_VERSION
                );
                boolean visible = parseBoolean(props.getProperty(prefix + "visible"), def.visible);
                String label = sanitizeLabel(props.getProperty(prefix + "label"), def.label);
                // The default help text is always empty from register, so an absent help key
                // resolves to an empty string.
                String helpText = sanitizeHelpText(props.getProperty(prefix + "help"), def.helpText);
                configured.put(key, new UiElement(key, label, slot, itemId, visible, helpText));
                props.setProperty(prefix + "label", label);
                props.setProperty(prefix + "slot", String.valueOf(slot));
                props.setProperty(prefix + "item", itemId);
                props.setProperty(prefix + "visible", String.valueOf(visible));
                props.setProperty(prefix + "help", helpText);
            }
            LAYOUTS.put(screen, configured);
        }
        // Stamping the current version after the loop means the migration and paper replacement
        // run only on the first load of an older file.
        props.setProperty(CONFIG_VERSION_KEY, String.valueOf(CURRENT_LAYOUT_VERSION));
        if (!unreadable) {
            save(props);
        }
    }

    /**
     * Forces the current label, item, slot and visibility of two elements whenever the stored
     * version is older, overwriting any user edits to those keys in such files.
     */
    private static void migrateLayoutProperties(Properties props, int loadedVersion) {
        if (loadedVersion < CURRENT_LAYOUT_VERSION) {
            props.setProperty("settings_menu.status.label", "API Key Status");
            props.setProperty("settings_menu.status.item", "minecraft:light_blue_wool");
            props.setProperty("reward_reminders_menu.manage_messages.label", "Manage Messages");
            props.setProperty("reward_reminders_menu.manage_messages.item", "minecraft:writable_book");
            props.setProperty("reward_reminders_menu.manage_messages.slot", "31");
            props.setProperty("reward_reminders_menu.manage_messages.visible", "true");
        }
    }

    /**
     * Returns every registered screen name, even before load() has run, as a read-only view in
     * registration order.
     */
    public static synchronized Iterable<String> getScreenKeys() {
        return Collections.unmodifiableSet(DEFAULT_LAYOUTS.keySet());
    }

    /**
     * Reads from the live layouts, so it is empty for every screen until load() has filled them.
     */
    public static synchronized Iterable<String> getElementKeys(String screen) {
        Map<String, UiElement> map = LAYOUTS.get(normalize(screen));
        if (map == null) {
            return List.of();
        }
        return Collections.unmodifiableSet(map.keySet());
    }

    public static synchronized boolean isKnownScreen(String screen) {
        return DEFAULT_LAYOUTS.containsKey(normalize(screen));
    }

    /**
     * Lookup order is live rows, then default rows, then the caller's fallback, each clamped to
     * 1..6; for example an unknown screen with fallback 0 returns 1.
     */
    public static synchronized int getScreenRows(String screen, int fallback) {
        String normalized = normalize(screen);
        int safeFallback = clampRows(fallback);
        Integer configured = SCREEN_ROWS.get(normalized);
        if (configured != null) {
            return clampRows(configured);
        }
        Integer defaults = DEFAULT_SCREEN_ROWS.get(normalized);
        if (defaults != null) {
            return clampRows(defaults);
        }
        return safeFallback;
    }

    /**
     * Only default screens may be set; the value is clamped, so asking for 10 stores 6 and still
     * reports success.
     */
    public static synchronized boolean setScreenRows(String screen, int rows) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        SCREEN_ROWS.put(normalized, clampRows(rows));
        saveCurrent();
        return true;
    }

    public static synchronized boolean resetScreenRows(String screen) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        SCREEN_ROWS.put(normalized, DEFAULT_SCREEN_ROWS.getOrDefault(normalized, DEFAULT_ROWS));
        saveCurrent();
        return true;
    }

    /**
     * Checks the defaults rather than the live map, so it answers correctly even before load().
     */
    public static synchronized boolean isKnownElement(String screen, String key) {
        String normalizedScreen = normalize(screen);
        String normalizedKey = normalize(key);
        Map<String, UiElement> map = DEFAULT_LAYOUTS.get(normalizedScreen);
        return map != null && map.containsKey(normalizedKey);
    }

    /**
     * Falls back to the default background when load() has not filled the live map; only screens
     * never registered return the caller's fallback.
     */
    public static synchronized boolean isBackgroundVisible(String screen, boolean fallback) {
        UiBackground background = BACKGROUNDS.get(normalize(screen));
        if (background == null) {
            background = DEFAULT_BACKGROUNDS.get(normalize(screen));
        }
        return background == null ? fallback : background.visible;
    }

    /**
     * For a registered screen the component list is cut off and the base id resolved, with the
     * caller's fallback used by the compat call; with no background and a null fallback it
     * resolves the default pane id, with paper as last resort.
     */
    public static synchronized Item resolveBackgroundItem(String screen, Item fallback) {
        String normalized = normalize(screen);
        UiBackground background = BACKGROUNDS.get(normalized);
        if (background == null) {
            background = DEFAULT_BACKGROUNDS.get(normalized);
        }
        if (background == null) {
            return fallback == null
                    ? ElveLiaMinecraftCompat.resolveItem(DEFAULT_BACKGROUND_ITEM, Items.PAPER)
                    : fallback;
        }
        return ElveLiaMinecraftCompat.resolveItem(
                extractBaseItemId(background.itemId),
                fallback
        );
    }

    /**
     * Returns the full stored spec including components; only for unregistered screens is the
     * fallback canonicalized and returned.
     */
    public static synchronized String getBackgroundItemId(String screen, String fallback) {
        String normalized = normalize(screen);
        UiBackground background = BACKGROUNDS.get(normalized);
        if (background == null) {
            background = DEFAULT_BACKGROUNDS.get(normalized);
        }
        if (background == null) {
            return sanitizeItem(fallback);
        }
        return background.itemId;
    }

    /**
     * Returns copies keyed by clamped slot, so a caller can edit the result and pass it back to
     * applyBackgroundSlotSnapshot without touching live state.
     */
    public static synchronized Map<Integer, UiBackgroundSlot> getBackgroundSlotSnapshot(String screen) {
        String normalized = normalize(screen);
        Map<Integer, UiBackgroundSlot> source = BACKGROUND_SLOT_OVERRIDES.get(normalized);
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, UiBackgroundSlot> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, UiBackgroundSlot> entry : source.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            out.put(clampSlot(entry.getKey()), entry.getValue().copy());
        }
        return out;
    }

    /**
     * Replaces the screen's whole override map with the snapshot rather than merging; slots
     * missing from it are dropped. Keys are clamped, so -1 and 0 both land on slot 0 and the later
     * entry wins; an empty or null snapshot removes all overrides but still returns true.
     */
    public static synchronized boolean applyBackgroundSlotSnapshot(String screen, Map<Integer, UiBackgroundSlot> snapshot) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        Map<Integer, UiBackgroundSlot> updated = new LinkedHashMap<>();
        if (snapshot != null) {
            for (Map.Entry<Integer, UiBackgroundSlot> entry : snapshot.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                int slot = clampSlot(entry.getKey());
                UiBackgroundSlot incoming = entry.getValue();
                // Building a new slot re-canonicalizes the item through the UiBackgroundSlot
                // constructor and decouples it from the caller's object.
                updated.put(slot, new UiBackgroundSlot(incoming.itemId, incoming.visible));
            }
        }
        if (updated.isEmpty()) {
            BACKGROUND_SLOT_OVERRIDES.remove(normalized);
        } else {
            BACKGROUND_SLOT_OVERRIDES.put(normalized, updated);
        }
        saveCurrent();
        return true;
    }

    /**
     * Does not check that the screen is known; it reports false only when the screen has no
     * overrides, and true even if the given slot had none.
     */
    public static synchronized boolean clearBackgroundSlot(String screen, int slot) {
        String normalized = normalize(screen);
        Map<Integer, UiBackgroundSlot> current = BACKGROUND_SLOT_OVERRIDES.get(normalized);
        if (current == null) {
            return false;
        }
        current.remove(clampSlot(slot));
        if (current.isEmpty()) {
            BACKGROUND_SLOT_OVERRIDES.remove(normalized);
        }
        saveCurrent();
        return true;
    }

    /**
     * Rejects specs whose base id the compat normalizer refuses (returns null for); the stored
     * value keeps the full spec with components.
     */
    public static synchronized boolean setBackgroundSlot(String screen, int slot, String itemId, boolean visible) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        String safe = sanitizeItem(itemId);
        if (ElveLiaMinecraftCompat.normalizeResourceId(extractBaseItemId(itemId)) == null) {
            return false;
        }
        Map<Integer, UiBackgroundSlot> current = BACKGROUND_SLOT_OVERRIDES.computeIfAbsent(normalized, ignored -> new LinkedHashMap<>());
        current.put(clampSlot(slot), new UiBackgroundSlot(safe, visible));
        saveCurrent();
        return true;
    }

    /**
     * An out-of-range fallback is clamped, so a missing element with fallback 60 reports slot 53.
     */
    public static synchronized int getSlot(String screen, String key, int fallback) {
        UiElement element = getElementInternal(screen, key);
        return element == null ? clampSlot(fallback) : element.slot;
    }

    public static synchronized boolean isVisible(String screen, String key, boolean fallback) {
        UiElement element = getElementInternal(screen, key);
        return element == null ? fallback : element.visible;
    }

    /**
     * A missing element returns the fallback unchanged, possibly null; a known element uses paper
     * when no fallback is given.
     */
    public static synchronized Item resolveItem(String screen, String key, Item fallback) {
        UiElement element = getElementInternal(screen, key);
        if (element == null) {
            return fallback;
        }
        return ElveLiaMinecraftCompat.resolveItem(
                extractBaseItemId(element.itemId),
                fallback == null ? Items.PAPER : fallback
        );
    }

    /**
     * Applies the element's spec components, then always runs the tooltip-hiding default, so every
     * UI icon hides extra tooltip lines whether or not its spec carries the hide marker.
     */
    public static synchronized void applyElementDisplayComponents(String screen, String key, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        UiElement element = getElementInternal(screen, key);
        if (element == null) {
            return;
        }
        applyItemSpecComponents(element.itemId, stack);
        applyUiTooltipDisplayDefaults(stack);
    }

    /**
     * For an unknown element the key becomes the label fallback, and if both are blank the result
     * is Unnamed.
     */
    public static synchronized String getLabel(String screen, String key, String fallback) {
        UiElement element = getElementInternal(screen, key);
        if (element == null) {
            return sanitizeLabel(fallback, key);
        }
        return sanitizeLabel(element.label, fallback);
    }

    /**
     * For a known element the fallback is used only when the stored help text is null; an empty
     * stored text is returned as is and so suppresses any fallback.
     */
    public static synchronized String getHelpText(String screen, String key, String fallback) {
        UiElement element = getElementInternal(screen, key);
        if (element == null) {
            return sanitizeHelpText(fallback, "");
        }
        return sanitizeHelpText(element.helpText, fallback);
    }

    /**
     * Replaces the stack's lore with a single grey, non-italic line of help text; blank help
     * leaves existing lore untouched.
     */
    public static synchronized void applyElementHelpText(String screen, String key, ItemStack stack, String fallback) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        String help = getHelpText(screen, key, fallback == null ? "" : fallback);
        if (help.isBlank()) {
            return;
        }
        stack.set(
                DataComponents.LORE,
                new ItemLore(List.of(
                        Component.literal(help).setStyle(Style.EMPTY
                                .withColor(TextColor.fromRgb(0xAAAAAA))
                                .withItalic(false))
                ))
        );
    }

    /**
     * Maps a clicked slot back to an element key by returning the first visible element on it in
     * registration order; hidden elements never match, and a null result means the slot holds no
     * control.
     */
    public static synchronized String controlAtSlot(String screen, int slot) {
        String normalizedScreen = normalize(screen);
        Map<String, UiElement> map = LAYOUTS.get(normalizedScreen);
        if (map == null) {
            return null;
        }
        int safeSlot = clampSlot(slot);
        for (UiElement element : map.values()) {
            if (!element.visible) {
                continue;
            }
            if (element.slot == safeSlot) {
                return element.key;
            }
        }
        return null;
    }

    /**
     * Returns copies in registration order, for callers that edit a layout and apply it back with
     * applyScreenSnapshot.
     */
    public static synchronized List<UiElement> getScreenSnapshot(String screen) {
        String normalizedScreen = normalize(screen);
        Map<String, UiElement> map = LAYOUTS.get(normalizedScreen);
        if (map == null) {
            return List.of();
        }
        List<UiElement> out = new ArrayList<>();
        for (UiElement e : map.values()) {
            out.add(e.copy());
        }
        return out;
    }

    /**
     * Merges the snapshot into a copy of the live layout: entries with unknown keys or null values
     * are skipped, and elements left out of the snapshot keep their current values. The merged map
     * is passed through normalizeUniqueSlots before it replaces the live one, so a snapshot that
     * puts two elements on one slot comes back with the later one moved.
     */
    public static synchronized boolean applyScreenSnapshot(String screen, List<UiElement> snapshot) {
        String normalizedScreen = normalize(screen);
        if (!LAYOUTS.containsKey(normalizedScreen)) {
            return false;
        }
        if (snapshot == null) {
            return false;
        }
        Map<String, UiElement> current = LAYOUTS.get(normalizedScreen);
        Map<String, UiElement> updated = new LinkedHashMap<>();
        for (UiElement existing : current.values()) {
            updated.put(existing.key, existing.copy());
        }
        for (UiElement incoming : snapshot) {
            if (incoming == null || !updated.containsKey(incoming.key)) {
                continue;
            }
            UiElement target = updated.get(incoming.key);
            target.label = sanitizeLabel(incoming.label, target.label);
            target.slot = clampSlot(incoming.slot);
            // The item is canonicalized but not checked against the normalizer here, unlike
            // setItem.
            target.itemId = sanitizeItem(incoming.itemId);
            target.visible = incoming.visible;
            target.helpText = sanitizeHelpText(incoming.helpText, target.helpText);
        }
        normalizeUniqueSlots(normalizedScreen, updated);
        LAYOUTS.put(normalizedScreen, updated);
        saveCurrent();
        return true;
    }

    /**
     * Moving onto an occupied slot swaps: the first occupant that may not share the slot takes the
     * mover's old slot. For example in action_menu, moving back from 49 to 20 puts ban_player on
     * 49; if only shareable elements sit there, nothing else moves.
     */
    public static synchronized boolean setSlot(String screen, String key, int slot) {
        UiElement target = getElementInternal(screen, key);
        if (target == null) {
            return false;
        }
        int safeSlot = clampSlot(slot);
        // Already on the target slot counts as success with no file write.
        if (target.slot == safeSlot) {
            return true;
        }

        Map<String, UiElement> map = LAYOUTS.get(normalize(screen));
        if (map == null) {
            return false;
        }
        String normalizedScreen = normalize(screen);
        UiElement occupant = null;
        for (UiElement element : map.values()) {
            if (!element.key.equals(target.key) && element.slot == safeSlot && !canShareSlot(normalizedScreen, target.key, element.key)) {
                occupant = element;
                break;
            }
        }
        int previous = target.slot;
        target.slot = safeSlot;
        if (occupant != null) {
            occupant.slot = previous;
        }
        saveCurrent();
        return true;
    }

    /**
     * Hiding does not free the slot for setSlot or normalizeUniqueSlots, which count hidden
     * elements as occupants too.
     */
    public static synchronized boolean setVisible(String screen, String key, boolean visible) {
        UiElement target = getElementInternal(screen, key);
        if (target == null) {
            return false;
        }
        target.visible = visible;
        saveCurrent();
        return true;
    }

    /**
     * A blank label keeps the current one; anything longer than 64 characters is cut.
     */
    public static synchronized boolean setLabel(String screen, String key, String label) {
        UiElement target = getElementInternal(screen, key);
        if (target == null) {
            return false;
        }
        target.label = sanitizeLabel(label, target.label);
        saveCurrent();
        return true;
    }

    /**
     * Unlike setLabel, a blank text is stored as empty, which clears the help; null keeps the
     * current text.
     */
    public static synchronized boolean setHelpText(String screen, String key, String helpText) {
        UiElement target = getElementInternal(screen, key);
        if (target == null) {
            return false;
        }
        target.helpText = sanitizeHelpText(helpText, target.helpText);
        saveCurrent();
        return true;
    }

    public static synchronized boolean setItem(String screen, String key, String itemId) {
        UiElement target = getElementInternal(screen, key);
        if (target == null) {
            return false;
        }
        String safe = sanitizeItem(itemId);
        if (ElveLiaMinecraftCompat.normalizeResourceId(extractBaseItemId(itemId)) == null) {
            return false;
        }
        target.itemId = safe;
        saveCurrent();
        return true;
    }

    /**
     * Creates the live background from a copy of the default if none exists yet, so only the item
     * changes and visibility keeps its default.
     */
    public static synchronized boolean setBackgroundItem(String screen, String itemId) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        String safe = sanitizeItem(itemId);
        if (ElveLiaMinecraftCompat.normalizeResourceId(extractBaseItemId(itemId)) == null) {
            return false;
        }
        UiBackground current = BACKGROUNDS.get(normalized);
        if (current == null) {
            UiBackground defaults = DEFAULT_BACKGROUNDS.getOrDefault(normalized, new UiBackground(DEFAULT_BACKGROUND_ITEM, true));
            current = defaults.copy();
            BACKGROUNDS.put(normalized, current);
        }
        current.itemId = safe;
        saveCurrent();
        return true;
    }

    public static synchronized boolean setBackgroundVisible(String screen, boolean visible) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        UiBackground current = BACKGROUNDS.get(normalized);
        if (current == null) {
            UiBackground defaults = DEFAULT_BACKGROUNDS.getOrDefault(normalized, new UiBackground(DEFAULT_BACKGROUND_ITEM, true));
            current = defaults.copy();
            BACKGROUNDS.put(normalized, current);
        }
        current.visible = visible;
        saveCurrent();
        return true;
    }

    /**
     * Restores the default pane and also drops all per-slot overrides for the screen; rows and
     * elements stay as they are.
     */
    public static synchronized boolean resetBackground(String screen) {
        String normalized = normalize(screen);
        if (!DEFAULT_LAYOUTS.containsKey(normalized)) {
            return false;
        }
        UiBackground defaults = DEFAULT_BACKGROUNDS.get(normalized);
        if (defaults == null) {
            return false;
        }
        BACKGROUNDS.put(normalized, defaults.copy());
        BACKGROUND_SLOT_OVERRIDES.remove(normalized);
        saveCurrent();
        return true;
    }

    /**
     * Applies one item and visibility to every registered screen, leaving per-slot overrides and
     * element layouts alone.
     */
    public static synchronized boolean setBackgroundForAllScreens(String itemId, boolean visible) {
        String safe = sanitizeItem(itemId);
        if (ElveLiaMinecraftCompat.normalizeResourceId(extractBaseItemId(itemId)) == null) {
            return false;
        }
        for (String screen : DEFAULT_LAYOUTS.keySet()) {
            BACKGROUNDS.put(screen, new UiBackground(safe, visible));
        }
        saveCurrent();
        return true;
    }

    /**
     * Puts a copy of the default element back under its key, which keeps the key's place in
     * iteration order. The following normalizeUniqueSlots then gives priority by that order, so if
     * an earlier element now holds the default slot, the reset element is the one moved to a free
     * slot.
     */
    public static synchronized boolean resetElement(String screen, String key) {
        String normalizedScreen = normalize(screen);
        String normalizedKey = normalize(key);
        Map<String, UiElement> defaults = DEFAULT_LAYOUTS.get(normalizedScreen);
        Map<String, UiElement> current = LAYOUTS.get(normalizedScreen);
        if (defaults == null || current == null || !defaults.containsKey(normalizedKey)) {
            return false;
        }
        current.put(normalizedKey, defaults.get(normalizedKey).copy());
        normalizeUniqueSlots(normalizedScreen, current);
        saveCurrent();
        return true;
    }

    /**
     * Restores all elements, the row count and clears slot overrides; the screen's background item
     * and visibility are not reset here.
     */
    public static synchronized boolean resetScreen(String screen) {
        String normalizedScreen = normalize(screen);
        Map<String, UiElement> defaults = DEFAULT_LAYOUTS.get(normalizedScreen);
        if (defaults == null) {
            return false;
        }

        Map<String, UiElement> current = new LinkedHashMap<>();
        for (Map.Entry<String, UiElement> entry : defaults.entrySet()) {
            current.put(entry.getKey(), entry.getValue().copy());
        }
        LAYOUTS.put(normalizedScreen, current);
        SCREEN_ROWS.put(normalizedScreen, DEFAULT_SCREEN_ROWS.getOrDefault(normalizedScreen, DEFAULT_ROWS));
        BACKGROUND_SLOT_OVERRIDES.remove(normalizedScreen);
        saveCurrent();
        return true;
    }

    public static synchronized String describeElement(String screen, String key) {
        UiElement element = getElementInternal(screen, key);
        if (element == null) {
            return "(unknown)";
        }
        return element.key
                + " => label=" + element.label
                + ", slot=" + element.slot
                + ", icon=" + element.itemId
                + ", visible=" + element.visible
                + ", help=" + element.helpText;
    }

    /**
     * Emits rows first, then the background, then any slot overrides, then one line per element in
     * registration order; an unknown screen, or any screen before load(), yields an empty list.
     */
    public static synchronized List<String> describeScreen(String screen) {
        String normalizedScreen = normalize(screen);
        Map<String, UiElement> map = LAYOUTS.get(normalizedScreen);
        if (map == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        lines.add("__rows__: " + getScreenRows(normalizedScreen, DEFAULT_ROWS));
        UiBackground bg = BACKGROUNDS.get(normalizedScreen);
        if (bg == null) {
            bg = DEFAULT_BACKGROUNDS.get(normalizedScreen);
        }
        if (bg != null) {
            lines.add("__background__: icon=" + bg.itemId + ", visible=" + bg.visible);
        }
        Map<Integer, UiBackgroundSlot> slotOverrides = BACKGROUND_SLOT_OVERRIDES.get(normalizedScreen);
        if (slotOverrides != null && !slotOverrides.isEmpty()) {
            for (Map.Entry<Integer, UiBackgroundSlot> entry : slotOverrides.entrySet()) {
                UiBackgroundSlot override = entry.getValue();
                if (override == null) {
                    continue;
                }
                lines.add(
                        "__background_slot__["
                                + clampSlot(entry.getKey())
                                + "]: icon="
                                + override.itemId
                                + ", visible="
                                + override.visible
                );
            }
        }
        for (UiElement e : map.values()) {
            lines.add(e.key + " (" + e.label + "): slot=" + e.slot + ", icon=" + e.itemId + ", visible=" + e.visible + ", help=" + e.helpText);
        }
        return lines;
    }

    /**
     * Fills the container in two passes: the base background goes into every slot (or only empty
     * ones), then per-slot overrides are laid on top, where a hidden override empties its slot.
     * With onlyEmpty the override pass skips the slots that held items before the first pass. A
     * hidden screen background skips the first pass but overrides still apply.
     */
    public static synchronized void fillInventoryBackground(Container inventory, String screen, Item fallback, boolean onlyEmpty) {
        if (inventory == null) {
            return;
        }
        String normalizedScreen = normalize(screen);
        boolean globalVisible = isBackgroundVisible(normalizedScreen, true);
        ItemStack globalBase = null;
        if (globalVisible) {
            Item item = resolveBackgroundItem(normalizedScreen, fallback);
            // One template stack is built and copied into each slot, so every slot gets its own
            // ItemStack instance.
            globalBase = new ItemStack(item);
            UiBackground bg = BACKGROUNDS.get(normalizedScreen);
            if (bg == null) {
                bg = DEFAULT_BACKGROUNDS.get(normalizedScreen);
            }
            if (bg != null) {
                applyItemSpecComponents(bg.itemId, globalBase);
            }
        }
        boolean[] occupied = new boolean[inventory.getContainerSize()];
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (onlyEmpty && !inventory.getItem(i).isEmpty()) {
                occupied[i] = true;
                continue;
            }
            if (globalBase != null) {
                inventory.setItem(i, globalBase.copy());
            }
        }
        Map<Integer, UiBackgroundSlot> overrides = BACKGROUND_SLOT_OVERRIDES.get(normalizedScreen);
        if (overrides == null || overrides.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, UiBackgroundSlot> entry : overrides.entrySet()) {
            UiBackgroundSlot override = entry.getValue();
            if (override == null) {
                continue;
            }
            int slot = clampSlot(entry.getKey());
            // Overrides beyond the container size, e.g. slot 40 in a 3-row container of 27 slots,
            // are skipped.
            if (slot < 0 || slot >= inventory.getContainerSize()) {
                continue;
            }
            if (occupied[slot]) {
                continue;
            }
            if (!override.visible) {
                inventory.setItem(slot, ItemStack.EMPTY);
                continue;
            }
            // An override whose base id cannot be resolved falls back to the screen background
            // item.
            Item item = ElveLiaMinecraftCompat.resolveItem(
                    extractBaseItemId(override.itemId),
                    resolveBackgroundItem(normalizedScreen, fallback)
            );
            ItemStack stack = new ItemStack(item);
            applyItemSpecComponents(override.itemId, stack);
            inventory.setItem(slot, stack);
        }
    }

    /**
     * Same two-pass fill as fillInventoryBackground, applied to a NonNullList instead of a
     * Container, with null entries also treated as empty.
     */
    public static synchronized void fillListBackground(NonNullList<ItemStack> items, String screen, Item fallback, boolean onlyEmpty) {
        if (items == null) {
            return;
        }
        String normalizedScreen = normalize(screen);
        boolean globalVisible = isBackgroundVisible(normalizedScreen, true);
        ItemStack globalBase = null;
        if (globalVisible) {
            Item item = resolveBackgroundItem(normalizedScreen, fallback);
            globalBase = new ItemStack(item);
            UiBackground bg = BACKGROUNDS.get(normalizedScreen);
            if (bg == null) {
                bg = DEFAULT_BACKGROUNDS.get(normalizedScreen);
            }
            if (bg != null) {
                applyItemSpecComponents(bg.itemId, globalBase);
            }
        }
        boolean[] occupied = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ItemStack existing = items.get(i);
            if (onlyEmpty && existing != null && !existing.isEmpty()) {
                occupied[i] = true;
                continue;
            }
            if (globalBase != null) {
                items.set(i, globalBase.copy());
            }
        }
        Map<Integer, UiBackgroundSlot> overrides = BACKGROUND_SLOT_OVERRIDES.get(normalizedScreen);
        if (overrides == null || overrides.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, UiBackgroundSlot> entry : overrides.entrySet()) {
            UiBackgroundSlot override = entry.getValue();
            if (override == null) {
                continue;
            }
            int slot = clampSlot(entry.getKey());
            if (slot < 0 || slot >= items.size()) {
                continue;
            }
            if (occupied[slot]) {
                continue;
            }
            if (!override.visible) {
                items.set(slot, ItemStack.EMPTY);
                continue;
            }
            Item item = ElveLiaMinecraftCompat.resolveItem(
                    extractBaseItemId(override.itemId),
                    resolveBackgroundItem(normalizedScreen, fallback)
            );
            ItemStack stack = new ItemStack(item);
            applyItemSpecComponents(override.itemId, stack);
            items.set(slot, stack);
        }
    }

    /**
     * Both names are trimmed and lowercased, so lookups ignore case and surrounding spaces; null
     * is returned for unknown screens, unknown keys and any call before load().
     */
    private static UiElement getElementInternal(String screen, String key) {
        String normalizedScreen = normalize(screen);
        String normalizedKey = normalize(key);
        Map<String, UiElement> map = LAYOUTS.get(normalizedScreen);
        if (map == null) {
            return null;
        }
        return map.get(normalizedKey);
    }

    /**
     * Walks the elements in map order, keeping the first claimant of each slot and moving each
     * later element that may not share it to the first free slot. For example, if A and B both
     * hold slot 20 and slot 0 is free, A keeps 20 and B moves to 0. Results are written straight
     * into the elements of the map passed in.
     */
    private static void normalizeUniqueSlots(String screen, Map<String, UiElement> map) {
        String normalizedScreen = normalize(screen);
        Map<Integer, List<String>> usedBySlot = new LinkedHashMap<>();
        for (UiElement element : map.values()) {
            int candidate = clampSlot(element.slot);
            List<String> occupants = usedBySlot.computeIfAbsent(candidate, ignored -> new ArrayList<>());
            boolean conflict = false;
            for (String occupantKey : occupants) {
                if (!canShareSlot(normalizedScreen, element.key, occupantKey)) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                element.slot = candidate;
                occupants.add(element.key);
                continue;
            }
            // The search runs from slot 0 upward, so a displaced element lands at the lowest free
            // slot, not near its old one.
            int replacement = findFirstFreeSlot(normalizedScreen, usedBySlot, element.key);
            element.slot = replacement;
            usedBySlot.computeIfAbsent(replacement, ignored -> new ArrayList<>()).add(element.key);
        }
    }

    /**
     * A slot qualifies when it is empty or every occupant can share with the key; if all 54 slots
     * are blocked it returns 53 even though that slot is taken.
     */
    private static int findFirstFreeSlot(String screen, Map<Integer, List<String>> usedBySlot, String key) {
        String normalizedScreen = normalize(screen);
        for (int i = MIN_SLOT; i <= MAX_SLOT; i++) {
            List<String> occupants = usedBySlot.get(i);
            if (occupants == null || occupants.isEmpty()) {
                return i;
            }
            boolean canShare = true;
            for (String occupantKey : occupants) {
                if (!canShareSlot(normalizedScreen, key, occupantKey)) {
                    canShare = false;
                    break;
                }
            }
            if (canShare) {
                return i;
            }
        }
        return MAX_SLOT;
    }

    /**
     * Sharing is allowed only for identical keys and two fixed pairs: status with status_empty on
     * claim_rewards_menu, and status with reward_preview on monthly_claim_rewards_menu.
     */
    private static boolean canShareSlot(String screen, String keyA, String keyB) {
        String normalizedScreen = normalize(screen);
        String a = normalize(keyA);
        String b = normalize(keyB);
        if (a.equals(b)) {
            return true;
        }
        if ("claim_rewards_menu".equals(normalizedScreen)) {
            return ("status".equals(a) && "status_empty".equals(b))
                    || ("status_empty".equals(a) && "status".equals(b));
        }
        if ("monthly_claim_rewards_menu".equals(normalizedScreen)) {
            return ("status".equals(a) && "reward_preview".equals(b))
                    || ("reward_preview".equals(a) && "status".equals(b));
        }
        return false;
    }

    /**
     * Both blank and unparseable input fall back; parsed values are clamped, so -5 becomes 0.
     */
    private static int parseSlot(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return clampSlot(fallback);
        }
        try {
            return clampSlot(Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return clampSlot(fallback);
        }
    }

    private static int parseConfigVersion(String raw) {
        if (raw == null || raw.isBlank()) {
            return 1;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    private static int parseRows(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return clampRows(fallback);
        }
        try {
            return clampRows(Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return clampRows(fallback);
        }
    }

    /**
     * Returns the canonical stored spec, or the canonical default when the raw value is blank or
     * its base id is refused. On older files a paper base is treated as a leftover fallback and
     * replaced by the default; for example stored minecraft:paper with default minecraft:book
     * gives the book spec, while a default of paper keeps the stored value.
     */
    private static String resolveLoadedItemId(String rawItem, String defaultItemId, boolean migrateLegacyPaperFallback) {
        String fallback = sanitizeItem(defaultItemId);
        if (rawItem == null || rawItem.isBlank()) {
            return fallback;
        }
        String normalized = sanitizeItem(rawItem);
        String normalizedBase = extractBaseItemId(normalized);
        if (ElveLiaMinecraftCompat.normalizeResourceId(normalizedBase) == null) {
            return fallback;
        }
        if (migrateLegacyPaperFallback
                && "minecraft:paper".equals(normalizedBase)
                && !"minecraft:paper".equals(extractBaseItemId(fallback))) {
            return fallback;
        }
        return normalized;
    }

    /**
     * Any non-blank text other than true (case-insensitive) reads as false, so visible=yes hides
     * an element.
     */
    private static boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        return Boolean.parseBoolean(raw.trim());
    }

    private static int clampSlot(int slot) {
        if (slot < MIN_SLOT) {
            return MIN_SLOT;
        }
        if (slot > MAX_SLOT) {
            return MAX_SLOT;
        }
        return slot;
    }

    private static int clampRows(int rows) {
        if (rows < MIN_ROWS) {
            return MIN_ROWS;
        }
        if (rows > MAX_ROWS) {
            return MAX_ROWS;
        }
        return rows;
    }

    /**
     * Canonicalizes a spec: unknown components are dropped, known ones are rewritten in a fixed
     * order, and a blank or refused base id becomes minecraft:paper.
     */
    private static String sanitizeItem(String itemId) {
        ParsedItemSpec spec = parseItemSpec(itemId);
        spec.baseItemId = normalizeItemId(spec.baseItemId, "minecraft:paper");
        return buildItemSpec(spec);
    }

    /**
     * Only lowercases and cuts at the first bracket, e.g. Book [damage=2] gives book; it adds no
     * namespace and does not validate.
     */
    private static String extractBaseItemId(String itemSpec) {
        String value = itemSpec == null ? "" : itemSpec.trim().toLowerCase(Locale.ROOT);
        int bracket = value.indexOf('[');
        String base = bracket >= 0 ? value.substring(0, bracket) : value;
        return base.trim();
    }

    private static boolean hasHideAdditionalTooltipMarker(String itemSpec) {
        return parseItemSpec(itemSpec).hideAdditionalTooltip;
    }

    private static Integer extractCustomModelData(String itemSpec) {
        return parseItemSpec(itemSpec).customModelData;
    }

    /**
     * Canonicalizes a spec for callers, re-running base normalization with the fallback's base id;
     * the spec's base has already been normalized inside parseItemSpec before this step.
     */
    public static synchronized String normalizeItemSpec(String itemSpec, String fallbackItemId) {
        String normalizedFallback = sanitizeItem(fallbackItemId);
        String fallbackBase = extractBaseItemId(normalizedFallback);
        ParsedItemSpec spec = parseItemSpec(itemSpec);
        spec.baseItemId = normalizeItemId(spec.baseItemId, fallbackBase);
        return buildItemSpec(spec);
    }

    /**
     * Sets or clears the hide flag and rebuilds the spec, so passing false removes the marker from
     * the output.
     */
    public static synchronized String withHideAdditionalTooltip(String itemSpec, boolean enabled, String fallbackItemId) {
        ParsedItemSpec spec = parseItemSpec(itemSpec);
        spec.baseItemId = normalizeItemId(spec.baseItemId, normalizeItemId(fallbackItemId, "minecraft:paper"));
        spec.hideAdditionalTooltip = enabled;
        return buildItemSpec(spec);
    }

    public static synchronized Integer getCustomModelData(String itemSpec) {
        return parseItemSpec(itemSpec).customModelData;
    }

    public static synchronized boolean hasHideAdditionalTooltip(String itemSpec) {
        return parseItemSpec(itemSpec).hideAdditionalTooltip;
    }

    public static synchronized void applyConfiguredItemComponents(String itemSpec, ItemStack stack) {
        applyItemSpecComponents(itemSpec, stack);
        applyUiTooltipDisplayDefaults(stack);
    }

    private static void applyUiTooltipDisplayDefaults(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        ElveLiaMinecraftCompat.hideAdditionalTooltip(stack);
    }

    /**
     * Copies each parsed component onto the stack in turn; components that fail to parse were left
     * null or empty and are skipped. Banner layers are added only when their pattern resolves in
     * the registry, and the banner component is set only if at least one layer was added.
     */
    private static void applyItemSpecComponents(String itemSpec, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        ParsedItemSpec spec = parseItemSpec(itemSpec);
        if (spec.customModelData != null) {
            ElveLiaMinecraftCompat.setCustomModelData(stack, spec.customModelData);
        }
        if (spec.damage != null && spec.damage >= 0) {
            stack.set(DataComponents.DAMAGE, spec.damage);
        }
        if (spec.enchantmentGlintOverride != null) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, spec.enchantmentGlintOverride);
        }
        if (spec.profileName != null && !spec.profileName.isBlank()) {
            String profile = spec.profileName.trim();
            // A well-formed UUID becomes a profile with a null name; any other text becomes a name
            // with a null id.
            UUID profileUuid = parseUuid(profile);
            String profileName = profileUuid == null ? profile : null;
            if (profileUuid != null || (profileName != null && !profileName.isBlank())) {
                ElveLiaHeadProfileSupport.applyProfile(stack, new GameProfile(profileUuid, profileName));
            }
        }
        if (spec.dyedColor != null) {
            ElveLiaMinecraftCompat.setDyedColor(stack, spec.dyedColor);
        }
        if (spec.baseColor != null) {
            stack.set(DataComponents.BASE_COLOR, spec.baseColor);
        }
        if (!spec.bannerPatterns.isEmpty()) {
            BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
            boolean anyAdded = false;
            for (BannerPatternLayer layer : spec.bannerPatterns) {
                if (layer.color == null) {
                    continue;
                }
                ResourceKey<BannerPattern> key = ElveLiaMinecraftCompat.createRegistryEntryKey(Registries.BANNER_PATTERN, layer.patternId);
                Optional<? extends Holder.Reference<BannerPattern>> entry = getBannerPatternEntry(key);
                if (key != null && entry.isPresent()) {
                    builder.add(new BannerPatternLayers.Layer(entry.get(), layer.color));
                    anyAdded = true;
                }
            }
            if (anyAdded) {
                stack.set(DataComponents.BANNER_PATTERNS, builder.build());
            }
        }
        // A trim needs both the material and the pattern key, so a half-parsed trim is never
        // applied.
        if (spec.trimMaterialId != null && spec.trimPatternId != null) {
            ResourceKey<?> materialKey = ElveLiaMinecraftCompat.createRegistryEntryKey(
                    Registries.TRIM_MATERIAL, spec.trimMaterialId);
            ResourceKey<?> patternKey = ElveLiaMinecraftCompat.createRegistryEntryKey(
                    Registries.TRIM_PATTERN, spec.trimPatternId);
            if (materialKey != null && patternKey != null) {
                ElveLiaMinecraftCompat.setArmorTrim(stack, materialKey, patternKey);
            }
        }
        if (spec.potionContentsId != null) {
            ElveLiaMinecraftCompat.setPotionContents(stack, spec.potionContentsId);
        }
        // Called for the hide marker here, while the public entry points call it again
        // unconditionally afterwards.
        if (spec.hideAdditionalTooltip) {
            applyUiTooltipDisplayDefaults(stack);
        }
    }

    /**
     * Parses base[key=value,...]; the base is everything before the first bracket, and the
     * component text runs to the last closing bracket, or to the end when none follows. Keys are
     * lowercased and given the minecraft namespace when missing, so damage=3 and
     * MINECRAFT:DAMAGE=3 both set damage. A later duplicate key overwrites an earlier one, and
     * unknown keys are ignored.
     */
    private static ParsedItemSpec parseItemSpec(String itemSpec) {
        String raw = itemSpec == null ? "" : itemSpec.trim();
        if (raw.isBlank()) {
            return new ParsedItemSpec("minecraft:paper");
        }
        int bracketStart = raw.indexOf('[');
        String base = bracketStart >= 0 ? raw.substring(0, bracketStart).trim() : raw;
        ParsedItemSpec spec = new ParsedItemSpec(base);
        if (bracketStart < 0) {
            return spec;
        }
        int bracketEnd = raw.lastIndexOf(']');
        String components = bracketEnd > bracketStart
                ? raw.substring(bracketStart + 1, bracketEnd)
                : raw.substring(bracketStart + 1);
        if (components.isBlank()) {
            return spec;
        }
        for (String token : splitComponents(components)) {
            String part = token == null ? "" : token.trim();
            if (part.isBlank()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq >= 0
                    ? part.substring(0, eq).trim().toLowerCase(Locale.ROOT)
                    : part.trim().toLowerCase(Locale.ROOT);
            String value = eq >= 0 ? part.substring(eq + 1).trim() : "";
            String normalizedKey = key.startsWith("minecraft:") ? key : "minecraft:" + key;
            switch (normalizedKey) {
                case "minecraft:custom_model_data" -> spec.customModelData = parseNonNegativeInt(value);
                case "minecraft:damage" -> spec.damage = parseNonNegativeInt(value);
                case "minecraft:enchantment_glint_override" -> spec.enchantmentGlintOverride = parseFlexibleBoolean(value);
                case "minecraft:profile" -> {
                    String profile = stripOuterBraces(value).trim();
                    if (!profile.isBlank()) {
                        spec.profileName = profile;
                    }
                }
                case "minecraft:dyed_color" -> spec.dyedColor = parseColorValue(value);
                case "minecraft:base_color" -> spec.baseColor = parseDyeColor(value);
                case "minecraft:banner_patterns" -> spec.bannerPatterns = parseBannerPatternLayers(value);
                case "minecraft:trim" -> parseTrim(value, spec);
                case "minecraft:potion_contents" -> spec.potionContentsId = normalizeItemId(value, null);
                // The bare key without a value also counts, since only the key is checked.
                case "minecraft:hide_additional_tooltip" -> spec.hideAdditionalTooltip = true;
                default -> {
                    // Any key containing this text, in any namespace, also turns the flag on.
                    if (normalizedKey.contains("hide_additional_tooltip")) {
                        spec.hideAdditionalTooltip = true;
                    }
                }
            }
        }
        return spec;
    }

    /**
     * Splits on top-level commas only, tracking nesting of braces, brackets and parentheses; for
     * example profile={a,b},damage=2 yields profile={a,b} and damage=2. An unmatched closer clamps
     * depth at zero instead of going negative.
     */
    private static List<String> splitComponents(String rawComponents) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < rawComponents.length(); i++) {
            char c = rawComponents.charAt(i);
            if (c == ',' && depth == 0) {
                out.add(current.toString());
                current.setLength(0);
                continue;
            }
            if (c == '{' || c == '[' || c == '(') {
                depth++;
            }
            if (c == '}' || c == ']' || c == ')') {
                depth = Math.max(0, depth - 1);
            }
            current.append(c);
        }
        // A trailing empty piece is dropped; an empty piece between two commas is still emitted
        // and then skipped by the caller as blank.
        if (!current.isEmpty()) {
            out.add(current.toString());
        }
        return out;
    }

    private static String stripOuterBraces(String value) {
        String out = value == null ? "" : value.trim();
        if (out.startsWith("{") && out.endsWith("}") && out.length() >= 2) {
            return out.substring(1, out.length() - 1).trim();
        }
        return out;
    }

    /**
     * Reads only leading digits, so 12abc gives 12 while -3 or abc give null; a digit run too
     * large for int, such as 99999999999, fails parsing and gives null.
     */
    private static Integer parseNonNegativeInt(String value) {
        if (value == null) {
            return null;
        }
        String raw = value.trim();
        if (raw.isBlank()) {
            return null;
        }
        int end = 0;
        while (end < raw.length() && Character.isDigit(raw.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return null;
        }
        try {
            return Integer.parseInt(raw.substring(0, end));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns null for unrecognized words so the glint component is left out entirely instead of
     * being forced off.
     */
    private static Boolean parseFlexibleBoolean(String value) {
        if (value == null) {
            return null;
        }
        String raw = value.trim().toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "true", "1", "yes", "on" -> true;
            case "false", "0", "no", "off" -> false;
            default -> null;
        };
    }

    /**
     * Accepts a leading # or 0x, then reads up to six hex digits; #FF8800 gives 0xFF8800
     * (16746496). Only strings longer than six digits reach the decimal branch, and any parse
     * failure returns null.
     */
    private static Integer parseColorValue(String value) {
        if (value == null) {
            return null;
        }
        String raw = value.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("#")) {
            raw = raw.substring(1);
        } else if (raw.startsWith("0x")) {
            raw = raw.substring(2);
        }
        try {
            if (raw.matches("[0-9a-f]{1,6}")) {
                return Integer.parseInt(raw, 16);
            }
            if (raw.matches("\\d+")) {
                return Integer.parseInt(raw);
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }

    private static Optional<? extends Holder.Reference<BannerPattern>> getBannerPatternEntry(
            ResourceKey<BannerPattern> key
    ) {
        return ElveLiaMinecraftCompat.resolveRegistryReference(
                "BANNER_PATTERN",
                Registries.BANNER_PATTERN,
                key
        );
    }

    /**
     * Matches against each dye's lowercase name after dropping an optional minecraft: prefix;
     * unknown names return null, which drops the base color.
     */
    private static DyeColor parseDyeColor(String value) {
        if (value == null) {
            return null;
        }
        String raw = value.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("minecraft:")) {
            raw = raw.substring("minecraft:".length());
        }
        for (DyeColor color : DyeColor.values()) {
            if (color.getName().equals(raw)) {
                return color;
            }
        }
        return null;
    }

    /**
     * Layers are separated by ; or | and each has the form pattern/color, split at the last slash;
     * for example stripe_top/red;border/blue gives two layers. Entries with no slash, an empty
     * side, an unknown color or a refused pattern id are skipped.
     */
    private static List<BannerPatternLayer> parseBannerPatternLayers(String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank()) {
            return List.of();
        }
        List<BannerPatternLayer> layers = new ArrayList<>();
        for (String entry : raw.split("[;|]")) {
            String part = entry == null ? "" : entry.trim();
            if (part.isBlank()) {
                continue;
            }
            int sep = part.lastIndexOf('/');
            if (sep <= 0 || sep >= part.length() - 1) {
                continue;
            }
            String pattern = normalizeItemId(part.substring(0, sep), null);
            DyeColor color = parseDyeColor(part.substring(sep + 1));
            if (pattern == null || color == null) {
                continue;
            }
            layers.add(new BannerPatternLayer(pattern, color));
        }
        return layers;
    }

    /**
     * Splits at the first slash into material and pattern, e.g. gold/coast; input without both
     * halves leaves the spec unchanged.
     */
    private static void parseTrim(String value, ParsedItemSpec spec) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank()) {
            return;
        }
        int sep = raw.indexOf('/');
        if (sep <= 0 || sep >= raw.length() - 1) {
            return;
        }
        String material = normalizeItemId(raw.substring(0, sep), null);
        String pattern = normalizeItemId(raw.substring(sep + 1), null);
        if (material == null || pattern == null) {
            return;
        }
        spec.trimMaterialId = material;
        spec.trimPatternId = pattern;
    }

    /**
     * Lowercases, adds the minecraft namespace when no colon is present, and then relies on the
     * compat normalizer; a null from it, or blank input, returns the caller's fallback, which may
     * itself be null.
     */
    private static String normalizeItemId(String value, String fallback) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank()) {
            return fallback;
        }
        if (!raw.contains(":")) {
            raw = "minecraft:" + raw;
        }
        String normalized = ElveLiaMinecraftCompat.normalizeResourceId(raw);
        return normalized == null ? fallback : normalized;
    }

    /**
     * The regex pre-check rejects non-canonical text before UUID.fromString, which is more lenient
     * about digit counts.
     */
    private static UUID parseUuid(String value) {
        String raw = value == null ? "" : value.trim();
        if (!UUID_PATTERN.matcher(raw).matches()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String dyeColorId(DyeColor color) {
        return color == null ? null : color.getName();
    }

    /**
     * Output order is fixed regardless of input order, so two specs with the same components
     * compare equal as strings; a spec with no components is just the base id.
     */
    private static String buildItemSpec(ParsedItemSpec spec) {
        List<String> components = new ArrayList<>();
        if (spec.customModelData != null) {
            components.add(CUSTOM_MODEL_DATA_MARKER + spec.customModelData);
        }
        if (spec.damage != null) {
            components.add(DAMAGE_MARKER + spec.damage);
        }
        if (spec.enchantmentGlintOverride != null) {
            components.add(ENCHANTMENT_GLINT_OVERRIDE_MARKER + spec.enchantmentGlintOverride);
        }
        if (spec.profileName != null && !spec.profileName.isBlank()) {
            components.add(PROFILE_MARKER + spec.profileName.trim());
        }
        if (spec.dyedColor != null) {
            components.add(DYED_COLOR_MARKER + String.format("#%06X", spec.dyedColor));
        }
        if (spec.baseColor != null) {
            components.add(BASE_COLOR_MARKER + dyeColorId(spec.baseColor));
        }
        if (!spec.bannerPatterns.isEmpty()) {
            List<String> layers = new ArrayList<>();
            for (BannerPatternLayer layer : spec.bannerPatterns) {
                if (layer.patternId == null || layer.patternId.isBlank() || layer.color == null) {
                    continue;
                }
                layers.add(layer.patternId + "/" + layer.color.getName());
            }
            if (!layers.isEmpty()) {
                components.add(BANNER_PATTERNS_MARKER + String.join(";", layers));
            }
        }
        if (spec.trimMaterialId != null && spec.trimPatternId != null) {
            components.add(TRIM_MARKER + spec.trimMaterialId + "/" + spec.trimPatternId);
        }
        if (spec.potionContentsId != null) {
            components.add(POTION_CONTENTS_MARKER + spec.potionContentsId);
        }
        if (spec.hideAdditionalTooltip) {
            components.add(HIDE_ADDITIONAL_TOOLTIP_MARKER);
        }
        if (components.isEmpty()) {
            return spec.baseItemId;
        }
        return spec.baseItemId + "[" + String.join(",", components) + "]";
    }

    /**
     * Mutable holder for one parsed spec; null fields mean the component is absent and are not
     * written back by buildItemSpec.
     */
    private static final class ParsedItemSpec {
        private String baseItemId;
        private Integer customModelData;
        private Integer damage;
        private Boolean enchantmentGlintOverride;
        private String profileName;
        private Integer dyedColor;
        private DyeColor baseColor;
        /**
         * Starts as an immutable empty list and is only ever replaced as a whole by
         * parseBannerPatternLayers, never added to.
         */
        private List<BannerPatternLayer> bannerPatterns = List.of();
        private String trimMaterialId;
        private String trimPatternId;
        private String potionContentsId;
        private boolean hideAdditionalTooltip;

        /**
         * A blank or refused base id becomes minecraft:paper here, so baseItemId is never null
         * after construction.
         */
        private ParsedItemSpec(String baseItemId) {
            this.baseItemId = normalizeItemId(baseItemId, "minecraft:paper");
        }
    }

    private static final class BannerPatternLayer {
        private final String patternId;
        private final DyeColor color;

        private BannerPatternLayer(String patternId, DyeColor color) {
            this.patternId = patternId;
            this.color = color;
        }
    }

    /**
     * Blank input keeps the fallback, and a blank fallback becomes Unnamed. Text longer than 64
     * characters is cut to 64, and a single trailing & left by the cut is removed, leaving 63
     * characters.
     */
    private static String sanitizeLabel(String label, String fallback) {
        String safeFallback = fallback == null ? "" : fallback.trim();
        if (safeFallback.isBlank()) {
            safeFallback = "Unnamed";
        }
        String value = label == null ? safeFallback : label.trim();
        if (value.isBlank()) {
            value = safeFallback;
        }
        if (value.length() > 64) {
            value = value.substring(0, 64);
            if (value.endsWith("&")) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Unlike labels there is no blank check: an empty string stays empty, and only null falls
     * back. Text is cut to 160 characters.
     */
    private static String sanitizeHelpText(String helpText, String fallback) {
        String safeFallback = fallback == null ? "" : fallback.trim();
        String value = helpText == null ? safeFallback : helpText.trim();
        if (value.length() > 160) {
            value = value.substring(0, 160);
        }
        return value;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Writes a fresh Properties built only from the in-memory state, so any keys the file held for
     * unknown screens or elements are dropped on every edit. Each default element is written,
     * using its live version when present and the default otherwise.
     */
    private static synchronized void saveCurrent() {
        Properties props = new Properties();
        props.setProperty(CONFIG_VERSION_KEY, String.valueOf(CURRENT_LAYOUT_VERSION));
        for (Map.Entry<String, Map<String, UiElement>> screenEntry : DEFAULT_LAYOUTS.entrySet()) {
            String screen = screenEntry.getKey();
            props.setProperty(screen + ".__rows__", String.valueOf(getScreenRows(screen, DEFAULT_ROWS)));
            UiBackground bg = BACKGROUNDS.get(screen);
            if (bg == null) {
                bg = DEFAULT_BACKGROUNDS.getOrDefault(screen, new UiBackground(DEFAULT_BACKGROUND_ITEM, true));
            }
            String bgPrefix = screen + ".__background__.";
            props.setProperty(bgPrefix + "item", bg.itemId);
            props.setProperty(bgPrefix + "visible", String.valueOf(bg.visible));
            Map<Integer, UiBackgroundSlot> slotOverrides = BACKGROUND_SLOT_OVERRIDES.get(screen);
            if (slotOverrides != null) {
                for (Map.Entry<Integer, UiBackgroundSlot> slotEntry : slotOverrides.entrySet()) {
                    UiBackgroundSlot slotOverride = slotEntry.getValue();
                    if (slotOverride == null) {
                        continue;
                    }
                    int safeSlot = clampSlot(slotEntry.getKey());
                    String slotPrefix = screen + ".__background_slot__." + safeSlot + ".";
                    props.setProperty(slotPrefix + "item", slotOverride.itemId);
                    props.setProperty(slotPrefix + "visible", String.valueOf(slotOverride.visible));
                }
            }
            Map<String, UiElement> map = LAYOUTS.get(screen);
            for (Map.Entry<String, UiElement> entry : screenEntry.getValue().entrySet()) {
                String key = entry.getKey();
                UiElement element = map != null && map.containsKey(key) ? map.get(key) : entry.getValue();
                String prefix = screen + "." + key + ".";
                props.setProperty(prefix + "label", element.label);
                props.setProperty(prefix + "slot", String.valueOf(element.slot));
                props.setProperty(prefix + "item", element.itemId);
                props.setProperty(prefix + "visible", String.valueOf(element.visible));
                props.setProperty(prefix + "help", element.helpText);
            }
        }
        save(props);
    }

    /**
     * Creates missing parent folders and the file, then overwrites the whole file; any IOException
     * is only printed, so callers still report success when the write fails.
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
                props.store(writer, "ElveLia UI Layout");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A layout entry whose key is fixed and lowercased at construction; its other fields are
     * public and mutable, so the setters edit elements in place. Every constructor path sanitizes
     * label, slot, item and help text.
     */
    public static final class UiElement {
        public final String key;
        public String label;
        public int slot;
        public String itemId;
        public boolean visible;
        public String helpText;

        private UiElement(String key, String label, int slot, String itemId, boolean visible) {
            this(key, label, slot, itemId, visible, "");
        }

        private UiElement(String key, String label, int slot, String itemId, boolean visible, String helpText) {
            this.key = normalize(key);
            // A blank label falls back to the key itself, e.g. a blank label for back becomes
            // back.
            this.label = sanitizeLabel(label, this.key);
            this.slot = clampSlot(slot);
            this.itemId = sanitizeItem(itemId);
            this.visible = visible;
            this.helpText = sanitizeHelpText(helpText, "");
        }

        /**
         * Goes through the sanitizing constructor, so a copy of an element whose public fields
         * were changed directly comes out re-clamped and re-canonicalized.
         */
        public UiElement copy() {
            return new UiElement(key, label, slot, itemId, visible, helpText);
        }
    }

    /**
     * Public so callers can build override snapshots; the item spec is canonicalized on
     * construction but not checked against the normalizer.
     */
    public static final class UiBackgroundSlot {
        public String itemId;
        public boolean visible;

        public UiBackgroundSlot(String itemId, boolean visible) {
            this.itemId = sanitizeItem(itemId);
            this.visible = visible;
        }

        public UiBackgroundSlot copy() {
            return new UiBackgroundSlot(itemId, visible);
        }
    }

    /**
     * Private per-screen background; the setters mutate the live instance in place, while the
     * defaults are only ever copied, never edited.
     */
    private static final class UiBackground {
        public String itemId;
        public boolean visible;

        private UiBackground(String itemId, boolean visible) {
            this.itemId = sanitizeItem(itemId);
            this.visible = visible;
        }

        private UiBackground copy() {
            return new UiBackground(itemId, visible);
        }
    }
}
