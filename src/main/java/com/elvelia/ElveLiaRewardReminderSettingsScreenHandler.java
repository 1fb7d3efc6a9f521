/*
 * Server-side chest menu where an admin views and toggles join-reminder settings stored on the
 * backend. The constructor draws a first page and then starts up to two backend requests: one
 * resolves the dashboard link for editing messages, and one loads the settings. Each callback
 * updates fields and redraws. Every redraw goes through buildPage, which rebuilds all slots from
 * the current fields, so any state change is only seen after a buildPage call. Toggle clicks go
 * through saveSettings, and the loading and saving flags refuse further toggles until a reply
 * arrives.
 */
package com.elvelia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public class ElveLiaRewardReminderSettingsScreenHandler extends ChestMenu {
    /**
     * Default row count only; rowsFor may replace it from layout config and clamps it to 1..6.
     */
    private static final int ROWS = 6;
    private static final String SCREEN_KEY = "reward_reminders_menu";
    private static final String DASHBOARD_URL = "https://dashboard.example";

    private final SimpleContainer inventory;
    private final ServerPlayer viewer;
    /**
     * Starts true so clicked ignores every control until the first settings reply arrives.
     */
    private boolean loading = true;
    private boolean saving = false;
    /**
     * Set only by a successful applySettings, and checked by saveSettings so a save cannot send
     * message fields that were never loaded.
     */
    private boolean settingsLoaded = false;
    private boolean enabled = true;
    private boolean includeDaily = true;
    private boolean includeMonthly = true;
    private String message = "";
    private String dailyMessage = "";
    private String monthlyMessage = "";
    private String status = "Loading join reminder settings...";
    private boolean statusIsError = false;
    /**
     * Null means not yet resolved: the Manage Messages lore then reads "Resolving server page..."
     * until a callback sets it.
     */
    private String manageMessagesUrl = null;

    public ElveLiaRewardReminderSettingsScreenHandler(int syncId, Inventory playerInventory) {
        // The row count is resolved before the super call, because both the menu type and the
        // container size passed to it depend on it.
        this(syncId, playerInventory, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
    }

    private ElveLiaRewardReminderSettingsScreenHandler(int syncId, Inventory playerInventory, int rows) {
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        this.inventory = (SimpleContainer) this.getContainer();
        // The menu assumes it is opened on the server for a ServerPlayer.
        this.viewer = (ServerPlayer) playerInventory.player;
        // Drawn before either request starts, so the window shows a loading page at once instead
        // of an empty chest.
        buildPage();
        loadManageMessagesLink();
        loadSettings();
    }

    private void loadManageMessagesLink() {
        // Without an API key no request is made, and the link goes straight to the plain
        // dashboard.
        if (!ElveLiaConfig.isApiKeyConfigured()) {
            manageMessagesUrl = DASHBOARD_URL;
            return;
        }
        ElveLiaChestScreenHandler.sendBackendWithCallback(viewer,
                BackendClient::getServerInfo,
                result -> {
                    // A reply can arrive after the player closed or switched menus; it is then
                    // dropped instead of redrawing a menu no longer shown.
                    if (!isViewerHere()) return;
                    // A reply prefixed with "Error:" is treated the same as null, giving the plain
                    // dashboard link.
                    manageMessagesUrl = (result == null || result.startsWith("Error:"))
                            ? DASHBOARD_URL
                            : buildManageMessagesUrl(result);
                    buildPage();
                },
                error -> {
                    if (!isViewerHere()) return;
                    manageMessagesUrl = DASHBOARD_URL;
                    buildPage();
                });
    }

    private void loadSettings() {
        // Also used by the Refresh control, so status is reset and the page redrawn before the
        // request, showing "Loading..." on the toggles.
        loading = true;
        status = "Loading join reminder settings...";
        statusIsError = false;
        buildPage();
        ElveLiaChestScreenHandler.sendBackendWithCallback(viewer,
                BackendClient::getRewardReminderSettings,
                result -> {
                    if (!isViewerHere()) return;
                    try {
                        // applySettings throws on empty or error replies; the catch turns that
                        // into a red status, and loading is cleared either way so the page leaves
                        // the loading state.
                        applySettings(result);
                        loading = false;
                        status = "Settings loaded. Click a toggle to update it.";
                        statusIsError = false;
                    } catch (Exception e) {
                        loading = false;
                        status = ElveLiaChestScreenHandler.humanizeBackendError(e.getMessage());
                        statusIsError = true;
                    }
                    buildPage();
                },
                error -> {
                    if (!isViewerHere()) return;
                    loading = false;
                    status = ElveLiaChestScreenHandler.humanizeBackendError(error);
                    statusIsError = true;
                    buildPage();
                });
    }

    /**
     * Throws on a null or blank reply or one prefixed with "Error:", and Gson throws on a reply
     * that is not a JSON object or holds values of the wrong type. Missing booleans count as true:
     * {"enabled":false} gives enabled false with includeDaily and includeMonthly true.
     */
    private void applySettings(String json) {
        if (json == null || json.isBlank()) {
            throw new RuntimeException("Empty reminder settings response.");
        }
        if (json.startsWith("Error:")) {
            throw new RuntimeException(json);
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
        includeDaily = !root.has("include_daily") || root.get("include_daily").getAsBoolean();
        includeMonthly = !root.has("include_monthly") || root.get("include_monthly").getAsBoolean();
        // Per-type messages fall back to the general message when absent.
        message = root.has("message") && !root.get("message").isJsonNull() ? root.get("message").getAsString() : "";
        // For example, {"message":"Hi"} with no daily_message sets dailyMessage to "Hi", while a
        // missing message leaves all three empty.
        dailyMessage = root.has("daily_message") && !root.get("daily_message").isJsonNull()
                ? root.get("daily_message").getAsString()
                : message;
        monthlyMessage = root.has("monthly_message") && !root.get("monthly_message").isJsonNull()
                ? root.get("monthly_message").getAsString()
                : message;
        // Reached only after every field has parsed, so a parse failure leaves settingsLoaded as
        // it was.
        settingsLoaded = true;
    }

    /**
     * Only one save runs at a time; a second call while saving, or before any settings have
     * loaded, returns without doing anything, so unloaded defaults never overwrite the backend's
     * messages. The fields change only after the backend reply is applied, not when the click
     * happens.
     */
    private void saveSettings(boolean nextEnabled, boolean nextIncludeDaily, boolean nextIncludeMonthly) {
        if (saving || !settingsLoaded) return;
        saving = true;
        status = "Saving join reminder settings...";
        statusIsError = false;
        buildPage();
        // The three message fields are sent as last loaded, so a save changes only the flags.
        ElveLiaChestScreenHandler.sendBackendWithCallback(viewer,
                () -> BackendClient.updateRewardReminderSettings(
                        nextEnabled,
                        nextIncludeDaily,
                        nextIncludeMonthly,
                        message,
                        dailyMessage,
                        monthlyMessage
                ),
                result -> {
                    if (!isViewerHere()) return;
                    try {
                        // The reply is parsed like a load, so the toggles show what the backend
                        // stored rather than the values that were requested.
                        applySettings(result);
                        status = "Join reminder settings saved.";
                        statusIsError = false;
                    } catch (Exception e) {
                        status = ElveLiaChestScreenHandler.humanizeBackendError(e.getMessage());
                        statusIsError = true;
                    }
                    // Both flags are cleared in each branch; if they were not, clicked would keep
                    // ignoring every control.
                    saving = false;
                    loading = false;
                    buildPage();
                },
                error -> {
                    if (!isViewerHere()) return;
                    saving = false;
                    loading = false;
                    status = ElveLiaChestScreenHandler.humanizeBackendError(error);
                    statusIsError = true;
                    buildPage();
                });
    }

    private void buildPage() {
        // Clearing first means an element hidden or moved by layout config leaves no stale item in
        // its old slot.
        inventory.clearContent();
        ElveLiaUiLayoutConfig.fillInventoryBackground(inventory, SCREEN_KEY,
                ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER), false);

        placeToggle("enabled", Items.BELL, "Join Reminders", enabled, List.of(
                "Sends players a private login reminder",
                "when unclaimed rewards are waiting."
        ));
        placeToggle("include_daily", Items.EMERALD, "Regular Rewards", includeDaily, List.of(
                "Include regular ElveLia rewards."
        ));
        placeToggle("include_monthly", Items.GOLD_BLOCK, "Monthly Rewards", includeMonthly, List.of(
                "Include monthly leaderboard rewards."
        ));
        placeManageMessages();
        placeControl("refresh", Items.COMPASS, "Refresh", 0x55FFFF);
        placeControl("back", Items.BOOK, "Back", 0xFFFFFF);

        // Callbacks change slots outside a click, so the changes are pushed to the client
        // explicitly here.
        inventory.setChanged();
        broadcastChanges();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        // Players that are not ServerPlayer, such as a client-side copy of the menu, get default
        // handling.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // Admin access is re-checked on every click; a failed check drops the click.
        if (!ElveLiaScreens.ensureAdminAccess(serverPlayer)) return;

        // Slots outside this container, such as the player's own inventory or clicks outside the
        // window, go to the default handling, except shift-clicks and gathers.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }

        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        // Background slots, and any control clicked during a load or save, do nothing, including
        // Refresh and Back.
        if (control == null || loading || saving) return;

        switch (control) {
            // Each toggle sends its flipped value with the other two as shown: with all three on,
            // clicking include_daily saves (true, false, true).
            case "enabled" -> saveSettings(!enabled, includeDaily, includeMonthly);
            case "include_daily" -> saveSettings(enabled, !includeDaily, includeMonthly);
            case "include_monthly" -> saveSettings(enabled, includeDaily, !includeMonthly);
            case "manage_messages" -> openManageMessages(serverPlayer);
            case "refresh" -> loadSettings();
            case "back" -> ElveLiaNav.goBack(serverPlayer, () -> ElveLiaScreens.openSettings(serverPlayer));
            default -> {
            }
        }
    }

    private boolean isViewerHere() {
        // True only while this menu instance is the player's open menu; closing or opening another
        // menu makes it false.
        return viewer != null && viewer.containerMenu == this;
    }

    /**
     * The name shows the label plus On in green or Off in red, and the lore ends with a blank line
     * and a hint that prefers "Loading..." over "Saving...".
     */
    private void placeToggle(String key, Item fallback, String label, boolean active, List<String> loreLines) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        // With fallback 0, elements that resolve to the same slot overwrite one another in
        // buildPage order, the last one placed winning.
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        // A slot outside the container, such as 50 in a three-row (27-slot) menu, is skipped
        // instead of placed.
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) return;
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
        String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
        ItemStack stack = menuItem(item, resolvedLabel + ": " + (active ? "On" : "Off"), active ? 0x55FF55 : 0xFF5555);
        List<Component> lore = new ArrayList<>();
        for (String line : loreLines) {
            lore.add(loreLine(line));
        }
        lore.add(loreLine(""));
        lore.add(loreLine(loading ? "Loading..." : saving ? "Saving..." : "Click to toggle."));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        inventory.setItem(slot, stack);
    }

    private void placeManageMessages() {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, "manage_messages", true)) {
            return;
        }
        // Fallback 31 is the middle column of the fourth row, so in menus of three rows or fewer
        // the element is skipped unless configured.
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, "manage_messages", 31);
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) return;
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, "manage_messages", Items.WRITABLE_BOOK);
        // A configured "Status" label is shown as "Manage Messages".
        String label = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, "manage_messages", "Manage Messages");
        if ("Status".equals(label)) {
            label = "Manage Messages";
        }
        ItemStack stack = menuItem(item, label, 0x55AAFF);
        List<Component> lore = new ArrayList<>();
        lore.add(loreLine("Open the web dashboard"));
        lore.add(loreLine("to edit reminder message text."));
        lore.add(loreLine(""));
        // Clicking still works while unresolved, because openManageMessages falls back to the
        // plain dashboard.
        lore.add(loreLine(manageMessagesUrl == null ? "Resolving server page..." : "Click to open."));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, "manage_messages", stack);
        inventory.setItem(slot, stack);
    }

    private void openManageMessages(ServerPlayer serverPlayer) {
        // Closing first makes isViewerHere false, so any callback still pending afterwards is
        // ignored instead of redrawing.
        serverPlayer.closeContainer();

        String url = (manageMessagesUrl == null || manageMessagesUrl.isBlank()) ? DASHBOARD_URL : manageMessagesUrl;
        Component message = Component.literal("Open Manage Messages").setStyle(
                Style.EMPTY
                        .withColor(TextColor.fromRgb(0x55AAFF))
                        .withClickEvent(ElveLiaMinecraftCompat.openUrlClickEvent(url))
                        .withUnderlined(true)
                        .withItalic(false)
        );
        serverPlayer.sendSystemMessage(message);
    }

    /**
     * Falls back to the plain dashboard on any parse error or a blank server_name. For example,
     * "My Server" gives base + "/servers/My%20Server#join-reminders", encoded as the backend's
     * own paths are.
     */
    private String buildManageMessagesUrl(String serverInfoJson) {
        try {
            JsonObject root = JsonParser.parseString(serverInfoJson).getAsJsonObject();
            String serverName = root.has("server_name") && !root.get("server_name").isJsonNull()
                    ? root.get("server_name").getAsString()
                    : "";
            if (serverName == null || serverName.isBlank()) {
                return DASHBOARD_URL;
            }
            // The trailing slash is removed so base and "/servers/" join with exactly one slash.
            String base = DASHBOARD_URL.endsWith("/") ? DASHBOARD_URL.substring(0, DASHBOARD_URL.length() - 1) : DASHBOARD_URL;
            return base + "/servers/" + BackendClient.encode(serverName) + "#join-reminders";
        } catch (Exception ignored) {
            return DASHBOARD_URL;
        }
    }

    private void placeControl(String key, Item fallback, String label, int rgb) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) return;
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
        String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
        ItemStack stack = menuItem(item, resolvedLabel, rgb);
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        inventory.setItem(slot, stack);
    }

    /**
     * Only the coloured custom name is set; callers add lore themselves.
     */
    private static ItemStack menuItem(Item item, String label, int rgb) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        return stack;
    }

    /**
     * Gray, with italic turned off, because Minecraft shows custom lore in italics by default.
     */
    private static Component loreLine(String label) {
        return Component.literal(label).setStyle(
                Style.EMPTY
                        .withColor(TextColor.fromRgb(0xAAAAAA))
                        .withItalic(false)
        );
    }
}
