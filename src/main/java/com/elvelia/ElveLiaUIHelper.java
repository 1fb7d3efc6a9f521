package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The admin player directory: one head per known player, searchable by sign, paged.
 */
public final class ElveLiaUIHelper {
    private static final String SCREEN_KEY = "player_directory_menu";

    private ElveLiaUIHelper() {
    }

    public static void openPlayersList(ServerPlayer player) {
        if (!ElveLiaScreens.ensureAdminAccess(player)) {
            return;
        }
        ElveLiaNav.push(player, () -> openPlayersList(player));
        open(player, "");
    }

    /** Not recorded in ElveLiaNav: a search reopens the screen already on top of the history. */
    private static void open(ServerPlayer player, String filter) {
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, ignored) -> new PlayerDirectoryMenu(syncId, inventory, filter),
                ElveLiaUiConfig.titleText("player_directory")));
    }

    public static class PlayerDirectoryMenu extends ChestMenu {
        private final SimpleContainer inventory;
        private final ServerPlayer viewer;
        private final Map<Integer, String> slotToName = new HashMap<>();
        private List<String> names = new ArrayList<>();
        private String filter;
        private int page = 0;
        private boolean loading = true;
        private String errorMessage = "";

        public PlayerDirectoryMenu(int syncId, Inventory playerInventory, String filter) {
            this(syncId, playerInventory, filter, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, 6));
        }

        private PlayerDirectoryMenu(int syncId, Inventory playerInventory, String filter, int rows) {
            super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
            this.inventory = (SimpleContainer) this.getContainer();
            this.viewer = (ServerPlayer) playerInventory.player;
            this.filter = filter == null ? "" : filter;
            buildPage();
            ElveLiaChestScreenHandler.sendBackendWithCallback(viewer, BackendClient::getPlayersList, json -> {
                loading = false;
                try {
                    names = parseNames(json);
                } catch (RuntimeException ex) {
                    errorMessage = ElveLiaChestScreenHandler.humanizeBackendError(ex.getMessage());
                }
                buildPage();
            }, error -> {
                loading = false;
                errorMessage = error;
                buildPage();
            });
        }

        private List<String> visibleNames() {
            List<String> out = new ArrayList<>();
            for (String name : names) {
                if (name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
                    out.add(name);
                }
            }
            return out;
        }

        private void buildPage() {
            slotToName.clear();
            inventory.clearContent();
            ElveLiaUiLayoutConfig.fillInventoryBackground(inventory, SCREEN_KEY,
                    ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER), false);

            List<Integer> contentSlots = contentSlots();
            List<String> visible = visibleNames();
            int pageSize = Math.max(1, contentSlots.size());
            int totalPages = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
            page = Math.max(0, Math.min(page, totalPages - 1));

            int statusSlot = ElveLiaScreenSizing.centerContentSlot(inventory);
            if (loading) {
                inventory.setItem(statusSlot, ElveLiaChestScreenHandler.menuItem(Items.CLOCK, "Loading players...", 0xAAAAAA));
            } else if (!errorMessage.isBlank()) {
                ItemStack status = ElveLiaChestScreenHandler.menuItem(Items.BARRIER, "Request failed", 0xFF5555);
                status.set(DataComponents.LORE, new ItemLore(List.of(ElveLiaChestScreenHandler.loreLine(errorMessage))));
                inventory.setItem(statusSlot, status);
            } else if (visible.isEmpty()) {
                inventory.setItem(statusSlot, ElveLiaChestScreenHandler.menuItem(Items.BARRIER,
                        filter.isBlank() ? "No players found" : "No players match \"" + filter + "\"", 0xFF5555));
            }
            for (int i = 0; i < contentSlots.size() && page * pageSize + i < visible.size(); i++) {
                String name = visible.get(page * pageSize + i);
                int slot = contentSlots.get(i);
                ItemStack head = ElveLiaChestScreenHandler.menuItem(Items.PLAYER_HEAD, name, 0x55FFFF);
                head.set(DataComponents.LORE, new ItemLore(List.of(ElveLiaChestScreenHandler.loreLine("Click for player actions"))));
                inventory.setItem(slot, head);
                slotToName.put(slot, name);
                applySkinAsync(slot, name);
            }

            if (page > 0) {
                placeControl("prev", Items.ARROW, "Previous", 0xAAAAAA);
            }
            placeControl("search", Items.COMPASS, "Search", 0x55FFFF);
            placeControl("page", Items.PAPER, "Page " + (page + 1) + " / " + totalPages, 0xCCCCCC);
            placeControl("back", Items.BOOK, "Back", 0xFFFFFF);
            if (!filter.isBlank()) {
                placeControl("clear", Items.BARRIER, "Clear Search", 0xFF5555);
            }
            if (page < totalPages - 1) {
                placeControl("next", Items.ARROW, "Next", 0xAAAAAA);
            }
            inventory.setChanged();
            broadcastChanges();
        }

        /** The skin arrives later; it is applied only while this menu still shows that name there. */
        private void applySkinAsync(int slot, String name) {
            ElveLiaSkinService.fetchProfile(name).thenAccept(profile -> {
                if (profile == null) {
                    return;
                }
                viewer.level().getServer().execute(() -> {
                    if (viewer.containerMenu != this || !name.equals(slotToName.get(slot))) {
                        return;
                    }
                    ItemStack head = ElveLiaHeadProfileSupport.applyProfile(inventory.getItem(slot).copy(), profile);
                    inventory.setItem(slot, head);
                    inventory.setChanged();
                    broadcastChanges();
                });
            });
        }

        @Override
        public void clicked(int slot, int button, ContainerInput actionType, Player player) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                super.clicked(slot, button, actionType, player);
                return;
            }
            if (!ElveLiaScreens.ensureAdminAccess(serverPlayer)) {
                return;
            }
            if (slot < 0 || slot >= inventory.getContainerSize()) {
                if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                    super.clicked(slot, button, actionType, player);
                }
                return;
            }
            String name = slotToName.get(slot);
            if (name != null) {
                ElveLiaScreens.openActionMenu(serverPlayer, name);
                return;
            }
            String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
            if (control == null) {
                return;
            }
            switch (control) {
                case "prev" -> {
                    page--;
                    buildPage();
                }
                case "next" -> {
                    page++;
                    buildPage();
                }
                case "clear" -> {
                    filter = "";
                    page = 0;
                    buildPage();
                }
                case "search" -> ElveLiaSignSearch.beginSearch(serverPlayer, "Search players",
                        (p, query) -> open(p, query));
                case "back" -> ElveLiaNav.goBack(serverPlayer, () -> ElveLiaScreens.openControlCenter(serverPlayer));
                default -> {
                }
            }
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            return ItemStack.EMPTY;
        }

        private void placeControl(String key, Item fallback, String label, int rgb) {
            if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
                return;
            }
            int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
            if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
                return;
            }
            Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
            String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
            // A configured label of exactly "Page" keeps the dynamic "Page x / y" text.
            ItemStack stack = ElveLiaChestScreenHandler.menuItem(item, resolvedLabel.equals("Page") ? label : resolvedLabel, rgb);
            ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
            ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
            inventory.setItem(slot, stack);
        }

        /** Slots of the content rows not taken by a visible control or a configured background slot. */
        private List<Integer> contentSlots() {
            int max = Math.min(ElveLiaScreenSizing.pageSize(inventory), inventory.getContainerSize());
            Set<Integer> blocked = new HashSet<>(ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(SCREEN_KEY).keySet());
            for (String key : ElveLiaUiLayoutConfig.getElementKeys(SCREEN_KEY)) {
                if (ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
                    blocked.add(ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, -1));
                }
            }
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < max; slot++) {
                if (!blocked.contains(slot)) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    /** Backend errors arrive as "Error: ..." and are thrown so the menu shows them. */
    private static List<String> parseNames(String json) {
        if (json.startsWith("Error:")) {
            throw new RuntimeException(json);
        }
        List<String> names = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("items")) {
            names.add(element.getAsString());
        }
        return names;
    }
}
