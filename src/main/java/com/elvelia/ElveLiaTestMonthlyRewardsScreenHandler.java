/*
 * Shows an admin-only chest menu that lists monthly leaderboard reward tiers for one target
 * player, where clicking a tier runs that tier's reward commands as a test. Tiers are fetched and
 * parsed on a small shared thread pool, and the result is applied on the server thread. Every
 * change to the loading flag, the tier list or the page goes through buildPage, which clears and
 * redraws the whole container. Clicks on tier slots start the reward commands asynchronously and
 * report the outcome in a lectern. Clicks on configured control slots page, refresh or go back.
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

public class ElveLiaTestMonthlyRewardsScreenHandler extends ChestMenu {
    private static final int ROWS = 6;
    private static final String SCREEN_KEY = "test_monthly_rewards_menu";
    /**
     * Shared by all instances, with two threads bounding how many fetches run at once. The threads
     * are daemons, so pending backend calls do not keep the JVM alive.
     */
    private static final ExecutorService BACKEND_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "elvelia-test-monthly-rewards-ui");
        t.setDaemon(true);
        return t;
    });
    private final SimpleContainer inventory;
    private final String targetPlayer;
    private final ServerPlayer viewer;
    /**
     * Rebuilt on every buildPage, so only tiers drawn on the current page can be triggered by a
     * click.
     */
    private final Map<Integer, ElveLiaMonthlyRewardSupport.MonthlyRewardTier> slotToTier = new HashMap<>();

    private List<ElveLiaMonthlyRewardSupport.MonthlyRewardTier> tiers = new ArrayList<>();
    private int page = 0;
    private int totalPages = 1;
    /**
     * Starts true so the first draw shows the clock placeholder rather than the empty-list
     * barrier.
     */
    private boolean loading = true;

    public ElveLiaTestMonthlyRewardsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer) {
        this(syncId, playerInventory, targetPlayer, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
    }

    private ElveLiaTestMonthlyRewardsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer, int rows) {
        // The container has rows * 9 slots, for example 54 for 6 rows, matching the chest menu
        // type chosen for the same row count.
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        this.inventory = (SimpleContainer) this.getContainer();
        this.targetPlayer = targetPlayer;
        // The handler assumes it is built server-side, where the player is a ServerPlayer.
        this.viewer = (ServerPlayer) playerInventory.player;
        // Draws the background and controls at once. loadTiers then marks the menu as loading,
        // redraws it and starts the fetch.
        buildPage();
        loadTiers();
    }

    /**
     * Redraws before fetching, so a refresh also shows the clock while the request runs. Checked
     * exceptions are wrapped so that the future fails. The completion handler switches to the
     * server thread with execute, so tiers, page and the container are only changed there.
     */
    private void loadTiers() {
        loading = true;
        buildPage();
        CompletableFuture.supplyAsync(() -> {
            try {
                return ElveLiaMonthlyRewardSupport.parseRewardTiers(BackendClient.getMonthlyLeaderboardRewards());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, BACKEND_EXECUTOR).whenComplete((result, error) -> {
            viewer.level().getServer().execute(() -> {
                if (error != null) {
                    loading = false;
                    // On failure the list is emptied and paging is reset, so the page shows the
                    // no-tiers barrier with a count of 1 / 1.
                    tiers = new ArrayList<>();
                    page = 0;
                    totalPages = 1;
                    // Unwraps one level so the message comes from the inner exception when there
                    // is one.
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    String friendly = ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage());
                    viewer.sendSystemMessage(Component.literal("Error loading monthly reward tiers: " + friendly));
                    buildPage();
                    return;
                }

                tiers = result == null ? new ArrayList<>() : new ArrayList<>(result);
                page = 0;
                // Always at least one page. With a page size of 45, 0 tiers give 1 page, 45 give 1
                // and 46 give 2. Each reload returns to the first page.
                totalPages = Math.max(1, (int) Math.ceil((double) tiers.size() / pageSize()));
                loading = false;
                buildPage();
            });
        });
    }

    /**
     * Clears slotToTier and the container first, so nothing survives from the previous page.
     * Content is then drawn for one of three states: the loading clock, the tier items, or a
     * barrier for an empty list. Controls are placed last, on top of the background and content.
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
            // Tiers go into page-relative slots starting at 0. For example, page 1 with a page
            // size of 45 shows tiers 45 to 89 in slots 0 to 44 and stops early at the end of the
            // list.
            int start = page * pageSize;
            for (int i = 0; i < pageSize; i++) {
                int index = start + i;
                if (index >= tiers.size()) {
                    break;
                }
                ElveLiaMonthlyRewardSupport.MonthlyRewardTier tier = tiers.get(index);
                ItemStack stack = menuItem(
                        ElveLiaMonthlyRewardSupport.resolveItem(tier.itemId(), Items.GOLD_BLOCK),
                        ElveLiaMonthlyRewardSupport.displayLabel(tier),
                        0xFFD166);

                List<Component> lore = new ArrayList<>();
                lore.add(Component.literal("Placements: " + ElveLiaMonthlyRewardSupport.placementRangeLabel(tier.startRank(), tier.endRank()))
                    .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false)));
                if (tier.description() != null && !tier.description().isBlank()) {
                    lore.add(Component.literal(tier.description())
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false)));
                }
                lore.add(Component.literal("Runs monthly reward commands only")
                    .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFFAA00)).withItalic(false)));
                lore.add(Component.literal("Does not record a real claim")
                    .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x777777)).withItalic(false)));
                stack.set(DataComponents.LORE, new ItemLore(lore));

                // A tier is stored and mapped only for a slot that exists in this container.
                if (ElveLiaScreenSizing.isValidSlot(inventory, i)) {
                    inventory.setItem(i, stack);
                    slotToTier.put(i, tier);
                }
            }
        } else if (ElveLiaScreenSizing.isValidSlot(inventory, centerSlot)) {
            inventory.setItem(centerSlot, menuItem(Items.BARRIER, "No monthly reward tiers", 0xFF5555));
        }

        // Previous appears only after the first page and Next only before the last one, matching
        // the bounds that clicked checks again.
        if (page > 0) {
            placeControl("prev", Items.ARROW, "Previous", 0xAAAAAA);
        }
        placeControl("back", Items.BOOK, "Back", 0xFFFFFF);
        placeControl("refresh", Items.COMPASS, "Refresh", 0x55FFFF);
        placeControl("page", Items.PAPER, "Page " + (page + 1) + " / " + totalPages, 0xCCCCCC);
        if (page < totalPages - 1) {
            placeControl("next", Items.ARROW, "Next", 0xAAAAAA);
        }
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // A player who fails the admin check gets no handling at all, not even vanilla slot
        // handling.
        if (!ElveLiaScreens.ensureAdminAccess(serverPlayer)) {
            return;
        }

        // Clicks outside this container, such as the player inventory or outside the window, keep
        // vanilla behaviour, except shift-clicks and gathers.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }

        // Tier slots are checked before controls. Clicks inside the container never reach vanilla
        // handling, so the displayed items cannot be taken. The rank placeholders are clamped:
        // rank and start_rank are at least 1, and end_rank is never below startRank. For example,
        // startRank 3 with endRank 0 gives rank 3, start_rank 3 and end_rank 3.
        if (slotToTier.containsKey(slot)) {
            ElveLiaMonthlyRewardSupport.MonthlyRewardTier tier = slotToTier.get(slot);
            ElveLiaChestScreenHandler.executeRewardCommandsAsync(
                serverPlayer,
                targetPlayer,
                0L,
                tier.rewards(),
                Map.of(
                    "rank", String.valueOf(Math.max(1, tier.startRank())),
                    "start_rank", String.valueOf(Math.max(1, tier.startRank())),
                    "end_rank", String.valueOf(Math.max(tier.startRank(), tier.endRank())))).whenComplete((ignored, runError) -> {
                // The outcome is handled on the server thread before any lectern is opened.
                serverPlayer.level().getServer().execute(() -> {
                    if (runError != null) {
                        Throwable cause = runError.getCause() != null ? runError.getCause() : runError;
                        ElveLiaLecternHelper.openLectern(serverPlayer, "Test Monthly Reward", ElveLiaResultScreenHandler.toPagesFromLines(
                            ElveLiaResultScreenHandler.toDisplayLines("Error: " + ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage()))));
                        return;
                    }
                    // The success text uses the tier label, or the placement range when the label
                    // is null or blank.
                    String label = tier.label() != null && !tier.label().isBlank()
                        ? tier.label()
                        : ElveLiaMonthlyRewardSupport.placementRangeLabel(tier.startRank(), tier.endRank());
                    ElveLiaLecternHelper.openLectern(serverPlayer, "Test Monthly Reward", ElveLiaResultScreenHandler.toPagesFromLines(
                        ElveLiaResultScreenHandler.toDisplayLines("Tested " + label + " for " + targetPlayer + ". No monthly reward claim was recorded.")));
                });
            });
            return;
        }

        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        // Each control rechecks its bound, so a prev or next click outside the page range does
        // nothing.
        if ("prev".equals(control) && page > 0) {
            page--;
            buildPage();
            return;
        }
        if ("next".equals(control) && page < totalPages - 1) {
            page++;
            buildPage();
            return;
        }
        if ("refresh".equals(control)) {
            loadTiers();
            return;
        }
        if ("back".equals(control)) {
            // Hands the player's closeContainer to the navigation helper as a callback.
            ElveLiaNav.goBack(serverPlayer, serverPlayer::closeContainer);
        }
    }

    private ItemStack menuItem(Item item, String label, int rgb) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        return stack;
    }

    /**
     * Skips controls that the layout config hides. The slot, item and label come from the layout
     * config with the arguments as defaults (slot 0 when unset). The stack is placed only if that
     * slot exists in this container.
     */
    private void placeControl(String key, Item fallback, String label, int rgb) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        if (ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
            String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
            // A configured label of exactly "Page" is replaced by the computed text, so the
            // control still reads, for example, "Page 2 / 3".
            ItemStack stack = menuItem(item, resolvedLabel.equals("Page") ? label : resolvedLabel, rgb);
            ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
            ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
            inventory.setItem(slot, stack);
        }
    }

    /**
     * Derived from the container, so the page size follows the row count chosen at construction.
     */
    private int pageSize() {
        return ElveLiaScreenSizing.pageSize(inventory);
    }
}
