/*
 * Runs a server-side chest menu in which a player edits one screen's layout: where each element
 * sits, whether it is shown, its icon, name and help text, the background fill, per-slot
 * background overrides, the title and the visible row count. Every edit is held in this instance's
 * fields and the dirty flag. Each change ends in build(), which redraws the 54-slot container as
 * either the layout grid or the icon picker. Text input goes through ElveLiaSignSearch: the state
 * is copied first, and the callback opens a new editor through the long constructor with those
 * copies. Closing with unsaved changes queues a save-confirmation screen that receives the same
 * copies.
 */
package com.elvelia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Uses the generic 9x6 chest type so the client draws an ordinary chest. For a server player,
 * clicked() takes over every container slot, so those slots act as buttons and never as item
 * storage.
 */
public class ElveLiaUiLayoutEditorScreenHandler extends ChestMenu {
    /**
     * Sentinel values passed as iconPickerTargetKey through the reopen constructor. They select a
     * background picker mode instead of an element key.
     */
    private static final String BACKGROUND_PICKER_KEY = "__background__";
    private static final String BACKGROUND_ALL_PICKER_KEY = "__background_all__";
    /**
     * A per-slot picker key is this prefix followed by the slot number. For example, slot 12
     * becomes "__background_slot__:12", and parseBackgroundPickerSlot turns it back into 12.
     */
    private static final String BACKGROUND_SLOT_PICKER_PREFIX = "__background_slot__:";

    /**
     * Six rows of nine give the 54 container slots. clampSlot, the divider logic and the picker
     * layout all assume this size.
     */
    private static final int ROWS = 6;
    /**
     * The picker shows icons in slots 0-44, the first five rows. The bottom row, 45-53, holds the
     * controls below. Slots 46 and 52 have no control and keep the filler pane.
     */
    private static final int ICONS_PER_PAGE = 45;
    private static final int ICON_PREV_SLOT = 45;
    private static final int ICON_SEARCH_SLOT = 50;
    private static final int ICON_TARGET_SLOT = 47;
    private static final int ICON_PAGE_SLOT = 48;
    private static final int ICON_BACK_SLOT = 49;
    private static final int ICON_CLEAR_SLOT = 51;
    private static final int ICON_NEXT_SLOT = 53;
    /**
     * Used when no row count is configured, and when a staged row count of zero or less reaches
     * sanitizeStagedRows.
     */
    private static final int DEFAULT_ROWS = 6;

    /**
     * Resolved once when the class loads, with paper passed in as the fallback item. It marks
     * empty slots past the visible row cutoff.
     */
    private static final Item HIDDEN_SLOT_MASK_ITEM = ElveLiaMinecraftCompat.resolveItem(
            "minecraft:black_stained_glass_pane",
            Items.PAPER
    );
    private static final Item DIVIDER_SLOT_ITEM = Items.IRON_BARS;
    /**
     * Sorted item ids shared by every editor instance. refreshIconChoices rebuilds it in each
     * constructor, and iconChoices rebuilds it again if it is empty. Both accessors are static
     * synchronized methods.
     */
    private static List<String> iconChoicesCache = List.of();

    /**
     * The same object as the ChestMenu container, kept with its SimpleContainer type so it can be
     * cleared and refilled directly.
     */
    private final SimpleContainer inventory;
    private final String screenKey;
    private final ServerPlayer viewer;
    /**
     * The title config key mapped to this layout screen, lowercased. It is empty when no mapping
     * exists, and in that case title editing is refused.
     */
    private final String titleKey;

    /**
     * Staged elements keyed by element key, filled from copy() results so that editing them does
     * not touch the loaded config. Insertion order matters: keysAtSlot lists keys in this order,
     * activeKeyAtSlot falls back to the last of them, and cycleOverlapTarget steps through them.
     */
    private final Map<String, ElveLiaUiLayoutConfig.UiElement> elements = new LinkedHashMap<>();
    /**
     * For each slot shared by several elements, the key that is in front. activeKeyAtSlot,
     * moveSelectedTo and cycleOverlapTarget maintain it. It is not passed to the reopen
     * constructor, so it starts empty after every text prompt.
     */
    private final Map<Integer, String> overlapFocusBySlot = new java.util.LinkedHashMap<>();

    /**
     * Key of the element picked up for moving, or null. Several click branches apply only when
     * this is null.
     */
    private String selectedKey;
    private boolean iconPickerOpen = false;
    /**
     * The element being re-iconed in element mode. It is null in every background mode.
     */
    private String iconPickerTargetKey;
    private boolean iconPickerBackgroundMode = false;
    /**
     * Only meaningful while iconPickerBackgroundMode is true. It marks the fill picker opened with
     * shift-right-click, and edits made there copy it into backgroundApplyAllScreens.
     */
    private boolean iconPickerBackgroundAllScreensMode = false;
    /**
     * Non-null when the picker edits one background slot instead of the whole screen fill.
     */
    private Integer iconPickerBackgroundSlot = null;
    private int iconPickerPage = 0;
    /**
     * Always held trimmed and lowercased through normalizeSearch. Blank means no filter.
     */
    private String iconSearchQuery = "";
    private String backgroundItemId;
    /**
     * When false, the fill is off: picker targets show a barrier or gray pane, and
     * effectiveBackgroundForSlot reports the slot as hidden unless an override exists.
     */
    private boolean backgroundVisible = true;
    private boolean backgroundApplyAllScreens = false;
    /**
     * Per-slot background overrides keyed by clamped slot 0-53. A slot with no entry inherits
     * backgroundItemId and backgroundVisible.
     */
    private final Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> backgroundSlotOverrides = new java.util.LinkedHashMap<>();
    /**
     * The title to be saved. It stays empty when the screen has no known title key.
     */
    private String stagedTitleValue = "";
    private int stagedRows = DEFAULT_ROWS;

    /**
     * When true, removed() does not queue the save confirmation. It is set before each text prompt
     * and the first time the confirmation is queued.
     */
    private boolean suppressClosePrompt = false;
    private boolean dirty = false;

    /**
     * Opens the editor from the saved config. A null snapshot makes the long constructor load the
     * elements, and the picker starts closed with no search and a clean dirty flag. The config
     * lookups here use screenKey exactly as passed, before the trim and lowercase that the long
     * constructor applies.
     */
    public ElveLiaUiLayoutEditorScreenHandler(int syncId, Inventory playerInventory, String screenKey) {
        this(
                syncId,
                playerInventory,
                screenKey,
                null,
                false,
                null,
                "",
                false,
                ElveLiaUiLayoutConfig.getBackgroundItemId(screenKey, "minecraft:purple_stained_glass_pane"),
                ElveLiaUiLayoutConfig.isBackgroundVisible(screenKey, true),
                false,
                initialTitleForScreen(screenKey),
                ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(screenKey),
                ElveLiaUiLayoutConfig.getScreenRows(screenKey, DEFAULT_ROWS)
        );
    }

    /**
     * Used both by the constructor above and by every prompt callback that reopens the editor with
     * copied state. openIconPicker together with iconPickerTargetKey decides whether the picker
     * reopens, and in which mode.
     */
    public ElveLiaUiLayoutEditorScreenHandler(
            int syncId,
            Inventory playerInventory,
            String screenKey,
            List<ElveLiaUiLayoutConfig.UiElement> snapshot,
            boolean openIconPicker,
            String iconPickerTargetKey,
            String iconSearchQuery,
            boolean dirty,
            String backgroundItemId,
            boolean backgroundVisible,
            boolean backgroundApplyAllScreens,
            String stagedTitleValue,
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> backgroundSlotSnapshot,
            int stagedRows
    ) {
        // The fresh SimpleContainer of ROWS*9 slots becomes the menu's container. getContainer()
        // hands it back, and the cast restores its type.
        super(MenuType.GENERIC_9x6, syncId, playerInventory, new SimpleContainer(ROWS * 9), ROWS);
        this.inventory = (SimpleContainer) getContainer();
        // A null key becomes empty. Every later lookup in this constructor uses this normalized
        // form.
        this.screenKey = screenKey == null ? "" : screenKey.trim().toLowerCase();
        // The menu must be built for a server player; any other player type here makes the cast
        // throw ClassCastException.
        this.viewer = (ServerPlayer) playerInventory.player;
        this.titleKey = resolveTitleKey(this.screenKey);
        this.dirty = dirty;
        this.iconSearchQuery = normalizeSearch(iconSearchQuery);

        // Order matters: sanitizeLocalItem reads this.screenKey, sanitizeStagedTitle needs
        // titleKey and sanitizeStagedRows needs screenKey, so those fields must be set above
        // first.
        this.backgroundItemId = sanitizeLocalItem(backgroundItemId);
        this.backgroundVisible = backgroundVisible;
        this.backgroundApplyAllScreens = backgroundApplyAllScreens;
        this.stagedTitleValue = sanitizeStagedTitle(stagedTitleValue, titleKey);
        this.stagedRows = sanitizeStagedRows(stagedRows, this.screenKey);
        // The overrides are copied with their keys clamped into 0-53, so a caller's later changes
        // to its map do not reach this editor. If two keys clamp to the same slot, the later entry
        // wins.
        this.backgroundSlotOverrides.putAll(copyBackgroundSlotSnapshot(backgroundSlotSnapshot));
        // Rebuilds the shared icon list from the item registry each time an editor opens, so newly
        // registered items appear.
        refreshIconChoices();

        // A caller-supplied snapshot is copied element by element below. If it holds a key twice,
        // the later copy replaces the value but keeps the first one's position in the
        // LinkedHashMap.
        List<ElveLiaUiLayoutConfig.UiElement> source = snapshot == null
                ? ElveLiaUiLayoutConfig.getScreenSnapshot(this.screenKey)
                : snapshot;
        for (ElveLiaUiLayoutConfig.UiElement element : source) {
            this.elements.put(element.key, element.copy());
        }

        // The checks run in a fixed order: all-screens fill, this-screen fill, per-slot key, then
        // element key. An element key that is absent, or a per-slot key whose number does not
        // parse, leaves the picker closed, and the layout grid is drawn instead.
        if (openIconPicker && BACKGROUND_ALL_PICKER_KEY.equals(iconPickerTargetKey)) {
            this.iconPickerOpen = true;
            this.iconPickerBackgroundMode = true;
            this.iconPickerBackgroundAllScreensMode = true;
            this.iconPickerTargetKey = null;
            this.iconPickerBackgroundSlot = null;
            // The page is taken from the filtered list, so a reopen after a search lands on the
            // page showing the current item within the filtered results. It is page 0 if the item
            // is not in them.
            this.iconPickerPage = findPageForItem(this.backgroundItemId, filteredIconChoices());
        } else if (openIconPicker && BACKGROUND_PICKER_KEY.equals(iconPickerTargetKey)) {
            this.iconPickerOpen = true;
            this.iconPickerBackgroundMode = true;
            this.iconPickerBackgroundAllScreensMode = false;
            this.iconPickerTargetKey = null;
            this.iconPickerBackgroundSlot = null;
            this.iconPickerPage = findPageForItem(this.backgroundItemId, filteredIconChoices());
        } else if (openIconPicker && iconPickerTargetKey != null && iconPickerTargetKey.startsWith(BACKGROUND_SLOT_PICKER_PREFIX)) {
            Integer slot = parseBackgroundPickerSlot(iconPickerTargetKey);
            if (slot != null) {
                this.iconPickerOpen = true;
                this.iconPickerBackgroundMode = true;
                this.iconPickerBackgroundAllScreensMode = false;
                this.iconPickerTargetKey = null;
                this.iconPickerBackgroundSlot = slot;
                // A slot without an override opens on the page of the screen fill item, which is
                // the item it currently inherits.
                ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(slot);
                this.iconPickerPage = findPageForItem(effective.itemId, filteredIconChoices());
            }
        } else if (openIconPicker && iconPickerTargetKey != null && elements.containsKey(iconPickerTargetKey)) {
            this.iconPickerOpen = true;
            this.iconPickerBackgroundMode = false;
            this.iconPickerBackgroundAllScreensMode = false;
            this.iconPickerTargetKey = iconPickerTargetKey;
            this.iconPickerBackgroundSlot = null;
            this.iconPickerPage = findPageForItem(elements.get(iconPickerTargetKey).itemId, filteredIconChoices());
        }

        build();
    }

