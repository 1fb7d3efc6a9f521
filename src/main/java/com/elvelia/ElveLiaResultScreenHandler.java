/*
 * Lays text lines out as paper items, one per content slot, and moves between pages by rebuilding
 * the container on each Prev or Next click. The constructor fixes the set of content slots and the
 * page count; buildPage() then fills the current page, then the controls. Server-side clicks
 * inside the container go to the layout's control names and are never passed to vanilla handling.
 * Two static helpers convert text: toDisplayLines turns a reply into lines, and toPagesFromLines
 * packs lines into book pages for the lectern.
 */
package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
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

/**
 * Chest menu showing a backend reply as one paper per line, paged, with the same lines available
 * as a lectern book. Also turns replies into display lines and book pages for the other screens.
 */
public class ElveLiaResultScreenHandler extends ChestMenu {
    /**
     * This is only the default passed to rowsFor; the configured row count may differ.
     */
    private static final int ROWS = 6;
    private static final String SCREEN_KEY = "result_menu";
    /** A book page shows about 14 lines of 19 characters. */
    private static final int PAGE_LINES = 14;
    private static final int LINE_CHARS = 19;
    /**
     * A line longer than this is shown cut to 40 characters plus "..." as the item name, and in
     * full in the lore.
     */
    private static final int NAME_CHARS = 40;

    private final SimpleContainer inventory;
    private final String title;
    private final List<String> lines;
    /**
     * Fixed at construction in ascending slot order. A layout change made after the menu opens
     * does not move lines.
     */
    private final List<Integer> contentSlots = new ArrayList<>();
    private int page = 0;
    private int totalPages = 1;

    public ElveLiaResultScreenHandler(int syncId, Inventory playerInventory, String title, List<String> lines) {
        // The row count is resolved once, so the menu type and the container size below agree.
        this(syncId, playerInventory, title, lines, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
    }

    private ElveLiaResultScreenHandler(int syncId, Inventory playerInventory, String title, List<String> lines, int rows) {
        // Each row has 9 slots, so 6 rows give a 54-slot container.
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        // This is the container just passed to super, kept with its concrete type for clearContent
        // and setItem.
        this.inventory = (SimpleContainer) getContainer();
        this.title = title;
        this.lines = lines;
        // Lines take the content area, except visible controls and configured background slots.
        Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> background = ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(SCREEN_KEY);
        for (int slot = 0; slot < ElveLiaScreenSizing.pageSize(inventory); slot++) {
            if (ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot) == null && !background.containsKey(slot)) {
                contentSlots.add(slot);
            }
        }
        // For example, 100 lines over 45 content slots give ceil(2.22) = 3 pages, and no lines
        // give 1 page. The divisor of at least 1 keeps the arithmetic defined when no slot is
        // free.
        totalPages = Math.max(1, (int) Math.ceil(lines.size() / (double) Math.max(1, contentSlots.size())));
        buildPage();
    }

    private void buildPage() {
        // Clearing first stops items from the previous page lingering in slots that a shorter last
        // page leaves empty.
        inventory.clearContent();
        // The background is drawn before the lines and controls, so they overwrite it where slots
        // overlap.
        ElveLiaUiLayoutConfig.fillInventoryBackground(
                inventory, SCREEN_KEY,
                ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER), false);
        int start = page * contentSlots.size();
        for (int i = 0; i < contentSlots.size() && start + i < lines.size(); i++) {
            String line = lines.get(start + i);
            String name = line.length() > NAME_CHARS ? line.substring(0, NAME_CHARS) + "..." : line;
            // A blank line still occupies its slot, named with a single space.
            ItemStack stack = ElveLiaChestScreenHandler.menuItem(Items.PAPER, name.isBlank() ? " " : name, 0xFFFFFF);
            if (line.length() > NAME_CHARS) {
                // The full line goes in the lore, wrapped.
                List<Component> lore = new ArrayList<>();
                // For example, a 95-character line gives lore lines of 40, 40 and 15 characters.
                for (int at = 0; at < line.length(); at += NAME_CHARS) {
                    lore.add(ElveLiaChestScreenHandler.loreLine(line.substring(at, Math.min(line.length(), at + NAME_CHARS))));
                }
                stack.set(DataComponents.LORE, new ItemLore(lore));
            }
            inventory.setItem(contentSlots.get(i), stack);
        }

