/*
 * Shows an admin-only chest menu that lists step-based server reward tiers for one target player,
 * where clicking a tier runs a test of that tier's reward. Tiers are fetched and parsed on a small
 * shared daemon pool, and the result is applied on the server thread. Every state change then goes
 * through buildPage, which clears and redraws the whole container. Tier clicks hand the step value
 * to the shared reward tester and show the result or error in a lectern. Control clicks page,
 * refresh or go back.
 */
package com.elvelia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

public class ElveLiaTestRewardsScreenHandler extends ChestMenu {
    private static final int ROWS = 6;
    private static final int PAGE_SIZE = 45;
    private static final String SCREEN_KEY = "test_rewards_menu";
    /**
     * One pool for all instances. Its two daemon threads cap concurrent fetches and do not block
     * JVM exit.
     */
    private static final ExecutorService BACKEND_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "elvelia-test-rewards-ui");
        t.setDaemon(true);
        return t;
    });
    private final SimpleContainer inventory;
    private final String targetPlayer;
    private final ServerPlayer viewer;
    /**
     * Cleared and refilled by each buildPage, so only tiers on the visible page respond to clicks.
     */
    private final Map<Integer, ElveLiaChestScreenHandler.RewardTier> slotToTier = new HashMap<>();

    private List<ElveLiaChestScreenHandler.RewardTier> tiers = new ArrayList<>();
    private int page = 0;
    private int totalPages = 1;
    /**
     * True at construction so the first draw shows the loading clock.
     */
    private boolean loading = true;

    public ElveLiaTestRewardsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer) {
        this(syncId, playerInventory, targetPlayer, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
    }

    private ElveLiaTestRewardsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer, int rows) {
        // The container has rows * 9 slots, for example 54 for 6 rows, matching the menu type for
        // that row count.
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        this.inventory = (SimpleContainer) this.getContainer();
        this.targetPlayer = targetPlayer;
        this.viewer = (ServerPlayer) playerInventory.player;
        buildPage();
        loadTiers();
    }

    /**
     * Shows the loading state before the fetch starts, so refresh gives feedback at once. Checked
     * exceptions from the backend are wrapped so the future fails. All field and container updates
     * happen inside server execute, on the server thread.
     */
    private void loadTiers() {
        loading = true;
        buildPage();
        CompletableFuture.supplyAsync(() -> {
            try {
                return ElveLiaChestScreenHandler.parseRewardTiers(BackendClient.getServerRewards());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, BACKEND_EXECUTOR).whenComplete((result, error) -> {
            viewer.level().getServer().execute(() -> {
                if (error != null) {
                    loading = false;
                    tiers = new ArrayList<>();
                    page = 0;
                    totalPages = 1;
                    // Takes the inner exception's message when the error wraps one, otherwise the
                    // error's own message.
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    String friendly = ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage());
                    viewer.sendSystemMessage(Component.literal("Error loading reward tiers: " + friendly));
                    buildPage();
                    return;
                }
                tiers = result == null ? new ArrayList<>() : new ArrayList<>(result);
                page = 0;
                // For example, a page size of 45 gives 1 page for 0 to 45 tiers and 2 pages for
                // 46. Max keeps an empty list at one page, and a reload always goes back to page
                // 0.
                totalPages = Math.max(1, (int) Math.ceil((double) tiers.size() / pageSize()));
                loading = false;
                buildPage();
            });
        });
    }

    /**
     * Clears mappings and items, fills the background, then draws the loading clock, the tiers or
     * a barrier. Controls are drawn last.
     */
    private void buildPage() {
        slotToTier.clear();
        inventory.clearContent();
        int pageSize = pageSize();
        int centerSlot = ElveLiaScreenSizing.centerContentSlot(inventory);

        ElveLiaUiLayoutConfig.fillInventoryBackground(
            inventory,
            SCREEN_KEY,
            ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER),
            false);

        if (loading) {
            if (ElveLiaScreenSizing.isValidSlot(inventory, centerSlot)) {
                inventory.setItem(centerSlot, menuItem(Items.CLOCK, "Loading...", 0xAAAAAA));
            }
        } else if (!tiers.isEmpty()) {
            // Slots are page-relative. Page 2 with a page size of 45 starts at tier 90 in slot 0
            // and stops when the list runs out.
            int start = page * pageSize;
            for (int i = 0; i < pageSize; i++) {
                int index = start + i;
                if (index >= tiers.size())
                    break;
                ElveLiaChestScreenHandler.RewardTier tier = tiers.get(index);
                // A null or blank label falls back to the step threshold, for example "Tier 5000"
                // for minSteps 5000.
                String label = tier.label() != null && !tier.label().isBlank() ? tier.label()
                        : "Tier " + tier.minSteps();
                ItemStack stack = menuItem(resolveItem(tier.itemId()), label, 0xFFAA00);
                stack.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Min Steps: " + tier.minSteps())
                                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false)),
                        Component.literal("Simulated steps: " + tier.minSteps())
                                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false)),
                        Component.literal("Runs reward commands only")
                                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFAA00)).withItalic(false)),
                        Component.literal("Does not record a real claim")
                                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x777777)).withItalic(false)))));
                // Only existing container slots are filled and mapped.
                if (ElveLiaScreenSizing.isValidSlot(inventory, i)) {
                    inventory.setItem(i, stack);
                    slotToTier.put(i, tier);
                }
            }
        } else if (ElveLiaScreenSizing.isValidSlot(inventory, centerSlot)) {
            inventory.setItem(centerSlot, menuItem(Items.BARRIER, "No reward tiers", 0xFF5555));
        }

        // Previous and Next only appear when a move in that direction is possible.
        if (page > 0)
            placeControl("prev", Items.ARROW, "Previous", 0xAAAAAA);
        placeControl("back", Items.BOOK, "Back", 0xFFFFFF);
        placeControl("refresh", Items.COMPASS, "Refresh", 0x55FFFF);
        placeControl("page", Items.PAPER, "Page " + (page + 1) + " / " + totalPages, 0xCCCCCC);
        if (page < totalPages - 1)
            placeControl("next", Items.ARROW, "Next", 0xAAAAAA);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // A player who fails the admin check gets no handling, not even vanilla slot handling.
        if (!ElveLiaScreens.ensureAdminAccess(serverPlayer)) {
            return;
        }
        // Slots outside this container keep vanilla behaviour, except shift-clicks and gathers.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }

        // Checked before controls. Returning here keeps clicks inside the container away from
        // vanilla handling, so items cannot be taken. The tier's minSteps is passed for both step
        // arguments, and the success text or error text opens in a lectern.
        if (slotToTier.containsKey(slot)) {
            ElveLiaChestScreenHandler.RewardTier tier = slotToTier.get(slot);
            ElveLiaChestScreenHandler.testSpecificRewardWithCommands(
                serverPlayer,
                targetPlayer,
                tier.minSteps(),
                tier.minSteps(),
                result -> ElveLiaLecternHelper.openLectern(serverPlayer, "Test Reward", ElveLiaResultScreenHandler.toPagesFromLines(
                    ElveLiaResultScreenHandler.toDisplayLines(result))),
                error -> ElveLiaLecternHelper.openLectern(serverPlayer, "Test Reward", ElveLiaResultScreenHandler.toPagesFromLines(
                    ElveLiaResultScreenHandler.toDisplayLines("Error: " + error))));
            return;
        }

        // prev and next recheck their bounds, so a click outside the page range does nothing.
        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        if ("prev".equals(control) && page > 0) {
            page--;
            buildPage();
        } else if ("next".equals(control) && page < totalPages - 1) {
            page++;
            buildPage();
        } else if ("refresh".equals(control)) {
            // Re-fetches the tiers and returns to the first page when they arrive.
            loadTiers();
        } else if ("back".equals(control)) {
            ElveLiaNav.goBack(serverPlayer, serverPlayer::closeContainer);
        }
    }

    /**
     * An item id that cannot be resolved shows as blaze powder.
     */
    private static Item resolveItem(String itemId) {
        return ElveLiaMinecraftCompat.resolveItem(itemId, Items.BLAZE_POWDER);
    }

    private ItemStack menuItem(Item item, String label, int rgb) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        return stack;
    }

    /**
     * Hidden controls are skipped. The slot, item and label come from the layout config with these
     * arguments as defaults (slot 0 when unset), and the stack is placed only in an existing slot.
     */
    private void placeControl(String key, Item fallback, String label, int rgb) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        if (ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
            String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
            // A configured label of exactly "Page" gives way to the computed text, for example
            // "Page 1 / 2".
            ItemStack stack = menuItem(item, resolvedLabel.equals("Page") ? label : resolvedLabel, rgb);
            ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
            ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
            inventory.setItem(slot, stack);
        }
    }

    /**
     * Follows the container's row count instead of a fixed value.
     */
    private int pageSize() {
        return ElveLiaScreenSizing.pageSize(inventory);
    }
}
