/*
 * Builds a six-row chest menu that lists staged UI layout edits for one screen and offers Apply
 * and Discard buttons. The constructor normalizes and copies the staged values, diffs them against
 * the live configuration once, and fills the grid: background panes first, then the two controls
 * carrying that diff as lore, then an info sheet. Server-side clicks arrive through clicked or
 * handlePaperTopInventoryClick and are routed by slot. Discard only closes the menu. Apply writes
 * layout, background, background slots, title and rows, then reports success only if every write
 * returned true. All other clicks, drags, shift-clicks and slot writes into the menu grid are
 * neutralized.
 */
package com.elvelia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public class ElveLiaUiLayoutSaveConfirmScreenHandler extends ChestMenu {
    /**
     * Must match MenuType.GENERIC_9x6 and the 54-slot container passed to super, otherwise client
     * and server would disagree on the grid.
     */
    private static final int ROWS = 6;
    /**
     * Layout key for this confirm menu itself; slots, visibility, labels and background of the
     * Apply/Discard controls are looked up under it, not under screenKey, which names the screen
     * being edited.
     */
    private static final String SCREEN_KEY = "confirm_menu";

    private final SimpleContainer inventory;
    private final String screenKey;
    /**
     * A new list holding each element's copy(), so later changes to the caller's list do not alter
     * what Apply writes.
     */
    private final List<ElveLiaUiLayoutConfig.UiElement> snapshot;
    private final String backgroundItemId;
    private final boolean backgroundVisible;
    private final boolean backgroundApplyAllScreens;
    private final String stagedTitleValue;
    private final int stagedRows;
    private final Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> backgroundSlotSnapshot;
    /**
     * Computed once in the constructor, so the lore reflects the live config as it stood when the
     * menu opened, not at click time.
     */
    private final java.util.List<String> pendingChanges;

    public ElveLiaUiLayoutSaveConfirmScreenHandler(
            int syncId,
            Inventory playerInventory,
            String screenKey,
            List<ElveLiaUiLayoutConfig.UiElement> snapshot,
            String backgroundItemId,
            boolean backgroundVisible,
            boolean backgroundApplyAllScreens,
            String stagedTitleValue,
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> backgroundSlotSnapshot,
            int stagedRows) {
        super(MenuType.GENERIC_9x6, syncId, playerInventory, new SimpleContainer(54), ROWS);
        // The cast holds because super received a SimpleContainer.
        this.inventory = (SimpleContainer) getContainer();
        // Null becomes "", and the key is trimmed and lower-cased, so " Shop " and "shop" address
        // the same screen.
        this.screenKey = screenKey == null ? "" : screenKey.trim().toLowerCase();
        this.snapshot = copySnapshot(snapshot);
        this.backgroundItemId = backgroundItemId;
        this.backgroundVisible = backgroundVisible;
        this.backgroundApplyAllScreens = backgroundApplyAllScreens;
        this.stagedTitleValue = stagedTitleValue == null ? "" : stagedTitleValue.trim();
        // buildPendingChanges clamps again with the same method, so the listed row change and the
        // value setScreenRows receives agree.
        this.stagedRows = ElveLiaScreenSizing.clampRows(stagedRows);
        this.backgroundSlotSnapshot = copyBackgroundSlotSnapshot(backgroundSlotSnapshot);
        // Runs after normalization, so the listed diff compares exactly the values that Apply will
        // later write.
        this.pendingChanges = buildPendingChanges(
                this.screenKey,
                this.snapshot,
                this.backgroundItemId,
                this.backgroundVisible,
                this.backgroundApplyAllScreens,
                this.stagedTitleValue,
                this.backgroundSlotSnapshot,
                this.stagedRows);

        // Background is filled before the controls and the info sheet, so those later setItem
        // calls overwrite the pane in their own slots.
        ElveLiaUiLayoutConfig.fillInventoryBackground(
                this.inventory,
                SCREEN_KEY,
                ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER),
                false);

        // Both buttons show the same change list; only the leading verb in the lore header
        // differs.
        placeControl(
                "cancel",
                ElveLiaMinecraftCompat.resolveItem("minecraft:red_concrete", Items.PAPER),
                "Discard Changes",
                0xFF5555,
                buildActionLore("Discard", pendingChanges));
        placeControl(
                "confirm",
                ElveLiaMinecraftCompat.resolveItem("minecraft:lime_concrete", Items.PAPER),
                "Apply Changes",
                0x55FF55,
                buildActionLore("Apply", pendingChanges));
        // Placed last and always at slot 22, so it overwrites any control whose configured slot is
        // also 22.
        placeInfo();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        // Only the server branch acts on controls; client-side prediction falls through to the
        // vanilla handler.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // Slots outside the 54 menu slots (the player inventory area, or a click outside the
        // window) do nothing except clear the cursor and resync, so no item can be moved.
        if (slot < 0 || slot >= this.getContainer().getContainerSize()) {
            serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        // Maps the clicked slot back to whichever control key this menu's layout places there, if
        // any.
        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        if ("cancel".equals(control)) {
            serverPlayer.closeContainer();
            serverPlayer.sendSystemMessage(Component.literal("Discarded UI layout changes for '" + screenKey + "'."), false);
            return;
        }
        if ("confirm".equals(control)) {
            // Every write runs even when an earlier one returned false, and nothing is undone, so
            // a failure message can follow a partly applied save.
            boolean appliedLayout = ElveLiaUiLayoutConfig.applyScreenSnapshot(screenKey, snapshot);
            boolean appliedBackground;
            // With apply-all set, one background item and visibility pair goes to every screen;
            // otherwise only this screen's item and visibility are set, and both setters must
            // succeed.
            if (backgroundApplyAllScreens) {
                appliedBackground = ElveLiaUiLayoutConfig.setBackgroundForAllScreens(backgroundItemId, backgroundVisible);
            } else {
                boolean itemSet = ElveLiaUiLayoutConfig.setBackgroundItem(screenKey, backgroundItemId);
                boolean visibleSet = ElveLiaUiLayoutConfig.setBackgroundVisible(screenKey, backgroundVisible);
                appliedBackground = itemSet && visibleSet;
            }
            boolean appliedBackgroundSlots = ElveLiaUiLayoutConfig.applyBackgroundSlotSnapshot(screenKey, backgroundSlotSnapshot);
            boolean appliedTitle = applyStagedTitle();
            boolean appliedRows = ElveLiaUiLayoutConfig.setScreenRows(screenKey, stagedRows);
            // The menu closes before the result message is sent, whatever the outcome.
            serverPlayer.closeContainer();
            if (appliedLayout && appliedBackground && appliedBackgroundSlots && appliedTitle && appliedRows) {
                serverPlayer.sendSystemMessage(Component.literal("Saved UI layout for '" + screenKey + "'."), false);
            } else {
                serverPlayer.sendSystemMessage(Component.literal("Failed to save UI layout for '" + screenKey + "'."), false);
            }
            return;
        }
        // Background panes and the info sheet land here: the cursor is cleared and the grid
        // resynced, so nothing can be picked up.
        serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    /**
     * Same routing as clicked for a caller that already has a ServerPlayer and a menu-grid slot; a
     * null player is ignored. Keep both paths identical when changing behavior.
     */
    public void handlePaperTopInventoryClick(ServerPlayer player, int slot) {
        if (player == null) {
            return;
        }
        if (slot < 0 || slot >= this.getContainer().getContainerSize()) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        if ("cancel".equals(control)) {
            player.closeContainer();
            player.sendSystemMessage(Component.literal("Discarded UI layout changes for '" + screenKey + "'."), false);
            return;
        }
        if ("confirm".equals(control)) {
            boolean appliedLayout = ElveLiaUiLayoutConfig.applyScreenSnapshot(screenKey, snapshot);
            boolean appliedBackground;
            if (backgroundApplyAllScreens) {
                appliedBackground = ElveLiaUiLayoutConfig.setBackgroundForAllScreens(backgroundItemId, backgroundVisible);
            } else {
                boolean itemSet = ElveLiaUiLayoutConfig.setBackgroundItem(screenKey, backgroundItemId);
                boolean visibleSet = ElveLiaUiLayoutConfig.setBackgroundVisible(screenKey, backgroundVisible);
                appliedBackground = itemSet && visibleSet;
            }
            boolean appliedBackgroundSlots = ElveLiaUiLayoutConfig.applyBackgroundSlotSnapshot(screenKey, backgroundSlotSnapshot);
            boolean appliedTitle = applyStagedTitle();
            boolean appliedRows = ElveLiaUiLayoutConfig.setScreenRows(screenKey, stagedRows);
            player.closeContainer();
            if (appliedLayout && appliedBackground && appliedBackgroundSlots && appliedTitle && appliedRows) {
                player.sendSystemMessage(Component.literal("Saved UI layout for '" + screenKey + "'."), false);
            } else {
                player.sendSystemMessage(Component.literal("Failed to save UI layout for '" + screenKey + "'."), false);
            }
            return;
        }
        player.containerMenu.setCarried(ItemStack.EMPTY);
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-clicks never move anything in either direction.
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, int revision, ItemStack stack) {
        // Writes through this path to the 54 menu slots are dropped, so menu items only come from
        // the inventory.setItem calls made in this class; player-inventory slots still use the
        // default handling.
        if (slot >= 0 && slot < inventory.getContainerSize()) {
            return;
        }
        super.setItem(slot, revision, stack);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Blocks drag-spreading across any slot.
        return false;
    }

    private void placeControl(
            String key,
            net.minecraft.world.item.Item fallback,
            String label,
            int rgb,
            List<String> loreLines) {
        // A hidden control is not placed, and its slot keeps the background item.
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        // Defaults to slot 0 when unconfigured; if neither control is configured, confirm is
        // placed second and overwrites cancel at slot 0.
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        // The hard-coded item and label are only defaults; the layout config for this menu can
        // replace either.
        net.minecraft.world.item.Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
        String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
        ItemStack stack = menuItem(item, resolvedLabel, rgb, loreLines);
        // Runs after menuItem, so configured display components are applied on top of the name and
        // lore built here.
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        inventory.setItem(slot, stack);
    }

    private void placeInfo() {
        ItemStack info = new ItemStack(Items.PAPER);
        // Italic is switched off because vanilla renders custom names in italics by default.
        info.set(DataComponents.CUSTOM_NAME, Component.literal("Are you sure you want to apply your changes?").setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF)).withItalic(false)));
        info.set(DataComponents.LORE, new ItemLore(List.of(
                lore("Apply: saves layout and icon edits."),
                lore("Discard: closes editor without saving."))));
        // Slot 22 is row 2, column 4 (2 * 9 + 4), the middle of the third row.
        inventory.setItem(22, info);
    }

    private static ItemStack menuItem(net.minecraft.world.item.Item item, String label, int rgb, List<String> loreLines) {
        ItemStack stack = new ItemStack(item);
        // The name comes from ElveLiaUiConfig.formattedText with the given color.
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        // Null or empty lore leaves the stack with no lore component at all, rather than an empty
        // one.
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (String line : loreLines) {
                lines.add(lore(line));
            }
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    /**
     * Null input gives an empty list and null elements are dropped, so the later loops over the
     * snapshot never see null entries.
     */
    private static List<ElveLiaUiLayoutConfig.UiElement> copySnapshot(List<ElveLiaUiLayoutConfig.UiElement> source) {
        List<ElveLiaUiLayoutConfig.UiElement> out = new ArrayList<>();
        if (source == null) {
            return out;
        }
        for (ElveLiaUiLayoutConfig.UiElement element : source) {
            if (element != null) {
                out.add(element.copy());
            }
        }
        return out;
    }

    /**
     * LinkedHashMap keeps the source's iteration order; entries with a null value are skipped and
     * each kept value is stored as its copy().
     */
    private static Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> copyBackgroundSlotSnapshot(
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> source) {
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) {
            return out;
        }
        for (Map.Entry<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> entry : source.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            out.put(entry.getKey(), entry.getValue().copy());
        }
        return out;
    }

    private static Component lore(String value) {
        // Grey and non-italic, overriding vanilla's default italic lore styling.
        return Component.literal(value)
                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false));
    }

    /**
     * With 20 changes and "Apply" the lore has 16 lines: "Apply 20 change(s):", the first 14
     * changes, then "... +6 more". Zero changes give the single line "No pending changes.".
     */
    private static List<String> buildActionLore(String actionWord, List<String> changes) {
        if (changes == null || changes.isEmpty()) {
            return List.of("No pending changes.");
        }
        List<String> out = new ArrayList<>();
        out.add(actionWord + " " + changes.size() + " change(s):");
        int maxLines = 14;
        int shown = Math.min(maxLines, changes.size());
        for (int i = 0; i < shown; i++) {
            out.add(changes.get(i));
        }
        if (changes.size() > shown) {
            out.add("... +" + (changes.size() - shown) + " more");
        }
        return out;
    }

    /**
     * Diffs the staged values against the live config and returns one readable line per
     * difference. String fields are compared through safe, so null, "" and whitespace-only values
     * count as equal and surrounding spaces are ignored.
     */
    private static List<String> buildPendingChanges(
            String screenKey,
            List<ElveLiaUiLayoutConfig.UiElement> stagedSnapshot,
            String stagedBackgroundItemId,
            boolean stagedBackgroundVisible,
            boolean stagedBackgroundApplyAllScreens,
            String stagedTitleValue,
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> stagedBackgroundSlotSnapshot,
            int stagedRows) {
        List<String> changes = new ArrayList<>();
        Map<String, ElveLiaUiLayoutConfig.UiElement> currentByKey = new LinkedHashMap<>();
        for (ElveLiaUiLayoutConfig.UiElement current : ElveLiaUiLayoutConfig.getScreenSnapshot(screenKey)) {
            if (current == null) {
                continue;
            }
            currentByKey.put(current.key, current);
        }

        if (stagedSnapshot != null) {
            for (ElveLiaUiLayoutConfig.UiElement staged : stagedSnapshot) {
                if (staged == null) {
                    continue;
                }
                // Only keys present in both snapshots are compared; a staged key missing from the
                // live config, or a live key missing from the staged list, produces no line.
                ElveLiaUiLayoutConfig.UiElement current = currentByKey.get(staged.key);
                if (current == null) {
                    continue;
                }
                if (current.slot != staged.slot) {
                    changes.add(staged.key + ": slot " + current.slot + " -> " + staged.slot);
                }
                if (!safe(current.label).equals(safe(staged.label))) {
                    changes.add(staged.key + ": label " + safe(current.label) + " -> " + safe(staged.label));
                }
                if (!safe(current.itemId).equals(safe(staged.itemId))) {
                    changes.add(staged.key + ": icon " + safe(current.itemId) + " -> " + safe(staged.itemId));
                }
                if (current.visible != staged.visible) {
                    changes.add(staged.key + ": visible " + current.visible + " -> " + staged.visible);
                }
                if (!safe(current.helpText).equals(safe(staged.helpText))) {
                    changes.add(staged.key + ": help " + safe(current.helpText) + " -> " + safe(staged.helpText));
                }
            }
        }

        // In apply-all mode every known screen is checked and each differing screen gets its own
        // line; unset backgrounds compare as the purple pane, visible.
        if (stagedBackgroundApplyAllScreens) {
            for (String screen : ElveLiaUiLayoutConfig.getScreenKeys()) {
                String currentItem = ElveLiaUiLayoutConfig.getBackgroundItemId(screen, "minecraft:purple_stained_glass_pane");
                boolean currentVisible = ElveLiaUiLayoutConfig.isBackgroundVisible(screen, true);
                if (!safe(currentItem).equals(safe(stagedBackgroundItemId)) || currentVisible != stagedBackgroundVisible) {
                    changes.add(screen + " background: " + currentItem + "/" + currentVisible + " -> " + stagedBackgroundItemId + "/" + stagedBackgroundVisible);
                }
            }
        } else {
            String currentItem = ElveLiaUiLayoutConfig.getBackgroundItemId(screenKey, "minecraft:purple_stained_glass_pane");
            boolean currentVisible = ElveLiaUiLayoutConfig.isBackgroundVisible(screenKey, true);
            if (!safe(currentItem).equals(safe(stagedBackgroundItemId)) || currentVisible != stagedBackgroundVisible) {
                changes.add(screenKey + " background: " + currentItem + "/" + currentVisible + " -> " + stagedBackgroundItemId + "/" + stagedBackgroundVisible);
            }
        }

        // Background slots are diffed only for screenKey, even in apply-all mode, and only keys 0
        // through 53 are examined.
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> currentBackgroundSlots = ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(screenKey);
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> stagedBackgroundSlots =
                stagedBackgroundSlotSnapshot == null ? Map.of() : stagedBackgroundSlotSnapshot;
        for (int slot = 0; slot <= 53; slot++) {
            ElveLiaUiLayoutConfig.UiBackgroundSlot current = currentBackgroundSlots.get(slot);
            ElveLiaUiLayoutConfig.UiBackgroundSlot staged = stagedBackgroundSlots.get(slot);
            if (current == null && staged == null) {
                continue;
            }
            // Three cases: added (for example "background slot 5: (none) ->
            // minecraft:stone/true"), removed, or changed in item or visibility. A slot absent
            // from both maps is skipped.
            if (current == null) {
                changes.add("background slot " + slot + ": (none) -> " + safe(staged.itemId) + "/" + staged.visible);
            } else if (staged == null) {
                changes.add("background slot " + slot + ": " + safe(current.itemId) + "/" + current.visible + " -> (none)");
            } else if (!safe(current.itemId).equals(safe(staged.itemId)) || current.visible != staged.visible) {
                changes.add("background slot " + slot + ": " + safe(current.itemId) + "/" + current.visible + " -> " + safe(staged.itemId) + "/" + staged.visible);
            }
        }

        String titleKey = ElveLiaUiConfig.getTitleKeyForLayoutScreen(screenKey);
        // These are the same conditions under which applyStagedTitle skips writing, so a blank
        // staged title is neither listed nor written.
        if (titleKey != null && !titleKey.isBlank() && ElveLiaUiConfig.isKnownKey(titleKey) && stagedTitleValue != null && !stagedTitleValue.isBlank()) {
            String currentTitle = ElveLiaUiConfig.getTitle(titleKey);
            if (!safe(currentTitle).equals(safe(stagedTitleValue))) {
                changes.add("title(" + titleKey + "): " + currentTitle + " -> " + stagedTitleValue);
            }
        }

        // A screen with no stored row count is treated as 6 rows.
        int currentRows = ElveLiaUiLayoutConfig.getScreenRows(screenKey, 6);
        int nextRows = ElveLiaScreenSizing.clampRows(stagedRows);
        if (currentRows != nextRows) {
            changes.add("rows: " + currentRows + " -> " + nextRows);
        }

        return changes;
    }

    /**
     * True when buildPendingChanges would produce at least one line; it reads the live config on
     * each call and needs no menu instance.
     */
    public static boolean hasPendingChanges(
            String screenKey,
            List<ElveLiaUiLayoutConfig.UiElement> stagedSnapshot,
            String stagedBackgroundItemId,
            boolean stagedBackgroundVisible,
            boolean stagedBackgroundApplyAllScreens,
            String stagedTitleValue,
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> stagedBackgroundSlotSnapshot,
            int stagedRows) {
        return !buildPendingChanges(
                screenKey,
                stagedSnapshot,
                stagedBackgroundItemId,
                stagedBackgroundVisible,
                stagedBackgroundApplyAllScreens,
                stagedTitleValue,
                stagedBackgroundSlotSnapshot,
                stagedRows).isEmpty();
    }

    /**
     * Null becomes "" and anything else is trimmed; used only for comparison and display.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns true when there is nothing to write (no title key for the screen, an unknown key, or
     * a blank staged value), so those cases count as success in the Apply check. Otherwise it
     * returns setTitle's result.
     */
    private boolean applyStagedTitle() {
        String titleKey = ElveLiaUiConfig.getTitleKeyForLayoutScreen(screenKey);
        if (titleKey == null || titleKey.isBlank() || !ElveLiaUiConfig.isKnownKey(titleKey)) {
            return true;
        }
        if (stagedTitleValue.isBlank()) {
            return true;
        }
        return ElveLiaUiConfig.setTitle(titleKey, stagedTitleValue);
    }
}