        String pageText = "Page " + (page + 1) + " / " + totalPages;
        // Prev appears only after the first page and Next only before the last. Lectern and Back
        // are offered on every page, subject to layout visibility.
        if (page > 0) {
            placeControl("prev", Items.ARROW, "Prev", 0xAAAAAA, pageText);
        }
        placeControl("lectern", ElveLiaMinecraftCompat.resolveItem("minecraft:lectern", Items.BOOK), "Open Lectern", 0x55FFFF, pageText);
        // Back gets an empty page text, so placeControl adds no page lore to it.
        placeControl("back", Items.BOOK, "Back", 0xFFFFFF, "");
        if (page < totalPages - 1) {
            placeControl("next", Items.ARROW, "Next", 0xAAAAAA, pageText);
        }
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        // Clients fall back to vanilla handling; controls act only on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // Clicks outside this container, such as player inventory slots, reach vanilla handling
        // only when movesItemsAcrossMenu returns false. Container slots never reach super.clicked,
        // so the papers cannot be taken.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }
        // The control is looked up by slot at click time. The page checks make a Prev click on the
        // first page, or a Next click on the last, do nothing.
        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        if ("prev".equals(control) && page > 0) {
            page--;
            buildPage();
        } else if ("next".equals(control) && page < totalPages - 1) {
            page++;
            buildPage();
        } else if ("lectern".equals(control)) {
            // The book gets every line, not just the current page. Because this chest is open when
            // the lectern pushes itself, ElveLiaNav keeps the history, and the lectern leads back
            // here.
            ElveLiaLecternHelper.openLectern(serverPlayer, title, toPagesFromLines(lines));
        } else if ("back".equals(control)) {
            // If there is no earlier screen, the fallback closes the menu.
            ElveLiaNav.goBack(serverPlayer, serverPlayer::closeContainer);
        }
    }

    /**
     * A JSON reply becomes "key: value" lines, nested values indented under their key and array
     * items listed with "-"; anything else is split at line breaks.
     */
    public static List<String> toDisplayLines(String reply) {
        List<String> out = new ArrayList<>();
        // A null reply is treated as empty, which ends as the single line "No data.".
        String text = reply == null ? "" : reply.trim();
        // Only text starting with { or [ is tried as JSON. A parse failure is a RuntimeException
        // in Gson, and any partial output is discarded, so the plain line split below runs
        // instead.
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                addJson(JsonParser.parseString(text), "", null, out);
            } catch (RuntimeException notJson) {
                out.clear();
            }
        }
        if (out.isEmpty()) {
            // \R matches any line break (\n, \r\n or \r). Blank lines are dropped and the others
            // trimmed.
            for (String line : text.split("\\R")) {
                if (!line.isBlank()) {
                    out.add(line.trim());
                }
            }
        }
        if (out.isEmpty()) {
            out.add("No data.");
        }
        return out;
    }

    private static void addJson(JsonElement element, String indent, String label, List<String> out) {
        // The prefix is the indent plus "label: ", used for leaf values and empty containers.
        String prefix = indent + (label == null ? "" : label + ": ");
        if (element.isJsonObject()) {
            if (element.getAsJsonObject().size() == 0) {
                out.add(prefix + "none");
                return;
            }
            // A top-level object (label null) lists its members without a header or extra indent.
            // Example: {"user":{"name":"a","tags":["x","y"]}} gives "user:", "  name: a", "
            // tags:", "    - x", "    - y".
            String childIndent = indent;
            if (label != null) {
                out.add(indent + label + ":");
                childIndent = indent + "  ";
            }
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Underscores in keys become spaces, so "max_steps" shows as "max steps".
                addJson(entry.getValue(), childIndent, entry.getKey().replace('_', ' '), out);
            }
        } else if (element.isJsonArray()) {
            if (element.getAsJsonArray().isEmpty()) {
                out.add(prefix + "none");
                return;
            }
            if (label != null) {
                out.add(indent + label + ":");
            }
            // Under a labelled header the items are indented two more spaces; in a top-level array
            // they start at the current indent.
            String childIndent = label == null ? indent : indent + "  ";
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonPrimitive() || item.isJsonNull()) {
                    out.add(childIndent + "- " + (item.isJsonNull() ? "none" : item.getAsString()));
                } else {
                    // The item's first line carries the dash.
                    int first = out.size();
                    addJson(item, childIndent + "  ", null, out);
                    // The nested item was written two spaces deeper than childIndent, and those
                    // two spaces are swapped for "- ". For example, [{"id":1,"n":2}] gives "- id:
                    // 1" then "  n: 2". An empty object item gives "- none".
                    out.set(first, childIndent + "- " + out.get(first).substring(childIndent.length() + 2));
                }
            }
        } else {
            // Primitives use getAsString, and a JSON null prints as "none".
            out.add(prefix + (element.isJsonNull() ? "none" : element.getAsString()));
        }
    }

    /** Packs lines into book pages; a line longer than a page is split over several. */
    public static List<String> toPagesFromLines(List<String> lines) {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        int used = 0;
        for (String line : lines) {
            // Lines are cut into chunks of 14 * 19 = 266 characters. The at == 0 test runs the
            // loop once for an empty line, so it still takes a line on the page.
            for (int at = 0; at == 0 || at < line.length(); at += PAGE_LINES * LINE_CHARS) {
                String part = line.substring(at, Math.min(line.length(), at + PAGE_LINES * LINE_CHARS));
                // The cost is the number of book lines the part fills, ceil(length / 19) and at
                // least 1; a 40-character part costs 3.
                int cost = Math.max(1, (part.length() + LINE_CHARS - 1) / LINE_CHARS);
                // A part that would overflow starts a new page, unless the page is still empty. A
                // chunk costs at most 266 / 19 = 14, so it always fits on an empty page. For
                // example, 100-character lines cost 6 each: two fit (12), and a third would reach
                // 18, so it opens a new page.
                if (used + cost > PAGE_LINES && used > 0) {
                    pages.add(page.toString());
                    page.setLength(0);
                    used = 0;
                }
                if (used > 0) {
                    page.append('\n');
                }
                page.append(part);
                used += cost;
            }
        }
        // The last partly filled page is kept, and empty input yields one empty page.
        if (used > 0 || pages.isEmpty()) {
            pages.add(page.toString());
        }
        return pages;
    }

    /** The layout has no page element here, so the page shows in the lore unless help text is set. */
    private void placeControl(String key, Item fallback, String label, int rgb, String pageText) {
        // Controls are visible by default; hidden ones are not placed.
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        // The slot defaults to 0, and a slot outside this container is skipped.
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            return;
        }
        ItemStack stack = ElveLiaChestScreenHandler.menuItem(ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback),
                ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label), rgb);
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        if (!pageText.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(List.of(ElveLiaChestScreenHandler.loreLine(pageText))));
        }
        // Help text is applied after the page lore.
        ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
        inventory.setItem(slot, stack);
    }
}