    /**
     * The single redraw entry point. Every state change calls it, and it draws whichever mode
     * iconPickerOpen selects.
     */
    private void build() {
        if (iconPickerOpen) {
            buildIconPicker();
            return;
        }
        buildLayoutEditor();
    }

    /**
     * Draws the grid in three passes: background, element icons in sorted order, then a help,
     * divider or mask item in each slot that no element claims.
     */
    private void buildLayoutEditor() {
        inventory.clearContent();
        fillLocalBackground(false);

        List<ElveLiaUiLayoutConfig.UiElement> ordered = new ArrayList<>(elements.values());
        // Sorts by clamped slot. Within one slot, the active key sorts last, so it is written last
        // and is the stack that stays visible. For example, with status and status_empty both at
        // slot 10 and status active, status_empty is written first and status overwrites it.
        // Calling activeKeyAtSlot from here can also update overlapFocusBySlot.
        ordered.sort((left, right) -> {
            int leftSlot = clampSlot(left.slot);
            int rightSlot = clampSlot(right.slot);
            int cmp = Integer.compare(leftSlot, rightSlot);
            if (cmp != 0) {
                return cmp;
            }
            String active = activeKeyAtSlot(leftSlot);
            if (active == null || active.isBlank()) {
                return 0;
            }
            boolean leftActive = active.equals(left.key);
            boolean rightActive = active.equals(right.key);
            if (leftActive == rightActive) {
                return 0;
            }
            return leftActive ? 1 : -1;
        });

        for (ElveLiaUiLayoutConfig.UiElement element : ordered) {
            int slot = clampSlot(element.slot);
            // Hidden elements are drawn as dead brain coral so they stay clickable and visibly
            // marked in the editor.
            Item displayItem = element.visible ? resolveItem(element.itemId) : Items.DEAD_BRAIN_CORAL;

            ItemStack stack = new ItemStack(displayItem);
            // Only the element picked for moving gets the enchantment glint. Every other element
            // has the glint explicitly set to false.
            boolean isSelected = element.key.equals(selectedKey);
            boolean outOfBounds = isOutOfBoundsSlot(slot);
            // Only the step_icon element of day_steps_menu gets the extra template notices below.
            boolean isDayStepTemplateIcon = "day_steps_menu".equals(screenKey) && "step_icon".equals(element.key);
            List<String> overlapKeys = keysAtSlot(slot);
            // Green for visible, red for hidden. The same color is used for the label and for the
            // [Visible]/[Hidden] suffix.
            int color = element.visible ? 0x55FF55 : 0xFF5555;

            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, isSelected);
            MutableComponent renderedName = ElveLiaUiConfig.formattedText(element.label, color).copy();
            renderedName.append(Component.literal(element.visible ? " [Visible]" : " [Hidden]")
                    .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)).withItalic(false)));
            stack.set(DataComponents.CUSTOM_NAME,
                    renderedName);

            // A config hook keyed by this screen and element. It runs after the name and glint are
            // set, on the same stack.
            ElveLiaUiLayoutConfig.applyElementDisplayComponents(screenKey, element.key, stack);

            List<Component> lore = new ArrayList<>();
            lore.add(lore("------Info------"));
            lore.add(lore("Key: " + element.key));
            // Shows the clamped slot, so an element stored as 60 is listed at 53, where it is
            // drawn.
            lore.add(lore("Slot: " + slot));
            lore.add(lore("Configured icon: " + displayItemId(element.itemId)));
            lore.add(lore("Custom model data: " + formatCustomModelData(element.itemId)));
            lore.add(lore("Extra tooltip hidden: " + (hasHideAdditionalTooltipMarker(element.itemId) ? "yes" : "no")));
            lore.add(lore("Custom Tooltip text: " + (element.helpText == null || element.helpText.isBlank() ? "(none)" : element.helpText)));
            if (isDayStepTemplateIcon) {
                lore.add(lore(""));
                lore.add(loreNotice("=== STEP LIST TEMPLATE ICON ==="));
                lore.add(loreNotice("Slot location does not control where steps render."));
                lore.add(loreNotice("Step entries always start at first available slot."));
            }
            if (overlapKeys.size() > 1) {
                lore.add(lore("Overlap keys: " + String.join(", ", overlapKeys)));
                lore.add(lore("Active in slot: " + activeKeyAtSlot(slot)));
            }
            lore.add(lore(""));
            lore.add(lore("------Visibility and Location------"));
            lore.add(lore("Right-click: toggle visibility"));
            lore.add(lore("Left-click select then click target slot"));
            if (isDayStepTemplateIcon) {
                lore.add(loreNotice("Position here is editor-only for managing this template."));
            }
            if (overlapKeys.size() > 1) {
                lore.add(lore("Shift-right-click: cycle overlap target/top icon"));
            }
            // With stagedRows 3, visibleSlotLimit is 27, so an element at slot 30 gets this line
            // and the alert below.
            if (isOutOfBoundsSlot(slot)) {
                lore.add(lore("Outside visible range for " + stagedRows + " row(s)."));
            }
            if (outOfBounds) {
                lore.add(loreAlert("Not visible at current row count."));
            }
            if (!element.visible) {
                lore.add(lore("Dead brain coral marker means hidden in normal UI."));
            }
            if (isSelected) {
                lore.add(lore("Selected for move"));
            }
            lore.add(lore(""));
            lore.add(lore("------Icon------"));
            lore.add(lore("Shift-left-click: open icon selector"));
            lore.add(lore("Press 1-9: set icon from hotbar item"));
            lore.add(lore("In icon selector: right-click target to toggle extra tooltip hide"));
            lore.add(lore(""));
            lore.add(lore("------Name------"));
            lore.add(lore("Shift-right-click: edit icon name"));
            lore.add(lore("If slot overlaps: Shift-right-click cycles active target/top icon"));
            lore.add(lore("Ctrl+Q: edit active icon name"));
            lore.add(lore("Supports & color/style codes (example: &aClaim Reward)"));
            lore.add(lore(""));
            lore.add(lore("------Help Component------"));
            lore.add(lore("Press Q: edit icon help (tooltip) text"));
            stack.set(DataComponents.LORE, new ItemLore(lore));
            inventory.setItem(slot, stack);
        }

        // Every slot without an element is replaced here. Inside the visible range it gets a help
        // item built on the slot's effective background. Past the cutoff, the first row gets
        // iron-bar dividers and later rows get masks. With 4 rows, slots 36-44 become dividers and
        // 45-53 masks. With 6 rows, nothing is out of bounds.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (findKeyBySlot(slot) == null) {
                if (isOutOfBoundsSlot(slot)) {
                    if (isDividerRowSlot(slot)) {
                        inventory.setItem(slot, makeDividerSlotItem());
                    } else {
                        inventory.setItem(slot, makeHiddenSlotMaskItem(slot));
                    }
                } else {
                    inventory.setItem(slot, makeEmptySlotHelpItem(slot));
                }
            }
        }

        // Marks the container changed and pushes the new contents to the client after every
        // rebuild.
        inventory.setChanged();
        broadcastChanges();
    }

    /**
     * Draws one page of icon choices in slots 0-44 and the controls on the bottom row. The filter
     * and page come from iconSearchQuery and iconPickerPage.
     */
    private void buildIconPicker() {
        inventory.clearContent();

        List<String> filtered = filteredIconChoices();
        // Fills all 54 slots first, so grid spots past the last icon and slots 46 and 52 show a
        // gray pane.
        ItemStack filler = new ItemStack(ElveLiaMinecraftCompat.resolveItem("minecraft:gray_stained_glass_pane", Items.PAPER));
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, filler.copy());
        }

        int total = filtered.size();
        // Ceiling division with a floor of one page. For 1000 ids: (1000 + 44) / 45 = 23 pages,
        // and the last page holds 10 icons. An empty filter result still gives 1 page, with no
        // icons drawn.
        int pageCount = Math.max(1, (total + ICONS_PER_PAGE - 1) / ICONS_PER_PAGE);
        // Clamps the stored page, since a new filter or a restored page can point past the current
        // list.
        if (iconPickerPage < 0) {
            iconPickerPage = 0;
        }
        if (iconPickerPage >= pageCount) {
            iconPickerPage = pageCount - 1;
        }

        // Page p shows list indices p*45 to p*45+44. On page 2, indices 90-134 go to slots 0-44
        // through i - start.
        int start = iconPickerPage * ICONS_PER_PAGE;
        int end = Math.min(total, start + ICONS_PER_PAGE);
        for (int i = start; i < end; i++) {
            String itemId = filtered.get(i);
            // resolveItem strips any bracketed component part, so the id resolves to its base
            // item.
            ItemStack stack = new ItemStack(resolveItem(itemId));

            List<Component> lore = new ArrayList<>();
            lore.add(lore(itemId));
            lore.add(lore(iconPickerBackgroundMode
                    ? "Click to apply to background target"
                    : "Click to apply to selected UI element"));
            stack.set(DataComponents.LORE, new ItemLore(lore));

            inventory.setItem(i - start, stack);
        }

        ItemStack targetStack;
        // Slot 47 describes what a pick will change: one background slot, the whole screen fill,
        // or the target element.
        if (iconPickerBackgroundMode) {
            if (iconPickerBackgroundSlot != null) {
                int slot = clampSlot(iconPickerBackgroundSlot);
                ElveLiaUiLayoutConfig.UiBackgroundSlot override = backgroundSlotOverrides.get(slot);
                ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(slot);
                // Shows what the slot displays now. The override or inherited item is shown, or a
                // gray pane when it is off.
                targetStack = new ItemStack(effective.visible
                        ? resolveItem(effective.itemId)
                        : ElveLiaMinecraftCompat.resolveItem("minecraft:gray_stained_glass_pane", Items.PAPER));
                targetStack.set(DataComponents.CUSTOM_NAME,
                        Component.literal("Background Slot " + slot + ": " + (effective.visible ? "ON" : "OFF"))
                                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x55FFFF)).withItalic(false)));
                List<Component> targetLore = new ArrayList<>();
                targetLore.add(lore("Effective icon: " + effective.itemId));
                targetLore.add(lore("Override: " + (override == null ? "none (inherits screen fill)" : "active")));
                targetLore.add(lore("Right-click: toggle slot visibility"));
                targetLore.add(lore("Shift-right-click: toggle hide additional tooltip"));
                targetLore.add(lore("Ctrl+Q on slot in editor: clear override"));
                targetStack.set(DataComponents.LORE, new ItemLore(targetLore));
            } else {
                // A barrier stands in for the fill icon while the fill is switched off.
                targetStack = new ItemStack(backgroundVisible ? resolveItem(backgroundItemId) : Items.BARRIER);
                targetStack.set(DataComponents.CUSTOM_NAME,
                        Component.literal((iconPickerBackgroundAllScreensMode ? "Background Fill (All Screens): " : "Background Fill (This Screen): ") + (backgroundVisible ? "ON" : "OFF"))
                                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x55FFFF)).withItalic(false)));
                targetStack.set(DataComponents.LORE, new ItemLore(List.of(
                        lore("Current icon: " + backgroundItemId),
                        lore("Custom model data: " + formatCustomModelData(backgroundItemId)),
                        lore("Right-click: toggle fill on/off"),
                        lore("Shift-right-click: toggle hide additional tooltip")
                )));
            }
        } else {
            ElveLiaUiLayoutConfig.UiElement target = elements.get(iconPickerTargetKey);
            // A missing target key, for example after the element was removed from the map, shows
            // a barrier and no lore.
            targetStack = new ItemStack(target == null ? Items.BARRIER : resolveItem(target.itemId));
            String targetName = target == null ? "No target selected" : ("Target: " + target.label);
            targetStack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(targetName)
                            .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x55FFFF)).withItalic(false)));
            if (target != null) {
                // Applies the spec's configured components to the preview, so the target shows how
                // the current icon will look.
                applyConfiguredItemComponents(target.itemId, targetStack);
                targetStack.set(DataComponents.LORE, new ItemLore(List.of(
                        lore("Key: " + target.key),
                        lore("Current icon: " + target.itemId),
                        lore("Custom model data: " + formatCustomModelData(target.itemId)),
                        lore("Hide additional tooltip: " + (hasHideAdditionalTooltipMarker(target.itemId) ? "ON" : "OFF")),
                        lore("Right-click: toggle hide additional tooltip")
                )));
            }
        }
        inventory.setItem(ICON_TARGET_SLOT, targetStack);

        ItemStack prev = new ItemStack(Items.ARROW);
        prev.set(DataComponents.CUSTOM_NAME,
                Component.literal("Previous Page")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false)));
        inventory.setItem(ICON_PREV_SLOT, prev);

        ItemStack search = new ItemStack(Items.COMPASS);
        search.set(DataComponents.CUSTOM_NAME,
                Component.literal("Search Icons")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x55FFFF)).withItalic(false)));
        search.set(DataComponents.LORE, new ItemLore(List.of(
                lore(iconSearchQuery.isBlank() ? "Filter: (none)" : ("Filter: " + iconSearchQuery)),
                lore("Click to type search text")
        )));
        inventory.setItem(ICON_SEARCH_SLOT, search);

        ItemStack page = new ItemStack(Items.PAPER);
        page.set(DataComponents.CUSTOM_NAME,
                Component.literal("Icon Selector")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFFFFF)).withItalic(false)));
        page.set(DataComponents.LORE, new ItemLore(List.of(
                lore("Page " + (iconPickerPage + 1) + " / " + pageCount),
                lore("Items: " + total)
        )));
        inventory.setItem(ICON_PAGE_SLOT, page);

        ItemStack back = new ItemStack(Items.BOOK);
        back.set(DataComponents.CUSTOM_NAME,
                Component.literal("Back to Layout Editor")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x55AAFF)).withItalic(false)));
        inventory.setItem(ICON_BACK_SLOT, back);

        // The clear button appears only while a filter is set. Otherwise slot 51 keeps the filler,
        // and clicks there are ignored by the handler.
        if (!iconSearchQuery.isBlank()) {
            ItemStack clear = new ItemStack(Items.BARRIER);
            clear.set(DataComponents.CUSTOM_NAME,
                    Component.literal("Clear Search")
                            .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555)).withItalic(false)));
            clear.set(DataComponents.LORE, new ItemLore(List.of(lore("Reset filter and show all icons"))));
            inventory.setItem(ICON_CLEAR_SLOT, clear);
        }

        ItemStack next = new ItemStack(Items.ARROW);
        next.set(DataComponents.CUSTOM_NAME,
                Component.literal("Next Page")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false)));
        inventory.setItem(ICON_NEXT_SLOT, next);

        inventory.setChanged();
        broadcastChanges();
    }

    /**
     * Routes every container click to an edit action based on action type, button, whether the
     * slot holds an element, and whether one is selected. Clicks on the player inventory are left
     * to ChestMenu. The branches are tested in order, and the first match returns.
     */
    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        // Clients and other non-server players get plain ChestMenu behaviour. Nothing below runs
        // for them.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }

        // Only container slots are intercepted; player inventory slots fall through to normal
        // chest behaviour, except shift-clicks and gathers.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            // Actions for which movesItemsAcrossMenu is true are dropped without calling super.
            // Every other player-inventory click behaves normally.
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }

        // While the picker is open, every container click goes to its own handler, and none of the
        // layout branches below apply.
        if (iconPickerOpen) {
            handleIconPickerClick(slot, button, actionType);
            return;
        }

        // For a shared slot this is the active overlap key, so clicks act on the element the
        // player sees.
        String keyAtSlot = findKeyBySlot(slot);

        // THROW on an empty slot with nothing selected. Ctrl+Q (button 1) removes that slot's
        // override and redraws only if one existed. Q (button 0) cycles the staged row count.
        if (keyAtSlot == null && selectedKey == null
                && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "THROW")) {
            int safeSlot = clampSlot(slot);
            if (button == 1) {
                if (backgroundSlotOverrides.remove(safeSlot) != null) {
                    dirty = true;
                    build();
                }
            } else if (button == 0) {
                cycleStagedRows();
            }
            return;
        }

        // Q on an element edits its help text, and Ctrl+Q edits its name. Both open a text prompt.
        if (keyAtSlot != null && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "THROW") && button == 0) {
            beginElementHelpEdit(keyAtSlot);
            return;
        }

        if (keyAtSlot != null && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "THROW") && button == 1) {
            beginElementLabelEdit(keyAtSlot);
            return;
        }

        // For SWAP, the button is the hotbar index 0-8 of the number key pressed. Other SWAP
        // buttons skip this branch.
        if (keyAtSlot != null && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "SWAP")
                && button >= 0 && button <= 8) {
            setIconFromHotbar(keyAtSlot, button, serverPlayer);
            return;
        }

        // Number keys on an empty slot set that slot's background override. This applies only when
        // nothing is selected, so a selected element is not disturbed.
        if (keyAtSlot == null && selectedKey == null
                && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "SWAP")
                && button >= 0 && button <= 8) {
            setBackgroundSlotFromHotbar(slot, button, serverPlayer);
            return;
        }

        // Shift-right-click cycles the front element when the slot is shared, which also selects
        // it; on a single element it edits the name. Shift-left-click opens the icon picker for
        // that element.
        if (keyAtSlot != null && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "QUICK_MOVE")) {
            if (button == 1) {
                if (keysAtSlot(slot).size() > 1) {
                    cycleOverlapTarget(slot);
                    dirty = true;
                    build();
                } else {
                    beginElementLabelEdit(keyAtSlot);
                }
            } else {
                openIconPicker(keyAtSlot, false, false);
            }
            return;
        }

        // Shift-click on an empty slot opens the fill picker whether or not something is selected.
        // Left-click targets this screen; right-click targets all screens.
        if (keyAtSlot == null && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "QUICK_MOVE")) {
            boolean allScreensMode = button == 1;
            openIconPicker(BACKGROUND_PICKER_KEY, true, allScreensMode);
            return;
        }

        // Right-click flips visibility without changing the selection.
        if (button == 1 && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "PICKUP") && keyAtSlot != null) {
            ElveLiaUiLayoutConfig.UiElement element = elements.get(keyAtSlot);
            if (element != null) {
                element.visible = !element.visible;
                dirty = true;
                build();
            }
            return;
        }

        // Right-click on an empty slot with nothing selected edits the title. Left-click in the
        // same state opens the per-slot background picker. An empty slot therefore becomes a move
        // target only once something is selected.
        if (selectedKey == null && keyAtSlot == null && button == 1 && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "PICKUP")) {
            beginTitleEdit();
            return;
        }

        if (selectedKey == null && keyAtSlot == null && button == 0 && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "PICKUP")) {
            openBackgroundSlotIconPicker(slot);
            return;
        }

        // With nothing selected, any remaining action on an element, such as a left-click, selects
        // it.
        if (selectedKey == null) {
            if (keyAtSlot != null) {
                selectedKey = keyAtSlot;
                build();
            }
            return;
        }

        // Clicking the selected element again drops the selection without moving anything.
        if (keyAtSlot != null && selectedKey.equals(keyAtSlot)) {
            selectedKey = null;
            build();
            return;
        }

        // Any other click with a selection moves the element here and clears the selection. This
        // includes Q on an empty slot and clicks on another element's slot, whose occupant is
        // swapped back to the old slot when the two keys cannot share.
        moveSelectedTo(slot);
        selectedKey = null;
        dirty = true;
        build();
    }

    /**
     * The checks run in order: back, the three target-slot toggles, search, clear, previous, next,
     * then icon picks. A click that matches none of them, such as on slot 46 or 52 or a left-click
     * on the target, stops at the grid range check and does nothing.
     */
    private void handleIconPickerClick(int slot, int button, Object actionType) {
        if (slot == ICON_BACK_SLOT) {
            closeIconPicker();
            return;
        }

        // Right-click on the target toggles visibility. For a slot without an override, an
        // override is created with the current effective item and the opposite of its effective
        // visibility, so the first toggle always flips what the slot shows.
        if (slot == ICON_TARGET_SLOT && iconPickerBackgroundMode && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "PICKUP") && button == 1) {
            // A slot with no override gets one copied from its effective state with visibility
            // inverted. An existing override is flipped in place.
            if (iconPickerBackgroundSlot != null) {
                int safeSlot = clampSlot(iconPickerBackgroundSlot);
                ElveLiaUiLayoutConfig.UiBackgroundSlot current = backgroundSlotOverrides.get(safeSlot);
                if (current == null) {
                    ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(safeSlot);
                    backgroundSlotOverrides.put(safeSlot, new ElveLiaUiLayoutConfig.UiBackgroundSlot(effective.itemId, !effective.visible));
                } else {
                    current.visible = !current.visible;
                }
            } else {
                backgroundVisible = !backgroundVisible;
                // The scope flag takes this picker's mode, so the last fill edit decides which
                // scope is passed on to the save confirmation.
                backgroundApplyAllScreens = iconPickerBackgroundAllScreensMode;
            }
            dirty = true;
            build();
            return;
        }

        // Shift-right-click on the target toggles the hide-additional-tooltip marker in the item
        // spec. A slot without an override gets a new override carrying the toggled effective spec
        // and its current visibility.
        if (slot == ICON_TARGET_SLOT && iconPickerBackgroundMode && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "QUICK_MOVE") && button == 1) {
            if (iconPickerBackgroundSlot != null) {
                int safeSlot = clampSlot(iconPickerBackgroundSlot);
                ElveLiaUiLayoutConfig.UiBackgroundSlot current = backgroundSlotOverrides.get(safeSlot);
                if (current == null) {
                    ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(safeSlot);
                    String toggled = withHideAdditionalTooltipMarker(
                            effective.itemId,
                            !hasHideAdditionalTooltipMarker(effective.itemId),
                            "minecraft:purple_stained_glass_pane"
                    );
                    backgroundSlotOverrides.put(safeSlot, new ElveLiaUiLayoutConfig.UiBackgroundSlot(
                            toggled,
                            effective.visible
                    ));
                } else {
                    current.itemId = withHideAdditionalTooltipMarker(
                            current.itemId,
                            !hasHideAdditionalTooltipMarker(current.itemId),
                            "minecraft:purple_stained_glass_pane"
                    );
                }
            } else {
                backgroundItemId = withHideAdditionalTooltipMarker(
                        backgroundItemId,
                        !hasHideAdditionalTooltipMarker(backgroundItemId),
                        "minecraft:purple_stained_glass_pane"
                );
                backgroundApplyAllScreens = iconPickerBackgroundAllScreensMode;
            }
            dirty = true;
            build();
            return;
        }

        // In element mode, right-click toggles the marker on the element's own spec. If the target
        // is gone, nothing changes and there is no redraw.
        if (slot == ICON_TARGET_SLOT && !iconPickerBackgroundMode && ElveLiaMinecraftCompat.actionTypeMatches(actionType, "PICKUP") && button == 1) {
            ElveLiaUiLayoutConfig.UiElement target = elements.get(iconPickerTargetKey);
            if (target == null) {
                return;
            }
            target.itemId = withHideAdditionalTooltipMarker(
                    target.itemId,
                    !hasHideAdditionalTooltipMarker(target.itemId),
                    "minecraft:paper"
            );
            dirty = true;
            build();
            return;
        }

        if (slot == ICON_SEARCH_SLOT) {
            beginIconSearch();
            return;
        }

        if (slot == ICON_CLEAR_SLOT) {
            if (iconSearchQuery.isBlank()) {
                return;
            }
            // Paging restarts at 0 because page numbers of the filtered list do not match those of
            // the full list.
            iconSearchQuery = "";
            iconPickerPage = 0;
            build();
            return;
        }

        if (slot == ICON_PREV_SLOT) {
            // Stops at page 0, so Previous on the first page only redraws.
            iconPickerPage = Math.max(0, iconPickerPage - 1);
            build();
            return;
        }

        if (slot == ICON_NEXT_SLOT) {
            // Recomputes the page count from the current filter. On page 22 of 23, Next stays on
            // page 22.
            int pageCount = Math.max(1, (filteredIconChoices().size() + ICONS_PER_PAGE - 1) / ICONS_PER_PAGE);
            iconPickerPage = Math.min(pageCount - 1, iconPickerPage + 1);
            build();
            return;
        }

        // Only slots 0-44 hold icons. Control slots that reach this point end here.
        if (slot < 0 || slot >= ICONS_PER_PAGE) {
            return;
        }

        List<String> filtered = filteredIconChoices();
        // For example, page 1, slot 3 gives index 48. Empty filler spots on the last page give an
        // index past the list end and are ignored.
        int index = iconPickerPage * ICONS_PER_PAGE + slot;
        if (index < 0 || index >= filtered.size()) {
            return;
        }

        // Picking an icon keeps the hide-additional-tooltip marker that the target already had.
        // Background picks also force the target visible, so choosing an icon turns a hidden slot
        // or fill back on.
        if (iconPickerBackgroundMode) {
            if (iconPickerBackgroundSlot != null) {
                int safeSlot = clampSlot(iconPickerBackgroundSlot);
                ElveLiaUiLayoutConfig.UiBackgroundSlot existing = backgroundSlotOverrides.get(safeSlot);
                ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(safeSlot);
                boolean preserveHide = hasHideAdditionalTooltipMarker(existing == null ? effective.itemId : existing.itemId);
                backgroundSlotOverrides.put(safeSlot, new ElveLiaUiLayoutConfig.UiBackgroundSlot(
                        withHideAdditionalTooltipMarker(filtered.get(index), preserveHide, "minecraft:purple_stained_glass_pane"),
                        true
                ));
            } else {
                boolean preserveHide = hasHideAdditionalTooltipMarker(backgroundItemId);
                backgroundItemId = withHideAdditionalTooltipMarker(filtered.get(index), preserveHide, "minecraft:purple_stained_glass_pane");
                backgroundVisible = true;
                backgroundApplyAllScreens = iconPickerBackgroundAllScreensMode;
            }
        } else {
            ElveLiaUiLayoutConfig.UiElement target = elements.get(iconPickerTargetKey);
            // If the element vanished while the picker was open, the picker closes without marking
            // anything dirty.
            if (target == null) {
                closeIconPicker();
                return;
            }
            boolean preserveHide = hasHideAdditionalTooltipMarker(target.itemId);
            target.itemId = withHideAdditionalTooltipMarker(filtered.get(index), preserveHide, "minecraft:paper");
        }
        dirty = true;
        // A successful pick returns straight to the layout grid.
        closeIconPicker();
    }

    /**
     * The key is read only in element mode. There, an absent key resets the mode flags and returns
     * without redrawing. The picker opens on the page holding the target's current item.
     */
    private void openIconPicker(String key, boolean backgroundMode, boolean allScreensMode) {
        iconPickerOpen = true;
        iconPickerBackgroundMode = backgroundMode;
        iconPickerBackgroundAllScreensMode = backgroundMode && allScreensMode;
        iconPickerBackgroundSlot = null;
        if (backgroundMode) {
            iconPickerTargetKey = null;
            iconPickerPage = findPageForItem(backgroundItemId, filteredIconChoices());
        } else {
            if (key == null || !elements.containsKey(key)) {
                iconPickerOpen = false;
                iconPickerBackgroundMode = false;
                iconPickerBackgroundAllScreensMode = false;
                return;
            }
            iconPickerTargetKey = key;
            iconPickerPage = findPageForItem(elements.get(key).itemId, filteredIconChoices());
        }
        build();
    }

    /**
     * Resets the mode fields but keeps iconSearchQuery, so the next picker opened in this editor
     * is still filtered. openIconPicker recomputes the page in any case.
     */
    private void closeIconPicker() {
        iconPickerOpen = false;
        iconPickerTargetKey = null;
        iconPickerBackgroundMode = false;
        iconPickerBackgroundAllScreensMode = false;
        iconPickerBackgroundSlot = null;
        build();
    }

    /**
     * Cycles 1→2→…→6→1. The clamp comes from ElveLiaScreenSizing, so the value actually stored
     * can differ from next.
     */
    private void cycleStagedRows() {
        // For example, stagedRows 6 gives next 7, which exceeds ROWS and wraps to 1.
        int next = stagedRows + 1;
        if (next > ROWS) {
            next = 1;
        }
        if (next == stagedRows) {
            return;
        }
        // The clamp result is stored, and the view is redrawn so the divider and mask rows move to
        // the new cutoff.
        stagedRows = ElveLiaScreenSizing.clampRows(next);
        dirty = true;
        build();
    }

    /**
     * Asks for search text and reopens the picker with it. In element mode the target must still
     * exist. The picker mode is encoded in targetKey through the sentinels, so the reopen
     * constructor can restore it.
     */
    private void beginIconSearch() {
        if (viewer == null) {
            return;
        }
        if (!iconPickerBackgroundMode && (iconPickerTargetKey == null || !elements.containsKey(iconPickerTargetKey))) {
            return;
        }

        // Copies are captured because the callback runs later against a new editor. Edits made to
        // this instance after the prompt opens are not carried over. The selection and overlap
        // focus are not passed on either.
        List<ElveLiaUiLayoutConfig.UiElement> snapshot = copySnapshot(elements.values());
        String targetKey = iconPickerBackgroundMode
                ? (iconPickerBackgroundSlot != null
                ? encodeBackgroundPickerSlot(iconPickerBackgroundSlot)
                : (iconPickerBackgroundAllScreensMode ? BACKGROUND_ALL_PICKER_KEY : BACKGROUND_PICKER_KEY))
                : iconPickerTargetKey;
        boolean currentDirty = dirty;
        String currentBackgroundItemId = backgroundItemId;
        boolean currentBackgroundVisible = backgroundVisible;
        boolean currentBackgroundApplyAll = backgroundApplyAllScreens;
        String currentStagedTitle = stagedTitleValue;
        int currentStagedRows = stagedRows;
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> currentBackgroundSlotSnapshot =
                copyBackgroundSlotSnapshot(backgroundSlotOverrides);
        // removed() checks this flag, so closing this menu while the prompt is open does not queue
        // the save confirmation.
        suppressClosePrompt = true;

        ElveLiaSignSearch.beginSearch(
                viewer,
                "Icon Search",
                (player, query) -> {
                    String normalized = normalizeSearch(query);
                    ElveLiaScreens.openUiLayoutEditor(
                            player,
                            screenKey,
                            snapshot,
                            true,
                            targetKey,
                            normalized,
                            currentDirty,
                            currentBackgroundItemId,
                            currentBackgroundVisible,
                            currentBackgroundApplyAll,
                            currentStagedTitle,
                            currentBackgroundSlotSnapshot,
                            currentStagedRows
                    );
                }
        );
    }

    /**
     * Stages a new title through a text prompt. Without a known title key, it only sends a
     * message.
     */
    private void beginTitleEdit() {
        if (viewer == null) {
            return;
        }
        if (titleKey == null || titleKey.isBlank() || !ElveLiaUiConfig.isKnownKey(titleKey)) {
            viewer.sendSystemMessage(Component.literal("No title config key mapped for '" + screenKey + "'."), false);
            return;
        }

        List<ElveLiaUiLayoutConfig.UiElement> snapshot = copySnapshot(elements.values());
        boolean currentDirty = dirty;
        String currentBackgroundItemId = backgroundItemId;
        boolean currentBackgroundVisible = backgroundVisible;
        boolean currentBackgroundApplyAll = backgroundApplyAllScreens;
        String currentTitle = stagedTitleValue;
        int currentStagedRows = stagedRows;
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> currentBackgroundSlotSnapshot =
                copyBackgroundSlotSnapshot(backgroundSlotOverrides);
        suppressClosePrompt = true;

        ElveLiaSignSearch.beginSearch(
                viewer,
                "Edit Title",
                (player, query) -> {
                    // A blank entry keeps the staged title. Unlike names (64) and help text (160),
                    // the title gets no length cap here.
                    String entered = query == null ? "" : query.trim();
                    String nextTitle = currentTitle;
                    boolean titleChanged = false;
                    if (!entered.isBlank()) {
                        nextTitle = entered;
                        titleChanged = !nextTitle.equals(currentTitle);
                        if (titleChanged) {
                            player.sendSystemMessage(Component.literal("Staged title " + titleKey + " = " + nextTitle + " (apply changes to save)."), false);
                        } else {
                            player.sendSystemMessage(Component.literal("Title unchanged for " + titleKey + " (current: " + currentTitle + ")."), false);
                        }
                    } else {
                        player.sendSystemMessage(Component.literal("Title unchanged for " + titleKey + " (current: " + currentTitle + ")."), false);
                    }

                    ElveLiaScreens.openUiLayoutEditor(
                            player,
                            screenKey,
                            snapshot,
                            false,
                            null,
                            iconSearchQuery,
                            currentDirty || titleChanged,
                            currentBackgroundItemId,
                            currentBackgroundVisible,
                            currentBackgroundApplyAll,
                            nextTitle,
                            currentBackgroundSlotSnapshot,
                            currentStagedRows
                    );
                },
                false
        );
    }

    /**
     * Stages a new name for one element by editing the copied snapshot, which the reopened editor
     * then loads.
     */
    private void beginElementLabelEdit(String key) {
        if (viewer == null) {
            return;
        }
        ElveLiaUiLayoutConfig.UiElement target = elements.get(key);
        if (target == null) {
            return;
        }

        List<ElveLiaUiLayoutConfig.UiElement> snapshot = copySnapshot(elements.values());
        boolean currentDirty = dirty;
        String currentBackgroundItemId = backgroundItemId;
        boolean currentBackgroundVisible = backgroundVisible;
        boolean currentBackgroundApplyAll = backgroundApplyAllScreens;
        String currentStagedTitle = stagedTitleValue;
        int currentStagedRows = stagedRows;
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> currentBackgroundSlotSnapshot =
                copyBackgroundSlotSnapshot(backgroundSlotOverrides);
        String currentLabel = target.label;
        suppressClosePrompt = true;

        ElveLiaSignSearch.beginSearch(
                viewer,
                "Edit Icon Name",
                (player, query) -> {
                    String entered = query == null ? "" : query.trim();
                    boolean labelChanged = false;
                    if (!entered.isBlank()) {
                        for (ElveLiaUiLayoutConfig.UiElement element : snapshot) {
                            if (element == null || !element.key.equals(key)) {
                                continue;
                            }
                            // Names are cut to 64 characters, and the change check compares the
                            // cut value. A 70-character entry stores its first 64 characters,
                            // though the message echoes the full text.
                            String nextLabel = entered.length() > 64 ? entered.substring(0, 64) : entered;
                            labelChanged = !nextLabel.equals(element.label);
                            element.label = nextLabel;
                            break;
                        }
                        if (labelChanged) {
                            player.sendSystemMessage(Component.literal("Staged icon name " + key + " = " + entered + " (apply changes to save)."), false);
                        } else {
                            player.sendSystemMessage(Component.literal("Icon name unchanged for " + key + " (current: " + currentLabel + ")."), false);
                        }
                    } else {
                        // A blank entry leaves the name as it was; clearing a name is not possible
                        // here.
                        player.sendSystemMessage(Component.literal("Icon name unchanged for " + key + " (current: " + currentLabel + ")."), false);
                    }

                    ElveLiaScreens.openUiLayoutEditor(
                            player,
                            screenKey,
                            snapshot,
                            false,
                            null,
                            iconSearchQuery,
                            currentDirty || labelChanged,
                            currentBackgroundItemId,
                            currentBackgroundVisible,
                            currentBackgroundApplyAll,
                            currentStagedTitle,
                            currentBackgroundSlotSnapshot,
                            currentStagedRows
                    );
                },
                false
        );
    }

    /**
     * Stages new help text for one element by editing the copied snapshot. Unlike the name prompt,
     * a blank entry clears the text.
     */
    private void beginElementHelpEdit(String key) {
        if (viewer == null) {
            return;
        }
        ElveLiaUiLayoutConfig.UiElement target = elements.get(key);
        if (target == null) {
            return;
        }

        List<ElveLiaUiLayoutConfig.UiElement> snapshot = copySnapshot(elements.values());
        boolean currentDirty = dirty;
        String currentBackgroundItemId = backgroundItemId;
        boolean currentBackgroundVisible = backgroundVisible;
        boolean currentBackgroundApplyAll = backgroundApplyAllScreens;
        String currentStagedTitle = stagedTitleValue;
        int currentStagedRows = stagedRows;
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> currentBackgroundSlotSnapshot =
                copyBackgroundSlotSnapshot(backgroundSlotOverrides);
        String currentHelp = target.helpText == null ? "" : target.helpText;
        suppressClosePrompt = true;

        ElveLiaSignSearch.beginSearch(
                viewer,
                "Edit Help Component",
                (player, query) -> {
                    String entered = query == null ? "" : query.trim();
                    boolean helpChanged = false;
                    for (ElveLiaUiLayoutConfig.UiElement element : snapshot) {
                        if (element == null || !element.key.equals(key)) {
                            continue;
                        }
                        // Help text is cut to 160 characters. A null help text counts as empty, so
                        // a blank entry for an element with no help reports no change.
                        String nextHelp = entered.length() > 160 ? entered.substring(0, 160) : entered;
                        helpChanged = !nextHelp.equals(element.helpText == null ? "" : element.helpText);
                        element.helpText = nextHelp;
                        break;
                    }

                    if (helpChanged) {
                        player.sendSystemMessage(Component.literal("Staged help text " + key + " = " + (entered.isBlank() ? "(cleared)" : entered) + " (apply changes to save)."), false);
                    } else {
                        player.sendSystemMessage(Component.literal("Help text unchanged for " + key + " (current: " + (currentHelp.isBlank() ? "(none)" : currentHelp) + ")."), false);
                    }

                    ElveLiaScreens.openUiLayoutEditor(
                            player,
                            screenKey,
                            snapshot,
                            false,
                            null,
                            iconSearchQuery,
                            currentDirty || helpChanged,
                            currentBackgroundItemId,
                            currentBackgroundVisible,
                            currentBackgroundApplyAll,
                            currentStagedTitle,
                            currentBackgroundSlotSnapshot,
                            currentStagedRows
                    );
                },
                false
        );
    }

    /**
     * Moves the selected element to the target slot. The first other element there that may not
     * share the slot is moved to the selected element's old slot, so for example A at 3 and B at
     * 10 become A at 10 and B at 3. Elements that may share stay put, forming an overlap, and any
     * further non-sharing elements at the target are left in place.
     */
    private void moveSelectedTo(int targetSlot) {
        ElveLiaUiLayoutConfig.UiElement selected = elements.get(selectedKey);
        if (selected == null) {
            return;
        }

        ElveLiaUiLayoutConfig.UiElement occupant = null;
        for (ElveLiaUiLayoutConfig.UiElement element : elements.values()) {
            if (element.key.equals(selected.key)) {
                continue;
            }
            if (clampSlot(element.slot) == targetSlot && !canShareSlot(selected.key, element.key)) {
                occupant = element;
                break;
            }
        }

        int previous = clampSlot(selected.slot);
        selected.slot = clampSlot(targetSlot);
        if (occupant != null) {
            occupant.slot = previous;
        }
        // The moved element becomes the front one at its new slot, so it is the one drawn and
        // clicked there.
        overlapFocusBySlot.put(clampSlot(targetSlot), selected.key);
    }

    /**
     * Keys are compared trimmed and lowercased, and the result is symmetric. Apart from a key
     * matching itself, only the two listed pairs on their two screens may share a slot.
     */
    private boolean canShareSlot(String keyA, String keyB) {
        String a = keyA == null ? "" : keyA.trim().toLowerCase();
        String b = keyB == null ? "" : keyB.trim().toLowerCase();
        if (a.equals(b)) {
            return true;
        }

        if ("claim_rewards_menu".equals(screenKey)) {
            return ("status".equals(a) && "status_empty".equals(b))
                    || ("status_empty".equals(a) && "status".equals(b));
        }

        if ("monthly_claim_rewards_menu".equals(screenKey)) {
            return ("status".equals(a) && "reward_preview".equals(b))
                    || ("reward_preview".equals(a) && "status".equals(b));
        }

        return false;
    }

    /**
     * Slot lookups go through the overlap logic, so a shared slot resolves to its active key.
     */
    private String findKeyBySlot(int slot) {
        return activeKeyAtSlot(slot);
    }

    /**
     * Keys are listed in elements-map order. Both the fallback front key and the overlap cycle
     * order depend on it.
     */
    private List<String> keysAtSlot(int slot) {
        int safeSlot = clampSlot(slot);
        List<String> keys = new ArrayList<>();
        for (ElveLiaUiLayoutConfig.UiElement element : elements.values()) {
            if (clampSlot(element.slot) == safeSlot) {
                keys.add(element.key);
            }
        }
        return keys;
    }

    /**
     * Picks the front key in priority order: the selected element, then the stored focus, then the
     * last key in map order. It also writes or clears overlapFocusBySlot. For example, with
     * [status, status_empty], no selection and no focus, status_empty is chosen and stored.
     */
    private String activeKeyAtSlot(int slot) {
        int safeSlot = clampSlot(slot);
        List<String> keys = keysAtSlot(safeSlot);
        if (keys.isEmpty()) {
            overlapFocusBySlot.remove(safeSlot);
            return null;
        }
        if (keys.size() == 1) {
            overlapFocusBySlot.remove(safeSlot);
            return keys.get(0);
        }

        if (selectedKey != null && keys.contains(selectedKey)) {
            overlapFocusBySlot.put(safeSlot, selectedKey);
            return selectedKey;
        }

        String focused = overlapFocusBySlot.get(safeSlot);
        if (focused != null && keys.contains(focused)) {
            return focused;
        }

        String fallback = keys.get(keys.size() - 1);
        overlapFocusBySlot.put(safeSlot, fallback);
        return fallback;
    }

    private void cycleOverlapTarget(int slot) {
        int safeSlot = clampSlot(slot);
        List<String> keys = keysAtSlot(safeSlot);
        if (keys.size() <= 1) {
            return;
        }

        // The next key in map order wraps around. For [a, b, c] with c active, index 2 becomes (2
        // + 1) % 3 = 0, so a comes next.
        String current = activeKeyAtSlot(safeSlot);
        int currentIndex = keys.indexOf(current);
        int nextIndex = (currentIndex + 1) % keys.size();
        String next = keys.get(nextIndex);
        overlapFocusBySlot.put(safeSlot, next);

        // Cycling the overlap target also selects it.
        selectedKey = next;
    }

    /**
     * Strips the bracketed component part of a spec before lookup. For example,
     * "minecraft:stone[custom_model_data=5]" resolves "minecraft:stone". A null or blank spec is
     * passed on as empty, with paper as the fallback.
     */
    private static Item resolveItem(String itemId) {
        String raw = itemId == null ? "" : itemId.trim().toLowerCase();
        int bracket = raw.indexOf('[');
        String base = bracket >= 0 ? raw.substring(0, bracket).trim() : raw;
        return ElveLiaMinecraftCompat.resolveItem(base, Items.PAPER);
    }

    /**
     * Builds the item for an element-free slot. It uses the slot's effective background item, or a
     * gray pane when the slot is off, with lore listing the actions available there.
     */
    private ItemStack makeEmptySlotHelpItem(int slot) {
        int safeSlot = clampSlot(slot);
        ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(safeSlot);
        ElveLiaUiLayoutConfig.UiBackgroundSlot override = backgroundSlotOverrides.get(safeSlot);
        boolean outOfBounds = isOutOfBoundsSlot(safeSlot);
        Item baseItem = effective.visible ? resolveItem(effective.itemId) : ElveLiaMinecraftCompat.resolveItem("minecraft:gray_stained_glass_pane", Items.PAPER);
        ItemStack stack = new ItemStack(baseItem);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(outOfBounds ? "Out-of-Bounds Slot" : "Empty Slot")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(outOfBounds ? 0xFFAA00 : 0xAAAAAA)).withItalic(false)));

        List<Component> lore = new ArrayList<>();
        lore.add(lore("------Info------"));
        // With stagedRows 3 this reads "Visible slots: 0-26 (3 row(s))". The range uses the
        // clamped row count, while the label shows the staged value.
        lore.add(lore("Visible slots: 0-" + Math.max(0, visibleSlotLimit() - 1) + " (" + stagedRows + " row(s))"));
        lore.add(lore("Slot override: " + (override == null
                ? "none (inherits screen fill)"
                : ("icon=" + override.itemId + ", visible=" + override.visible))));

        if (outOfBounds) {
            lore.add(lore("This slot is hidden in the live UI at current rows."));
            lore.add(lore("Move controls into visible range or increase rows."));
            lore.add(lore(""));
            lore.add(lore("------Screen Size and Name------"));
            lore.add(lore("Press Q: cycle visible rows (" + stagedRows + " now)"));
            if (titleKey != null && !titleKey.isBlank() && ElveLiaUiConfig.isKnownKey(titleKey)) {
                lore.add(lore("Right-click: edit this screen title (" + titleKey + ")"));
            }
        } else {
            lore.add(lore(""));
            lore.add(lore("------Individual Slot Edits------"));
            lore.add(lore("Left-click: override this background slot"));
            lore.add(lore("Press 1-9: set this slot from hotbar item"));
            if (override != null) {
                lore.add(lore("Ctrl+Q: clear this slot override"));
            }
            lore.add(lore(""));
            lore.add(lore("------Group Background Edits------"));
            lore.add(lore("Shift-left-click: edit this screen background"));
            lore.add(lore("Shift-right-click: edit all screens background"));
            lore.add(lore(""));
            lore.add(lore("------Screen Size and Name------"));
            lore.add(lore("Press Q: cycle visible rows (" + stagedRows + " now)"));
            if (titleKey != null && !titleKey.isBlank() && ElveLiaUiConfig.isKnownKey(titleKey)) {
                lore.add(lore("Right-click: edit this screen title (" + titleKey + ")"));
            }
        }
        // This hint appears only while an element is selected, which is when a left-click on the
        // slot moves it.
        if (selectedKey != null && !selectedKey.isBlank()) {
            lore.add(lore("Left-click: move selected element here"));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Placed only on the first row past the row cutoff, so the editor shows where the live screen
     * ends.
     */
    private ItemStack makeDividerSlotItem() {
        ItemStack stack = new ItemStack(DIVIDER_SLOT_ITEM);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal("Editor Cutoff Marker (Hidden In Live UI)")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFD54F)).withItalic(false)));

        List<Component> lore = new ArrayList<>();
        lore.add(lore("Configured rows: " + stagedRows));
        lore.add(lore("This iron bar divider is editor-only and is not shown in live UI."));
        lore.add(lore("Slots on and after this divider are hidden in live UI."));
        lore.add(lore(""));
        lore.add(lore("------Screen Size and Name------"));
        lore.add(lore("Press Q: cycle visible rows (" + stagedRows + " now)"));
        if (titleKey != null && !titleKey.isBlank() && ElveLiaUiConfig.isKnownKey(titleKey)) {
            lore.add(lore("Right-click: edit this screen title (" + titleKey + ")"));
        }
        if (selectedKey != null && !selectedKey.isBlank()) {
            lore.add(lore("Left-click: move selected element here"));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Marks out-of-range slots below the divider row. Its lore lists Q and Ctrl+Q because the
     * THROW branch of clicked() handles any element-free slot when nothing is selected.
     */
    private ItemStack makeHiddenSlotMaskItem(int slot) {
        ItemStack stack = new ItemStack(HIDDEN_SLOT_MASK_ITEM);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal("Hidden In Live UI")
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555)).withItalic(false)));
        List<Component> lore = new ArrayList<>();
        lore.add(lore("Slot " + slot + " is outside visible range for " + stagedRows + " row(s)."));
        lore.add(lore("Increase rows or move controls into visible slots."));
        lore.add(lore(""));
        lore.add(lore("------Screen Size and Name------"));
        lore.add(lore("Press Q: cycle visible rows (" + stagedRows + " now)"));
        if (titleKey != null && !titleKey.isBlank() && ElveLiaUiConfig.isKnownKey(titleKey)) {
            lore.add(lore("Right-click: edit this screen title (" + titleKey + ")"));
        }
        lore.add(lore("Ctrl+Q: clear this slot override"));
        if (selectedKey != null && !selectedKey.isBlank()) {
            lore.add(lore("Left-click: move selected element here"));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Lays down the screen fill, then the per-slot overrides on top of it. A hidden override
     * leaves its slot empty. With onlyEmpty set, occupied slots are skipped in both passes.
     */
    private void fillLocalBackground(boolean onlyEmpty) {
        ItemStack base = null;
        if (backgroundVisible) {
            base = new ItemStack(resolveItem(backgroundItemId));
            applyConfiguredItemComponents(backgroundItemId, base);
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (onlyEmpty && !inventory.getItem(i).isEmpty()) {
                continue;
            }
            // With the fill off, base is null and no slot receives a fill item; overrides are
            // still applied.
            if (base != null) {
                inventory.setItem(i, base.copy());
            }
        }

        for (Map.Entry<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> entry : backgroundSlotOverrides.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            int slot = clampSlot(entry.getKey());
            if (slot < 0 || slot >= inventory.getContainerSize()) {
                continue;
            }
            if (onlyEmpty && !inventory.getItem(slot).isEmpty()) {
                continue;
            }
            ElveLiaUiLayoutConfig.UiBackgroundSlot override = entry.getValue();
            if (!override.visible) {
                inventory.setItem(slot, ItemStack.EMPTY);
                continue;
            }
            ItemStack stack = new ItemStack(resolveItem(override.itemId));
            applyConfiguredItemComponents(override.itemId, stack);
            inventory.setItem(slot, stack);
        }
    }

    /**
     * Sets the element's icon from the player's hotbar item. Only the item id is taken, not the
     * hotbar stack's components, and the element's existing hide-additional-tooltip marker is
     * kept.
     */
    private void setIconFromHotbar(String key, int hotbarIndex, ServerPlayer player) {
        if (hotbarIndex < 0 || hotbarIndex > 8) {
            return;
        }

        ElveLiaUiLayoutConfig.UiElement element = elements.get(key);
        if (element == null) {
            return;
        }

        ItemStack stack = player.getInventory().getItem(hotbarIndex);
        if (stack == null || stack.isEmpty()) {
            // The message counts hotbar slots from 1, so index 0 is reported as slot 1.
            player.sendSystemMessage(Component.literal("Hotbar slot " + (hotbarIndex + 1) + " is empty."), false);
            return;
        }

        String itemId = ElveLiaMinecraftCompat.itemId(stack.getItem());
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        element.itemId = withHideAdditionalTooltipMarker(
                itemId,
                hasHideAdditionalTooltipMarker(element.itemId),
                "minecraft:paper"
        );
        dirty = true;
        build();
    }

    /**
     * Creates or replaces the slot's override with the hotbar item's id and forces it visible. The
     * hide-additional-tooltip marker from the current override, or the inherited spec, is kept.
     * The slot is not checked against the row cutoff.
     */
    private void setBackgroundSlotFromHotbar(int slot, int hotbarIndex, ServerPlayer player) {
        if (hotbarIndex < 0 || hotbarIndex > 8) {
            return;
        }

        int safeSlot = clampSlot(slot);
        ItemStack stack = player.getInventory().getItem(hotbarIndex);
        if (stack == null || stack.isEmpty()) {
            player.sendSystemMessage(Component.literal("Hotbar slot " + (hotbarIndex + 1) + " is empty."), false);
            return;
        }

        String itemId = ElveLiaMinecraftCompat.itemId(stack.getItem());
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        ElveLiaUiLayoutConfig.UiBackgroundSlot existing = backgroundSlotOverrides.get(safeSlot);
        ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(safeSlot);
        boolean preserveHide = hasHideAdditionalTooltipMarker(existing == null ? effective.itemId : existing.itemId);
        backgroundSlotOverrides.put(safeSlot, new ElveLiaUiLayoutConfig.UiBackgroundSlot(
                withHideAdditionalTooltipMarker(itemId, preserveHide, "minecraft:purple_stained_glass_pane"),
                true
        ));
        dirty = true;
        build();
    }

    /**
     * Opens the picker for one background slot, positioned on the page of the item that slot
     * currently shows.
     */
    private void openBackgroundSlotIconPicker(int slot) {
        int safeSlot = clampSlot(slot);
        iconPickerOpen = true;
        iconPickerBackgroundMode = true;
        iconPickerBackgroundAllScreensMode = false;
        iconPickerBackgroundSlot = safeSlot;
        iconPickerTargetKey = null;
        ElveLiaUiLayoutConfig.UiBackgroundSlot effective = effectiveBackgroundForSlot(safeSlot);
        iconPickerPage = findPageForItem(effective.itemId, filteredIconChoices());
        build();
    }

    /**
     * Returns a copy of the override, so changing the result never alters the map. Callers that
     * must edit the stored override fetch it from backgroundSlotOverrides directly. Without an
     * override, the result is built from the screen fill.
     */
    private ElveLiaUiLayoutConfig.UiBackgroundSlot effectiveBackgroundForSlot(int slot) {
        int safeSlot = clampSlot(slot);
        ElveLiaUiLayoutConfig.UiBackgroundSlot override = backgroundSlotOverrides.get(safeSlot);
        if (override != null) {
            return override.copy();
        }
        return new ElveLiaUiLayoutConfig.UiBackgroundSlot(backgroundItemId, backgroundVisible);
    }

    /**
     * Looks up the base id, with any bracket part removed, by exact match in the given list. Index
     * 100 gives page 100 / 45 = 2. An id not in the list gives page 0.
     */
    private int findPageForItem(String itemId, List<String> choices) {
        String raw = itemId == null ? "" : itemId.trim().toLowerCase();
        int bracket = raw.indexOf('[');
        String base = bracket >= 0 ? raw.substring(0, bracket).trim() : raw;
        int index = choices.indexOf(base);
        if (index < 0) {
            return 0;
        }
        return index / ICONS_PER_PAGE;
    }

    /**
     * Keeps ids that contain the normalized query anywhere. For example, "glass" keeps every id
     * with glass in it. A blank query returns the shared cached list itself, which callers here
     * only read.
     */
    private List<String> filteredIconChoices() {
        List<String> choices = iconChoices();
        String q = normalizeSearch(iconSearchQuery);
        if (q.isBlank()) {
            return choices;
        }

        List<String> out = new ArrayList<>();
        for (String id : choices) {
            if (id.contains(q)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Four staged rows give 36 visible slots, so 0-35 are in range.
     */
    private int visibleSlotLimit() {
        return ElveLiaScreenSizing.clampRows(stagedRows) * 9;
    }

    private boolean isOutOfBoundsSlot(int slot) {
        return slot >= visibleSlotLimit();
    }

    /**
     * The divider row is the nine slots starting at the cutoff. For 2 rows, that is slots 18-26.
     * At six rows the cutoff is 54, so no divider is drawn.
     */
    private boolean isDividerRowSlot(int slot) {
        int cutoff = visibleSlotLimit();
        if (cutoff >= (ROWS * 9)) {
            return false;
        }
        return slot >= cutoff && slot < Math.min(cutoff + 9, ROWS * 9);
    }

    /**
     * Copies each non-null element so the new editor and this one do not share element objects.
     * Null entries are dropped.
     */
    private static List<ElveLiaUiLayoutConfig.UiElement> copySnapshot(Iterable<ElveLiaUiLayoutConfig.UiElement> source) {
        List<ElveLiaUiLayoutConfig.UiElement> out = new ArrayList<>();
        for (ElveLiaUiLayoutConfig.UiElement element : source) {
            if (element != null) {
                out.add(element.copy());
            }
        }
        return out;
    }

    /**
     * Always returns a new map, even for null or empty input. Keys are clamped into 0-53, entries
     * with null values are dropped, and insertion order is kept.
     */
    private static Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> copyBackgroundSlotSnapshot(
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> source
    ) {
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> out = new java.util.LinkedHashMap<>();
        if (source == null || source.isEmpty()) {
            return out;
        }
        for (Map.Entry<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> entry : source.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            out.put(clampSlot(entry.getKey()), entry.getValue().copy());
        }
        return out;
    }

    private static String encodeBackgroundPickerSlot(int slot) {
        return BACKGROUND_SLOT_PICKER_PREFIX + clampSlot(slot);
    }

    /**
     * Parses the number after the prefix and clamps it, so "__background_slot__:99" gives 53. A
     * blank or non-numeric suffix gives null, and the constructor then leaves the picker closed.
     */
    private static Integer parseBackgroundPickerSlot(String pickerKey) {
        if (pickerKey == null || !pickerKey.startsWith(BACKGROUND_SLOT_PICKER_PREFIX)) {
            return null;
        }
        String raw = pickerKey.substring(BACKGROUND_SLOT_PICKER_PREFIX.length());
        if (raw.isBlank()) {
            return null;
        }
        try {
            return clampSlot(Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String normalizeSearch(String query) {
        return query == null ? "" : query.trim().toLowerCase();
    }

    /**
     * A null mapping becomes empty, and callers treat empty as having no title to edit.
     */
    private static String resolveTitleKey(String layoutScreenKey) {
        String key = ElveLiaUiConfig.getTitleKeyForLayoutScreen(layoutScreenKey);
        return key == null ? "" : key.trim().toLowerCase();
    }

    /**
     * Seeds the staged title from the config only when the mapped key is known. Otherwise it stays
     * empty.
     */
    private static String initialTitleForScreen(String layoutScreenKey) {
        String key = resolveTitleKey(layoutScreenKey);
        if (key.isBlank() || !ElveLiaUiConfig.isKnownKey(key)) {
            return "";
        }
        return ElveLiaUiConfig.getTitle(key);
    }

    /**
     * An unknown title key always yields empty. A blank staged value falls back to the current
     * config title. Anything else is kept after trimming.
     */
    private static String sanitizeStagedTitle(String stagedTitleValue, String titleKey) {
        if (titleKey == null || titleKey.isBlank() || !ElveLiaUiConfig.isKnownKey(titleKey)) {
            return "";
        }
        String candidate = stagedTitleValue == null ? "" : stagedTitleValue.trim();
        if (candidate.isBlank()) {
            return ElveLiaUiConfig.getTitle(titleKey);
        }
        return candidate;
    }

    /**
     * Zero or a negative count means no staged value, so the configured rows are used instead.
     * Both paths go through clampRows.
     */
    private static int sanitizeStagedRows(int stagedRows, String screenKey) {
        int fallback = ElveLiaUiLayoutConfig.getScreenRows(screenKey, DEFAULT_ROWS);
        if (stagedRows <= 0) {
            return ElveLiaScreenSizing.clampRows(fallback);
        }
        return ElveLiaScreenSizing.clampRows(stagedRows);
    }

    /**
     * An instance method because its fallback is this screen's configured background item, read
     * through screenKey.
     */
    private String sanitizeLocalItem(String itemId) {
        return ElveLiaUiLayoutConfig.normalizeItemSpec(
                itemId,
                ElveLiaUiLayoutConfig.getBackgroundItemId(screenKey, "minecraft:purple_stained_glass_pane")
        );
    }

    private static boolean hasHideAdditionalTooltipMarker(String itemSpec) {
        return ElveLiaUiLayoutConfig.hasHideAdditionalTooltip(itemSpec);
    }

    /**
     * The bracket part is dropped for display. A null or blank spec is listed as minecraft:paper.
     */
    private static String displayItemId(String itemSpec) {
        String value = itemSpec == null ? "" : itemSpec.trim().toLowerCase();
        int bracket = value.indexOf('[');
        if (bracket >= 0) {
            value = value.substring(0, bracket).trim();
        }
        return value.isBlank() ? "minecraft:paper" : value;
    }

    private static String withHideAdditionalTooltipMarker(String itemSpec, boolean enabled, String fallbackItemId) {
        return ElveLiaUiLayoutConfig.withHideAdditionalTooltip(itemSpec, enabled, fallbackItemId);
    }

    private static void applyConfiguredItemComponents(String itemSpec, ItemStack stack) {
        ElveLiaUiLayoutConfig.applyConfiguredItemComponents(itemSpec, stack);
    }

    private static Integer extractCustomModelData(String itemSpec) {
        return ElveLiaUiLayoutConfig.getCustomModelData(itemSpec);
    }

    /**
     * Shows "(none)" when the spec carries no custom model data value.
     */
    private static String formatCustomModelData(String itemSpec) {
        Integer value = extractCustomModelData(itemSpec);
        return value == null ? "(none)" : String.valueOf(value);
    }

    /**
     * Lists every registered item id except air, sorted as plain strings. Namespace order
     * therefore decides the paging, and all minecraft: ids sit together.
     */
    private static List<String> buildIconChoices() {
        List<String> out = new ArrayList<>();
        for (Object id : BuiltInRegistries.ITEM.keySet()) {
            if (id == null) {
                continue;
            }
            if ("minecraft:air".equals(id.toString())) {
                continue;
            }
            out.add(id.toString());
        }
        Collections.sort(out);
        return out;
    }

    private static synchronized void refreshIconChoices() {
        iconChoicesCache = buildIconChoices();
    }

    /**
     * Rebuilds only when the cache is empty. The returned list is the shared one, so callers must
     * not modify it.
     */
    private static synchronized List<String> iconChoices() {
        if (iconChoicesCache == null || iconChoicesCache.isEmpty()) {
            iconChoicesCache = buildIconChoices();
        }
        return iconChoicesCache;
    }

    /**
     * Keeps a slot inside the container's 54 slots. For example, -5 becomes 0 and 60 becomes 53.
     */
    private static int clampSlot(int slot) {
        if (slot < 0) {
            return 0;
        }
        if (slot > (ROWS * 9 - 1)) {
            return ROWS * 9 - 1;
        }
        return slot;
    }

    /**
     * Custom lore renders italic by default, so each lore helper turns italic off and sets its own
     * color: gray here, red for alerts, bold yellow for notices.
     */
    private static Component lore(String value) {
        return Component.literal(value).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false));
    }

    private static Component loreAlert(String value) {
        return Component.literal(value).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF5555)).withItalic(false));
    }

    private static Component loreNotice(String value) {
        return Component.literal(value).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFD54F)).withItalic(false).withBold(true));
    }

    /**
     * After the normal close handling, queues a save-confirmation screen if there are unsaved
     * changes and the close was not caused by a text prompt.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!dirty || suppressClosePrompt) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Set before anything is queued, so a further removed() call on this instance returns
        // early.
        suppressClosePrompt = true;
        // The state is copied now because the confirmation opens later, from a task queued on the
        // server rather than inside removed() itself.
        List<ElveLiaUiLayoutConfig.UiElement> snapshot = copySnapshot(elements.values());
        String deferredScreenKey = this.screenKey;
        String deferredBackgroundItemId = this.backgroundItemId;
        boolean deferredBackgroundVisible = this.backgroundVisible;
        boolean deferredBackgroundApplyAllScreens = this.backgroundApplyAllScreens;
        String deferredStagedTitleValue = this.stagedTitleValue;
        int deferredStagedRows = this.stagedRows;
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> deferredBackgroundSlotSnapshot =
                copyBackgroundSlotSnapshot(backgroundSlotOverrides);
        serverPlayer.level().getServer().execute(
                () -> ElveLiaPlatformBridge.scheduleMenuTransition(
                        serverPlayer,
                        () -> ElveLiaScreens.openUiLayoutEditorSaveConfirm(
                                serverPlayer,
                                deferredScreenKey,
                                snapshot,
                                deferredBackgroundItemId,
                                deferredBackgroundVisible,
                                deferredBackgroundApplyAllScreens,
                                deferredStagedTitleValue,
                                deferredBackgroundSlotSnapshot,
                                deferredStagedRows
                        )
                )
        );
    }
}
