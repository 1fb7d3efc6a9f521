/*
 * Shows one target player's monthly step leaderboard in a chest menu and keeps it current with
 * backend data fetched off the server thread. The constructor draws a loading page. loadData then
 * fetches the standings and the player's reward status on a small daemon pool and posts the parsed
 * pair back to the server thread, where buildPage redraws. buildPage is the single renderer: it
 * records which slot holds which standing or reward tier, and clicked reads those maps to open
 * lectern detail views or run layout controls. Player head skins arrive later through per-slot
 * fetches, and each skin is applied only if its slot still shows the same player.
 */
package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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

/**
 * View state is changed by buildPage callers and by tasks posted to the server with execute. The
 * one exception is the pending head-refresh set, which skin-fetch callbacks may touch from another
 * thread.
 */
public class ElveLiaMonthlyLeaderboardScreenHandler extends ChestMenu {
    /**
     * Default row count handed to the screen sizing lookup; the menu's real row count can differ
     * if that lookup returns something else.
     */
    private static final int ROWS = 6;
    /**
     * Key for every layout lookup in this menu: slots, labels, items, visibility, background and
     * the control-at-slot resolution used by clicked.
     */
    private static final String SCREEN_KEY = "monthly_leaderboard_menu";
    /**
     * Upper bound on standings requested from the backend, so the fetched list can be shorter than
     * totalPlayers; several texts compare the two to say only the top part is listed.
     */
    private static final int FETCH_LIMIT = 100;
    /**
     * One pool shared by every open instance, so at most two backend loads run at once. The
     * threads are daemons so they don't keep the JVM alive, and blocking backend calls never run
     * on the server thread.
     */
    private static final ExecutorService BACKEND_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "elvelia-monthly-leaderboard");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The menu's own container of rows * 9 slots; every background pane, header, list item and
     * control stack lives here.
     */
    private final SimpleContainer inventory;
    private final ServerPlayer viewer;
    private final String targetPlayer;
    /**
     * Rebuilt from scratch on each buildPage. It is filled only in the standings view and lets
     * clicked and head-refresh callbacks map a slot back to the player shown there.
     */
    private final Map<Integer, LeaderboardEntry> slotToEntry = new LinkedHashMap<>();
    /**
     * Filled only in the rewards view. Only one of the two slot maps is populated after any
     * buildPage, because viewMode picks a single list to draw.
     */
    private final Map<Integer, MonthlyRewardTier> slotToReward = new LinkedHashMap<>();
    /**
     * Slots with a skin fetch in flight. A second request for the same slot is dropped while one
     * is pending, and each callback removes its slot on every exit path.
     */
    private final Set<Integer> pendingHeadRefreshSlots = Collections.synchronizedSet(new HashSet<>());

    /**
     * Null until the first successful load, and reset to null when a load fails, so an error state
     * never leaves old standings on screen.
     */
    private MonthlyLeaderboardData leaderboard;
    /**
     * Starts as a placeholder with available false rather than null, so the reward header shows a
     * loading or unavailable text before any response arrives.
     */
    private MonthlyRewardStatus rewardStatus = MonthlyRewardStatus.unavailable("Loading monthly rewards...");
    private ViewMode viewMode = ViewMode.STANDINGS;
    /**
     * Zero-based; buildPage clamps it into 0..totalPages-1 on every redraw.
     */
    private int page = 0;
    private int totalPages = 1;
    /**
     * True from construction, and again on every refresh, until the server-thread callback of
     * loadData runs.
     */
    private boolean loading = true;
    /**
     * Non-blank only after a failed load, together with leaderboard set to null; loadData clears
     * it when a new fetch starts.
     */
    private String statusMessage = "";
    private boolean statusIsError = false;

    /**
     * Resolves the row count through the sizing config, then delegates, so the same value sizes
     * the menu type, the container and the super call.
     */
    public ElveLiaMonthlyLeaderboardScreenHandler(int syncId, Inventory playerInventory, String targetPlayer) {
        this(syncId, playerInventory, targetPlayer, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
    }

    /**
     * Must be built with a ServerPlayer's inventory: the viewer cast throws ClassCastException
     * otherwise. getContainer returns the SimpleContainer passed to super, which is why that cast
     * holds.
     */
    private ElveLiaMonthlyLeaderboardScreenHandler(int syncId, Inventory playerInventory, String targetPlayer, int rows) {
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        this.inventory = (SimpleContainer) getContainer();
        this.viewer = (ServerPlayer) playerInventory.player;
        this.targetPlayer = targetPlayer;

        buildPage();
        // Starts the first fetch. Until its callback runs, the page shows only loading headers,
        // the central status item and the controls that are not hidden while loading.
        loadData();
    }

    public String getTargetPlayer() {
        return targetPlayer;
    }

    /**
     * Used both at construction and by the refresh control. It resets to the loading state and
     * redraws first, so the player sees feedback at once. If the leaderboard fetch or parse fails,
     * the whole load fails. A reward-status failure is caught on its own and becomes an
     * unavailable status, so standings still appear.
     */
    private void loadData() {
        loading = true;
        statusMessage = "";
        statusIsError = false;
        buildPage();

        CompletableFuture.supplyAsync(() -> {
            try {
                // A blank, error-prefixed or malformed response throws from parseLeaderboard and
                // lands in the outer catch below, failing the whole load.
                MonthlyLeaderboardData loadedLeaderboard = parseLeaderboard(BackendClient.getMonthlyLeaderboard(null, FETCH_LIMIT));
                MonthlyRewardStatus loadedRewardStatus;
                try {
                    loadedRewardStatus = parseRewardStatus(BackendClient.getMonthlyLeaderboardRewardStatusForPlayer(targetPlayer, null));
                } catch (Exception rewardError) {
                    // Uses one level of cause when there is one, so the humanized text comes from
                    // the underlying failure rather than its wrapper.
                    Throwable rootCause = rewardError.getCause() != null ? rewardError.getCause() : rewardError;
                    loadedRewardStatus = MonthlyRewardStatus.unavailable(
                        ElveLiaChestScreenHandler.humanizeBackendError(rootCause.getMessage())
                    );
                }
                return new LoadedData(loadedLeaderboard, loadedRewardStatus);
            } catch (Exception error) {
                // Rethrows unchecked so supplyAsync completes exceptionally. CompletableFuture
                // then hands whenComplete a CompletionException around this exception, which is
                // why the callback unwraps getCause.
                throw new RuntimeException(error);
            }
        }, BACKEND_EXECUTOR).whenComplete((result, error) ->
            viewer.level().getServer().execute(() -> {
                // If the viewer has closed this menu or opened another one, the result is dropped
                // and this stale menu is not redrawn.
                if (viewer.containerMenu != this) {
                    return;
                }

                // Failure path: leaderboard becomes null and statusMessage holds the error.
                // shouldReserveStatusSlot therefore returns true, and the central status item
                // shows either the error or, for not-found style messages, the "No eligible
                // players" text.
                if (error != null) {
                    Throwable rootCause = error.getCause() != null ? error.getCause() : error;
                    loading = false;
                    leaderboard = null;
                    rewardStatus = MonthlyRewardStatus.unavailable("Monthly reward status unavailable.");
                    statusMessage = ElveLiaChestScreenHandler.humanizeBackendError(rootCause.getMessage());
                    statusIsError = true;
                    // Paging is reset because the page now holds only the status item, so
                    // totalPages is 1 and no arrows are drawn.
                    totalPages = 1;
                    page = 0;
                    buildPage();
                    return;
                }

                // Success path. page goes back to 0 so a refresh always starts at the first page,
                // even if the new list is shorter than the page the player was on.
                loading = false;
                leaderboard = result.leaderboard();
                rewardStatus = result.rewardStatus();
                statusMessage = "";
                statusIsError = false;
                page = 0;
                buildPage();
            })
        );
    }

    /**
     * The only renderer. It clears both slot maps and the container, lays the background, places
     * the three headers, works out which slots take list items, fills one page of the current view
     * or a single status item, adds the controls and pushes the result to the client. Each click
     * that changes state calls this, so no partial updates need to be kept consistent.
     */
    private void buildPage() {
        // Clearing the maps first means a click on a slot from the previous page can never resolve
        // to a stale entry or tier.
        slotToEntry.clear();
        slotToReward.clear();
        inventory.clearContent();

        // The background goes in first so that every later setItem overwrites the pane in its
        // slot.
        ElveLiaUiLayoutConfig.fillInventoryBackground(
            inventory,
            SCREEN_KEY,
            ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER),
            false
        );

        // Fallback slots 1, 4 and 7 are used only when the layout config gives no slot for these
        // keys.
        placeDisplayItem("month_overview", buildMonthOverviewItem(), 1);
        placeDisplayItem("player_status", buildPlayerStatusItem(), 4);
        placeDisplayItem("reward_status", buildRewardStatusItem(), 7);
        // Runs right after the status header is placed, because it acts only when that slot
        // currently holds a player head.
        refreshPlayerStatusHeadAsync();

        // When reserved, no list items are drawn at all, only the one centered status item, and
        // the status element's slot stays out of the content slots.
        boolean reserveStatusSlot = shouldReserveStatusSlot();
        List<Integer> contentSlots = contentSlots(reserveStatusSlot);
        // Floored at 1 so the page count below never divides by zero when the layout leaves no
        // content slots.
        int pageSize = Math.max(1, contentSlots.size());
        int itemCount = currentContentCount();
        // Example: 100 standings across 28 content slots gives ceil(100 / 28.0) = 4 pages; an
        // empty or unloaded list gives max(1, 0) = 1.
        totalPages = Math.max(1, (int) Math.ceil(itemCount / (double) pageSize));
        // Clamps a page that is now out of range, for example after a refresh returns fewer
        // entries than the page the player was viewing.
        page = Math.max(0, Math.min(page, totalPages - 1));

        if (!reserveStatusSlot) {
            // leaderboard is non-null and enabled here, because shouldReserveStatusSlot returned
            // false.
            if (viewMode == ViewMode.STANDINGS) {
                List<LeaderboardEntry> standings = leaderboard.items();
                // Example: page 2 with pageSize 28 covers list indices 56 to 83, placed into
                // content slots in ascending order.
                int start = page * pageSize;
                for (int index = 0; index < pageSize; index++) {
                    int itemIndex = start + index;
                    // On the last page the loop stops at the end of the list, and the remaining
                    // content slots keep their background panes.
                    if (itemIndex >= standings.size() || index >= contentSlots.size()) {
                        break;
                    }

                    LeaderboardEntry entry = standings.get(itemIndex);
                    int slot = contentSlots.get(index);
                    inventory.setItem(slot, buildStandingItem(entry));
                    slotToEntry.put(slot, entry);
                    // Each drawn head starts as a plain head; its skin is requested here and
                    // applied later if the slot still shows this player.
                    refreshStandingHeadAsync(slot, entry);
                }
            } else {
                List<MonthlyRewardTier> rewards = leaderboard.rewards();
                int start = page * pageSize;
                for (int index = 0; index < pageSize; index++) {
                    int itemIndex = start + index;
                    if (itemIndex >= rewards.size() || index >= contentSlots.size()) {
                        break;
                    }

                    MonthlyRewardTier tier = rewards.get(itemIndex);
                    int slot = contentSlots.get(index);
                    inventory.setItem(slot, buildRewardTierItem(tier));
                    slotToReward.put(slot, tier);
                }
            }
        } else {
            // statusSlot may return -1 when the status element is hidden, and placeStatus then
            // places nothing.
            placeStatus(buildCenterStatusItem(), statusSlot(contentSlots));
        }

        // Previous is drawn only on pages after the first and never while loading, so the
        // background pane stays in that slot otherwise.
        if (!loading && page > 0) {
            placeControl("prev", Items.ARROW, "Previous", 0xAAAAAA);
        }
        // The label names the view the button switches to, not the one currently shown, and its
        // color changes with it.
        placeControl("view_toggle", Items.GOLD_BLOCK, viewMode == ViewMode.STANDINGS ? "Show Rewards" : "Show Standings", viewMode == ViewMode.STANDINGS ? 0x55FF55 : 0x55AAFF);
        // Shown 1-based: internal page 0 of 4 reads "Page 1 / 4".
        placeControl("page", Items.PAPER, "Page " + (page + 1) + " / " + totalPages, 0xCCCCCC);
        placeControl("back", Items.BOOK, "Back", 0xFFFFFF);
        placeControl("refresh", Items.COMPASS, "Refresh", 0x55FFFF);
        // Next is drawn only while a later page exists and no load is running.
        if (!loading && page < totalPages - 1) {
            placeControl("next", Items.ARROW, "Next", 0xAAAAAA);
        }

        // Marks the container dirty and broadcasts, so the viewer's client receives the rebuilt
        // slots.
        inventory.setChanged();
        broadcastChanges();
    }

    /**
     * Client-side clicks keep vanilla handling. On the server, access to the target player is
     * checked again on every click. Slots in this container never reach super.clicked, so none of
     * its display stacks can be picked up or moved. Entries and tiers are resolved before the
     * layout controls.
     */
    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }

        // When access is denied, the click is swallowed without any vanilla handling.
        if (!ElveLiaScreens.ensureTargetPlayerAccess(serverPlayer, targetPlayer)) {
            return;
        }

        // Slots outside this container belong to the player's own inventory, so they keep vanilla
        // behaviour, except shift-clicks and gathers, which would move items across the menu.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }

        // The slot maps are consulted first, so a slot holding a standing or a tier opens its
        // detail view instead of any control that might be configured there.
        LeaderboardEntry entry = slotToEntry.get(slot);
        if (entry != null) {
            openDetails("Leaderboard Entry", buildStandingDetailLines(entry));
            return;
        }

        MonthlyRewardTier tier = slotToReward.get(slot);
        if (tier != null) {
            openDetails("Placement Reward", buildRewardTierDetailLines(tier));
            return;
        }

        // The control name comes from the layout config, not from the item in the slot, so a
        // control keeps its click target even when its item was not drawn.
        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        if (control == null) {
            return;
        }

        switch (control) {
            // These three headers act even while loading. The detail texts and the claim screen
            // carry their own loading or unavailable handling.
            case "month_overview" -> openDetails("Monthly Leaderboard", buildMonthOverviewLines());
            case "player_status" -> openDetails("Your Monthly Status", buildPlayerStatusLines());
            case "reward_status" -> ElveLiaScreens.openMonthlyClaimRewards(serverPlayer, targetPlayer);
            case "prev" -> {
                // The bounds are checked again because the layout slot still resolves to "prev" on
                // the first page, where the arrow is not drawn.
                if (page > 0) {
                    page--;
                    buildPage();
                }
            }
            case "next" -> {
                // The same guard applies to "next", since its slot stays clickable on the last
                // page and during loading.
                if (page < totalPages - 1) {
                    page++;
                    buildPage();
                }
            }
            case "view_toggle" -> {
                // page is reset because the other list usually has a different page count, and
                // page 0 is always valid.
                viewMode = viewMode == ViewMode.STANDINGS ? ViewMode.REWARDS : ViewMode.STANDINGS;
                page = 0;
                buildPage();
            }
            // A refresh re-enters the loading state at once, which hides the arrows until the new
            // data arrives.
            case "refresh" -> loadData();
            // Hands the navigation helper a callback that opens the player menu for the same
            // target player.
            case "back" -> ElveLiaNav.goBack(serverPlayer, () -> ElveLiaScreens.openPlayerMenu(serverPlayer, targetPlayer));
            default -> {
            }
        }
    }

    /**
     * Lines become lectern pages, which are opened for this menu's viewer.
     */
    private void openDetails(String title, List<String> lines) {
        ElveLiaLecternHelper.openLectern(viewer, title, ElveLiaResultScreenHandler.toPagesFromLines(lines));
    }

    /**
     * True whenever there is nothing to list: loading, an error message, no data, a disabled
     * leaderboard, or an empty list for the current view. When true, buildPage draws only the
     * status item and contentSlots keeps the status element's slot out of the list area.
     */
    private boolean shouldReserveStatusSlot() {
        if (loading || !statusMessage.isBlank() || leaderboard == null || !leaderboard.enabled()) {
            return true;
        }

        return viewMode == ViewMode.STANDINGS ? leaderboard.items().isEmpty() : leaderboard.rewards().isEmpty();
    }

    /**
     * Returns 0 in every non-listing state, so totalPages falls to 1. statusMessage need not be
     * checked, because loadData sets leaderboard to null whenever it sets an error.
     */
    private int currentContentCount() {
        if (loading || leaderboard == null || !leaderboard.enabled()) {
            return 0;
        }
        return viewMode == ViewMode.STANDINGS ? leaderboard.items().size() : leaderboard.rewards().size();
    }

    /**
     * Checks in the same order as shouldReserveStatusSlot: loading, error, null data, disabled
     * server, then an empty list for the current view. Not-found errors are shown as the orange
     * "No eligible players" notice instead of a red failure, since the backend reports an empty
     * cycle that way.
     */
    private ItemStack buildCenterStatusItem() {
        List<String> lore = new ArrayList<>();
        if (loading) {
            lore.add("Fetching the latest standings and rewards...");
            return statusItem("status", "Loading monthly leaderboard...", 0xAAAAAA, Items.CLOCK, lore);
        }

        if (!statusMessage.isBlank()) {
            // Example: "Error: 404 - Not Found" lowercases to a string containing "404 - not
            // found", so it takes the eligibility branch rather than the error branch.
            if (isNotFoundStatus(statusMessage)) {
                lore.add("No players have qualified for this monthly cycle yet.");
                lore.add("Players need to claim at least one regular reward during the month to place.");
                return statusItem("status", "No eligible players", 0xFFAA00, Items.BARRIER, lore);
            }
            lore.add(statusMessage);
            return statusItem("status", "Could not load leaderboard", 0xFF5555, Items.BARRIER, lore);
        }

        if (leaderboard == null) {
            lore.add("The backend did not return any leaderboard data.");
            return statusItem("status", "No leaderboard data", 0xFF5555, Items.BARRIER, lore);
        }

        if (!leaderboard.enabled()) {
            lore.add("This server is not participating in the monthly leaderboard.");
            return statusItem("status", "Server not participating", 0xFF5555, Items.BARRIER, lore);
        }

        // Reached only with an enabled leaderboard whose current list is empty: no standings means
        // no qualified players, and no tiers means no configured rewards.
        if (viewMode == ViewMode.STANDINGS) {
            lore.add("No players have qualified for this monthly cycle yet.");
            lore.add("Players need to claim at least one regular reward during the month to place.");
            return statusItem("status", "No eligible players", 0xFFAA00, Items.BARRIER, lore);
        }

        lore.add("No monthly placement rewards are configured for this server.");
        return statusItem("status", "No rewards configured", 0xFFAA00, Items.BARRIER, lore);
    }

    /**
     * Header for the month. It turns into a red barrier on load failure or a disabled server, and
     * otherwise shows the month label, the qualified count, a truncation note and either
     * finalization or a countdown.
     */
    private ItemStack buildMonthOverviewItem() {
        if (loading) {
            return headerItem("month_overview", Items.CLOCK, "Cycle Overview", 0x55AAFF, List.of("Loading current month details..."));
        }

        // The error text takes precedence. The generic line appears only when leaderboard is null
        // without a message.
        if (!statusMessage.isBlank() || leaderboard == null) {
            return headerItem(
                "month_overview",
                Items.BARRIER,
                "Cycle Overview",
                0xFF5555,
                List.of(statusMessage.isBlank() ? "Leaderboard data is unavailable right now." : statusMessage)
            );
        }

        List<String> lore = new ArrayList<>();
        lore.add(leaderboard.monthLabel());
        if (!leaderboard.enabled()) {
            lore.add("This server is not participating right now.");
            return headerItem("month_overview", Items.BARRIER, "Cycle Overview", 0xFF5555, lore);
        }

        lore.add("Qualified players: " + formatNumber(leaderboard.totalPlayers()));
        // Example: 250 qualified players with 100 fetched entries adds "Showing top 100 players.";
        // with 80 players and 80 entries no such line appears.
        if (leaderboard.totalPlayers() > leaderboard.items().size()) {
            lore.add("Showing top " + formatNumber(leaderboard.items().size()) + " players.");
        }
        if (leaderboard.isCompletedMonth()) {
            lore.add("Rewards finalized for this cycle.");
        } else {
            // For a running month the remaining time until periodEndsAt is formatted, for example
            // "3d 4h".
            lore.add("Rewards finalize in " + formatRemaining(leaderboard.periodEndsAt()) + ".");
        }

        return headerItem("month_overview", Items.CLOCK, "Cycle Overview", 0x55AAFF, lore);
    }

    /**
     * Looks up the target in the fetched list case-insensitively. Green with placement details
     * when found, orange with an explanation otherwise. Loading and the found or not-found states
     * use a player head item, so refreshPlayerStatusHeadAsync can skin it; the barrier variant
     * used for a missing or disabled leaderboard gets no skin fetch.
     */
    private ItemStack buildPlayerStatusItem() {
        if (loading) {
            return headerItem("player_status", Items.PLAYER_HEAD, "Your Status", 0xAAAAAA, List.of("Checking your monthly placement..."));
        }

        if (leaderboard == null || !leaderboard.enabled()) {
            return headerItem(
                "player_status",
                Items.BARRIER,
                "Your Status",
                0xAAAAAA,
                List.of("Player standings are unavailable while the leaderboard is off.")
            );
        }

        LeaderboardEntry entry = findTargetEntry();
        PlayerQualification qualification = leaderboard.playerQualification();
        List<String> lore = new ArrayList<>();
        if (entry != null) {
            lore.add(targetPlayer);
            lore.add("Placement: #" + entry.rank());
            lore.add("Steps: " + formatNumber(entry.totalSteps()));
            // The claim count is shown only when positive; a missing qualification object or a
            // zero count adds no line.
            if (qualification != null && qualification.regularClaimCount() > 0) {
                lore.add("Regular reward claims: " + qualification.regularClaimCount());
            }
            // Reward text prefers the description, then the band label, then a no-reward line; the
            // standing item and both detail texts use the same order.
            if (entry.rewardDescription() != null && !entry.rewardDescription().isBlank()) {
                lore.add("Reward: " + entry.rewardDescription());
            } else if (entry.rewardLabel() != null && !entry.rewardLabel().isBlank()) {
                lore.add("Reward band: " + entry.rewardLabel());
            } else {
                lore.add("No placement reward currently.");
            }
            return headerItem("player_status", Items.PLAYER_HEAD, "Your Status", 0x55FF55, lore);
        }

        // Truncation is checked first, so a target outside the fetched top list gets the "not in
        // the top N" message even when the qualification data says unqualified.
        if (leaderboard.totalPlayers() > leaderboard.items().size()) {
            lore.add("You are not shown in the top " + formatNumber(leaderboard.items().size()) + ".");
            lore.add("More players are ranked than this screen can display.");
        } else if (qualification != null && !qualification.qualified()) {
            lore.add(qualification.reason() == null || qualification.reason().isBlank()
                ? "You have not qualified for this cycle yet."
                : qualification.reason());
            lore.add("Regular reward claims: " + qualification.regularClaimCount());
        } else {
            lore.add("You do not have a ranked placement for this cycle yet.");
        }

        return headerItem("player_status", Items.PLAYER_HEAD, "Your Status", 0xFFAA00, lore);
    }

    /**
     * Header for claiming. The order is loading, unavailable status, disabled server, already
     * claimed, claimable, cycle still running, then a generic fallback. Every state tells the
     * player to click, because clicked opens the claim screen in any state.
     */
    private ItemStack buildRewardStatusItem() {
        if (loading) {
            return headerItem("reward_status", Items.CLOCK, "Claim My Rewards", 0xAAAAAA, List.of("Checking your monthly rewards..."));
        }

        // Covers both the initial placeholder and a failed reward fetch, which carry available
        // false and the failure text as reason.
        if (rewardStatus == null || !rewardStatus.available()) {
            List<String> lore = new ArrayList<>();
            lore.add(rewardStatus == null || rewardStatus.reason() == null || rewardStatus.reason().isBlank()
                ? "Monthly reward status is unavailable."
                : rewardStatus.reason());
            lore.add("Click to open the monthly claim screen.");
            return headerItem("reward_status", Items.BARRIER, "Claim My Rewards", 0xFF5555, lore);
        }

        if (!rewardStatus.enabled()) {
            return headerItem(
                "reward_status",
                Items.BARRIER,
                "Claim My Rewards",
                0xAAAAAA,
                List.of("This server is not participating in the monthly leaderboard.", "Click to open the monthly claim screen.")
            );
        }

        List<String> lore = new ArrayList<>();
        lore.add(rewardStatus.monthLabel());
        // Either claim flag counts as claimed; the reward line is added only when the status
        // includes a reward object.
        if (rewardStatus.claimed() || rewardStatus.alreadyClaimed()) {
            lore.add("Already claimed.");
            if (rewardStatus.reward() != null) {
                lore.add("Reward: " + rewardLabelForStatus(rewardStatus));
            }
            lore.add("Click to view your monthly reward history.");
            return headerItem(
                "reward_status",
                ElveLiaMinecraftCompat.resolveItem("minecraft:lime_dye", Items.PAPER),
                "Claim My Rewards",
                0x55FF55,
                lore
            );
        }

        // Claimable only when all three hold. The placement line needs a positive rank, because
        // parseRewardStatus stores -1 for a missing or null rank.
        if (rewardStatus.eligible() && rewardStatus.cycleComplete() && rewardStatus.reward() != null) {
            if (rewardStatus.rank() > 0) {
                lore.add("Placement: #" + rewardStatus.rank());
            }
            lore.add("Reward: " + rewardLabelForStatus(rewardStatus));
            lore.add("Click to open your monthly reward history.");
            return headerItem("reward_status", Items.EMERALD_BLOCK, "Claim My Rewards", 0x55FF55, lore);
        }

        // While the month runs, the backend reason is shown if present, otherwise a default unlock
        // message.
        if (!rewardStatus.cycleComplete()) {
            lore.add(rewardStatus.reason() == null || rewardStatus.reason().isBlank()
                ? "Rewards unlock after the current month ends."
                : rewardStatus.reason());
            lore.add("Click to open your monthly reward history.");
            return headerItem("reward_status", Items.CLOCK, "Claim My Rewards", 0xFFAA00, lore);
        }

        lore.add(rewardStatus.reason() == null || rewardStatus.reason().isBlank()
            ? "No monthly reward is available right now."
            : rewardStatus.reason());
        lore.add("Click to open your monthly reward history.");
        return headerItem("reward_status", Items.BARRIER, "Claim My Rewards", 0xFF5555, lore);
    }

    /**
     * Draws one standing as a player head named "#rank username". The target player is matched
     * case-insensitively, colored green and marked with an extra "You" line. The skin is applied
     * later by refreshStandingHeadAsync.
     */
    private ItemStack buildStandingItem(LeaderboardEntry entry) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        int rgb = entry.minecraftUsername().equalsIgnoreCase(targetPlayer) ? 0x55FF55 : 0xFFFFFF;
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText("#" + entry.rank() + " " + entry.minecraftUsername(), rgb));

        List<Component> lore = new ArrayList<>();
        lore.add(loreLine(formatNumber(entry.totalSteps()) + " steps"));
        if (entry.rewardDescription() != null && !entry.rewardDescription().isBlank()) {
            lore.add(loreLine("Reward: " + entry.rewardDescription()));
        } else if (entry.rewardLabel() != null && !entry.rewardLabel().isBlank()) {
            lore.add(loreLine("Reward band: " + entry.rewardLabel()));
        } else {
            lore.add(loreLine("No placement reward"));
        }
        if (entry.minecraftUsername().equalsIgnoreCase(targetPlayer)) {
            lore.add(loreLine("You"));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Fetches a skin for one content slot. Only one fetch per slot is in flight. The callback runs
     * on the server thread, drops the result if the menu was closed, and applies it only if the
     * slot still maps to the same username. If a different player now sits there, a fetch for that
     * player is started, because that player's own request was dropped while this one was pending.
     */
    private void refreshStandingHeadAsync(int slot, LeaderboardEntry entry) {
        // No fetch is started for slots outside the container or while the viewer's level has no
        // server to post the result to.
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot) || viewer.level().getServer() == null) {
            return;
        }
        // Set.add returns false when the slot is already pending, so repeated redraws of the same
        // page do not stack up fetches.
        if (!pendingHeadRefreshSlots.add(slot)) {
            return;
        }

        ElveLiaSkinService.fetchProfile(entry.minecraftUsername()).thenAccept(profile -> {
            // A null profile or a missing server frees the slot without touching the item, so the
            // head keeps its default look.
            if (profile == null || viewer.level().getServer() == null) {
                pendingHeadRefreshSlots.remove(slot);
                return;
            }

            viewer.level().getServer().execute(() -> {
                // Removed before any other check, so every exit path below leaves the slot free
                // for later requests.
                pendingHeadRefreshSlots.remove(slot);
                if (viewer.containerMenu != this) {
                    return;
                }

                LeaderboardEntry current = slotToEntry.get(slot);
                // After a page change or a reload, this slot may hold a different player. The skin
                // is applied only when the name still matches the entry it was fetched for; else
                // the slot's new player gets its own fetch, which the pending one held back.
                if (current == null || !current.minecraftUsername().equalsIgnoreCase(entry.minecraftUsername())) {
                    if (current != null) {
                        refreshStandingHeadAsync(slot, current);
                    }
                    return;
                }
                if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
                    return;
                }

                // Works on a copy of the current stack, keeping the name and lore from
                // buildStandingItem and adding only the profile.
                ItemStack refreshed = inventory.getItem(slot).copy();
                refreshed = ElveLiaHeadProfileSupport.applyProfile(refreshed, profile);
                inventory.setItem(slot, ItemStack.EMPTY);
                inventory.setItem(slot, refreshed);
                inventory.setChanged();
                broadcastChanges();
            });
        });
    }

    /**
     * Same pattern for the status header, using the same layout slot and fallback 4 as
     * placeDisplayItem. It runs only while that slot holds a player head, and it checks again on
     * the server thread because a redraw may have put a barrier or another header there.
     */
    private void refreshPlayerStatusHeadAsync() {
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, "player_status", 4);
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot) || viewer.level().getServer() == null) {
            return;
        }

        ItemStack current = inventory.getItem(slot);
        if (current == null || current.isEmpty() || current.getItem() != Items.PLAYER_HEAD) {
            return;
        }
        // Shares the pending set with content slots, so a header fetch and a standing fetch never
        // both run for one slot number.
        if (!pendingHeadRefreshSlots.add(slot)) {
            return;
        }

        ElveLiaSkinService.fetchProfile(targetPlayer).thenAccept(profile -> {
            if (profile == null || viewer.level().getServer() == null) {
                pendingHeadRefreshSlots.remove(slot);
                return;
            }

            viewer.level().getServer().execute(() -> {
                pendingHeadRefreshSlots.remove(slot);
                if (viewer.containerMenu != this) {
                    return;
                }
                if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
                    return;
                }

                // Re-read on the server thread: the stack placed when the fetch started may have
                // been replaced by a later buildPage.
                ItemStack refreshed = inventory.getItem(slot);
                if (refreshed == null || refreshed.isEmpty() || refreshed.getItem() != Items.PLAYER_HEAD) {
                    return;
                }

                ItemStack updated = refreshed.copy();
                updated = ElveLiaHeadProfileSupport.applyProfile(updated, profile);
                inventory.setItem(slot, ItemStack.EMPTY);
                inventory.setItem(slot, updated);
                inventory.setChanged();
                broadcastChanges();
            });
        });
    }

    /**
     * Uses the tier's item id with emerald as fallback. Example: label "Top 3" with ranks 1 to 3
     * gives the name "Top 3 - #1 - #3"; an unlabeled tier gives just "#1 - #3". The description is
     * wrapped to 34 characters and at most 4 lines, followed by the placement range.
     */
    private ItemStack buildRewardTierItem(MonthlyRewardTier tier) {
        ItemStack stack = new ItemStack(resolveRewardItem(tier.itemId(), Items.EMERALD));
        String label = tier.label() == null || tier.label().isBlank()
            ? placementRangeLabel(tier.startRank(), tier.endRank())
            : tier.label() + " - " + placementRangeLabel(tier.startRank(), tier.endRank());
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, 0x55AAFF));

        List<Component> lore = new ArrayList<>();
        if (tier.description() != null && !tier.description().isBlank()) {
            for (String line : wrapText(tier.description(), 34, 4)) {
                lore.add(loreLine(line));
            }
        } else {
            lore.add(loreLine("No player-facing description set."));
        }
        lore.add(loreLine("Placements: " + placementRangeLabel(tier.startRank(), tier.endRank())));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * The layout config may replace the item and the label for this key. Name and lore are set
     * first, and the element's display components from the config are applied last.
     */
    private ItemStack headerItem(String key, net.minecraft.world.item.Item fallbackItem, String label, int rgb, List<String> loreLines) {
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallbackItem);
        String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);

        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(resolvedLabel, rgb));
        stack.set(DataComponents.LORE, new ItemLore(toLore(loreLines)));
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(
            SCREEN_KEY,
            key,
            stack
        );
        return stack;
    }

    /**
     * Unlike headerItem, the label is not looked up in the config, so the status text always names
     * the current state; only the item and display components come from the layout.
     */
    private ItemStack statusItem(String key, String label, int rgb, net.minecraft.world.item.Item fallbackItem, List<String> loreLines) {
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallbackItem);

        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        stack.set(DataComponents.LORE, new ItemLore(toLore(loreLines)));
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        return stack;
    }

    /**
     * Lowercases with Locale.ROOT and accepts an exact "not found" or a message containing the
     * "404 - not found" form or a JSON detail of "not found" in double or single quotes.
     */
    private static boolean isNotFoundStatus(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }

        String normalized = message.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("not found")
            || normalized.contains("404 - not found")
            || normalized.contains("\"detail\":\"not found\"")
            || normalized.contains("'detail':'not found'");
    }

    /**
     * Hidden elements and empty stacks are skipped, and an invalid configured slot places nothing
     * rather than failing.
     */
    private void placeDisplayItem(String key, ItemStack stack, int fallbackSlot) {
        if (stack == null || stack.isEmpty() || !ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }

        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, fallbackSlot);
        if (ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            inventory.setItem(slot, stack);
        }
    }

    /**
     * Places a control at its configured slot, or slot 0 when none is configured. A hidden element
     * or an invalid slot places nothing, so the background shows there.
     */
    private void placeControl(String key, net.minecraft.world.item.Item fallbackItem, String label, int rgb) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }

        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            return;
        }

        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallbackItem);
        String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);

        ItemStack stack = new ItemStack(item);
        // A configured label of exactly "Page" keeps the computed "Page 2 / 4" text, so the
        // counter survives a plain label override; any other configured label replaces the
        // generated text completely.
        stack.set(DataComponents.CUSTOM_NAME,
            ElveLiaUiConfig.formattedText(resolvedLabel.equals("Page") ? label : resolvedLabel, rgb));
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
        inventory.setItem(slot, stack);
    }

    /**
     * An empty stack or a -1 slot from statusSlot is ignored.
     */
    private void placeStatus(ItemStack stack, int slot) {
        if (stack == null || stack.isEmpty() || !ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            return;
        }
        inventory.setItem(slot, stack);
    }

    /**
     * Returns the first entry whose username matches the target ignoring case, or null when the
     * target is outside the fetched list or there is no data.
     */
    private LeaderboardEntry findTargetEntry() {
        if (leaderboard == null) {
            return null;
        }

        for (LeaderboardEntry entry : leaderboard.items()) {
            if (entry.minecraftUsername().equalsIgnoreCase(targetPlayer)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Lectern text for the month header. It always states how many entries are listed and adds the
     * tie-breaker label when the backend provides one. The error, null and disabled states stop
     * early after their one explanatory line.
     */
    private List<String> buildMonthOverviewLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Monthly Leaderboard");
        lines.add("");

        if (loading) {
            lines.add("Loading current leaderboard data...");
            return lines;
        }

        if (!statusMessage.isBlank()) {
            lines.add("Error");
            lines.add(statusMessage);
            return lines;
        }

        if (leaderboard == null) {
            lines.add("No leaderboard data returned.");
            return lines;
        }

        lines.add("Month: " + leaderboard.monthLabel());
        if (!leaderboard.enabled()) {
            lines.add("This server is not participating right now.");
            return lines;
        }

        lines.add("Qualified players: " + formatNumber(leaderboard.totalPlayers()));
        lines.add("Showing: top " + formatNumber(leaderboard.items().size()) + " players");
        lines.add(leaderboard.isCompletedMonth()
            ? "Rewards finalized for this cycle."
            : "Rewards finalize in " + formatRemaining(leaderboard.periodEndsAt()) + ".");
        if (leaderboard.tieBreakerLabel() != null && !leaderboard.tieBreakerLabel().isBlank()) {
            lines.add(leaderboard.tieBreakerLabel());
        }
        return lines;
    }

    /**
     * Lectern text for the status header. The qualification summary comes first and is pluralized
     * by count: 1 gives "1 regular reward claim.", 3 gives "3 regular reward claims.". It is
     * followed by placement details or the reason no placement is listed.
     */
    private List<String> buildPlayerStatusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Your Monthly Status");
        lines.add("");

        if (loading) {
            lines.add("Checking your current placement...");
            return lines;
        }

        if (leaderboard == null || !leaderboard.enabled()) {
            lines.add("Player standings are unavailable right now.");
            return lines;
        }

        PlayerQualification qualification = leaderboard.playerQualification();
        if (qualification != null) {
            lines.add(qualification.qualified()
                ? "Qualified with " + qualification.regularClaimCount() + " regular reward claim" + (qualification.regularClaimCount() == 1 ? "" : "s") + "."
                : qualification.reason() == null || qualification.reason().isBlank()
                    ? "You have not qualified for this monthly leaderboard yet."
                    : qualification.reason());
            lines.add("");
        }

        LeaderboardEntry entry = findTargetEntry();
        if (entry == null) {
            if (leaderboard.totalPlayers() > leaderboard.items().size()) {
                lines.add("You are not shown in the top " + formatNumber(leaderboard.items().size()) + ".");
                lines.add("More players are ranked than this screen can display.");
            } else {
                lines.add("You do not have a ranked placement for this cycle yet.");
                lines.add("Claim at least one regular reward during the month to qualify.");
            }
            return lines;
        }

        lines.add("Player: " + entry.minecraftUsername());
        lines.add("Placement: #" + entry.rank());
        lines.add("Steps: " + formatNumber(entry.totalSteps()));
        if (qualification != null && qualification.regularClaimCount() > 0) {
            lines.add("Regular reward claims: " + qualification.regularClaimCount());
        }
        if (entry.rewardDescription() != null && !entry.rewardDescription().isBlank()) {
            lines.add("Reward: " + entry.rewardDescription());
        } else if (entry.rewardLabel() != null && !entry.rewardLabel().isBlank()) {
            lines.add("Reward band: " + entry.rewardLabel());
        } else {
            lines.add("No placement reward currently.");
        }
        return lines;
    }

    /**
     * Lectern text that follows the same state order as buildRewardStatusItem. In the claimable
     * case it also reports total steps, and the cycle-running note is added after the reason.
     */
    private List<String> buildRewardStatusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Monthly Reward Status");
        lines.add("");

        if (loading) {
            lines.add("Checking your monthly rewards...");
            return lines;
        }

        if (rewardStatus == null || !rewardStatus.available()) {
            lines.add(rewardStatus == null || rewardStatus.reason() == null || rewardStatus.reason().isBlank()
                ? "Monthly reward status is unavailable."
                : rewardStatus.reason());
            return lines;
        }

        lines.add("Month: " + rewardStatus.monthLabel());
        if (!rewardStatus.enabled()) {
            lines.add("This server is not participating in the monthly leaderboard.");
            return lines;
        }

        if (rewardStatus.claimed() || rewardStatus.alreadyClaimed()) {
            lines.add("Already claimed.");
            if (rewardStatus.reward() != null) {
                lines.add("Reward: " + rewardLabelForStatus(rewardStatus));
            }
            lines.add("Open this screen again to review older months.");
            return lines;
        }

        if (rewardStatus.eligible() && rewardStatus.cycleComplete() && rewardStatus.reward() != null) {
            if (rewardStatus.rank() > 0) {
                lines.add("Placement: #" + rewardStatus.rank());
            }
            lines.add("Steps: " + formatNumber(rewardStatus.totalSteps()));
            lines.add("Reward: " + rewardLabelForStatus(rewardStatus));
            lines.add("");
            lines.add("Open Claim My Rewards to claim it.");
            return lines;
        }

        lines.add(rewardStatus.reason() == null || rewardStatus.reason().isBlank()
            ? "No monthly reward is available right now."
            : rewardStatus.reason());
        if (!rewardStatus.cycleComplete()) {
            lines.add("Rewards unlock after the month ends.");
        }
        lines.add("Open Claim My Rewards to review earlier months.");
        return lines;
    }

    /**
     * Detail text for a clicked standing. When neither a reward description nor a band label is
     * present, it prints "Reward: No placement reward".
     */
    private List<String> buildStandingDetailLines(LeaderboardEntry entry) {
        List<String> lines = new ArrayList<>();
        lines.add("Monthly Leaderboard");
        lines.add("");
        lines.add("Player: " + entry.minecraftUsername());
        lines.add("Placement: #" + entry.rank());
        lines.add("Steps: " + formatNumber(entry.totalSteps()));
        if (entry.rewardDescription() != null && !entry.rewardDescription().isBlank()) {
            lines.add("Reward: " + entry.rewardDescription());
        } else if (entry.rewardLabel() != null && !entry.rewardLabel().isBlank()) {
            lines.add("Reward band: " + entry.rewardLabel());
        } else {
            lines.add("Reward: No placement reward");
        }
        return lines;
    }

    /**
     * Detail text for a clicked tier. Unlike the item lore, the description goes in as a single
     * line, and an empty label reads "Unnamed Tier".
     */
    private List<String> buildRewardTierDetailLines(MonthlyRewardTier tier) {
        List<String> lines = new ArrayList<>();
        lines.add("Placement Reward");
        lines.add("");
        lines.add("Tier: " + (tier.label() == null || tier.label().isBlank() ? "Unnamed Tier" : tier.label()));
        lines.add("Placements: " + placementRangeLabel(tier.startRank(), tier.endRank()));
        if (tier.description() != null && !tier.description().isBlank()) {
            lines.add("Reward: " + tier.description());
        } else {
            lines.add("Reward: No player-facing description set.");
        }
        lines.add("Players claim these after the month is finalized.");
        return lines;
    }

    /**
     * Turns text lines into gray lore. Null lines are skipped, blank lines stay as empty spacers,
     * and every other line is wrapped to 34 characters with at most 5 lines each.
     */
    private static List<Component> toLore(List<String> lines) {
        List<Component> lore = new ArrayList<>();
        if (lines == null) {
            return lore;
        }
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            if (line.isBlank()) {
                lore.add(loreLine(""));
                continue;
            }
            for (String wrapped : wrapText(line, 34, 5)) {
                lore.add(loreLine(wrapped));
            }
        }
        return lore;
    }

    /**
     * Greedy word wrap. Line breaks and runs of whitespace collapse to single spaces first. A word
     * longer than width gets its own line unbroken. Text beyond maxLines is dropped without any
     * marker. Example: "one two three" with width 7 gives "one two" (exactly 7) and "three".
     */
    private static List<String> wrapText(String text, int width, int maxLines) {
        String cleaned = text == null ? "" : text.trim();
        if (cleaned.isBlank()) {
            return List.of("");
        }

        cleaned = cleaned.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();

        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : cleaned.split(" ")) {
            if (word.isBlank()) {
                continue;
            }
            if (current.length() == 0) {
                current.append(word);
            } else if (current.length() + 1 + word.length() <= width) {
                current.append(' ').append(word);
            } else {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            }
            // Stops once maxLines lines are complete; the word just buffered in current is then
            // dropped by the size check below.
            if (lines.size() >= maxLines) {
                break;
            }
        }
        if (lines.size() < maxLines && current.length() > 0) {
            lines.add(current.toString());
        }
        // Falls back to the whole cleaned text as one line if nothing was collected, as happens
        // with a maxLines of zero.
        return lines.isEmpty() ? List.of(cleaned) : lines;
    }

    private static Component loreLine(String text) {
        // Lore renders italic by default in Minecraft, so italic is turned off explicitly and the
        // text is drawn gray.
        return Component.literal(text).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false));
    }

    private static String formatNumber(long value) {
        // Locale.US fixes the grouping separator regardless of server locale: 1234567 becomes
        // "1,234,567".
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Parses an ISO-8601 offset timestamp and formats the time left. A blank or unparseable value
     * falls back to a generic phrase, and a past or current time reads "less than 1m".
     */
    private static String formatRemaining(String periodEndsAt) {
        if (periodEndsAt == null || periodEndsAt.isBlank()) {
            return "the end of the month";
        }

        try {
            Duration remaining = Duration.between(
                OffsetDateTime.now().toInstant(),
                OffsetDateTime.parse(periodEndsAt).toInstant()
            );
            if (remaining.isNegative() || remaining.isZero()) {
                return "less than 1m";
            }

            // Example: 3210 minutes gives 2 days, (3210 % 1440) / 60 = 5 hours, so "2d 5h"; 45
            // minutes gives "45m".
            long totalMinutes = remaining.toMinutes();
            long days = totalMinutes / (24 * 60);
            long hours = (totalMinutes % (24 * 60)) / 60;
            long minutes = totalMinutes % 60;

            if (days > 0) {
                return days + "d " + hours + "h";
            }
            if (hours > 0) {
                return hours + "h " + minutes + "m";
            }
            // A positive remainder under one minute truncates to 0 minutes and is shown as "1m".
            return Math.max(1, minutes) + "m";
        } catch (Exception ignored) {
            return "the end of the month";
        }
    }

    /**
     * Both ranks nonpositive, including the -1 parse defaults, means "Unranked". Equal ranks give
     * one "#5", and otherwise a span such as "#4 - #10".
     */
    private static String placementRangeLabel(int startRank, int endRank) {
        if (startRank <= 0 && endRank <= 0) {
            return "Unranked";
        }
        if (startRank == endRank) {
            return "#" + startRank;
        }
        return "#" + startRank + " - #" + endRank;
    }

    /**
     * Prefers the reward description, then its label, then the placement range; a missing reward
     * reads "No reward".
     */
    private String rewardLabelForStatus(MonthlyRewardStatus status) {
        if (status.reward() == null) {
            return "No reward";
        }
        if (status.reward().description() != null && !status.reward().description().isBlank()) {
            return status.reward().description();
        }
        if (status.reward().label() != null && !status.reward().label().isBlank()) {
            return status.reward().label();
        }
        return placementRangeLabel(status.reward().startRank(), status.reward().endRank());
    }

    /**
     * Looks up the item by id, with the caller's fallback (emerald for tiers) standing in when the
     * id doesn't resolve to an item.
     */
    private static net.minecraft.world.item.Item resolveRewardItem(String itemId, net.minecraft.world.item.Item fallback) {
        return ElveLiaMinecraftCompat.resolveItem(itemId, fallback);
    }

    /**
     * Returns -1 when the status element is hidden. A valid configured slot wins. Otherwise the
     * middle content slot is used, for example index 14 of 28 slots, or the container's center
     * slot when there are no content slots.
     */
    private int statusSlot(List<Integer> contentSlots) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, "status", true)) {
            return -1;
        }
        int fallback = contentSlots.isEmpty() ? ElveLiaScreenSizing.centerContentSlot(inventory) : contentSlots.get(contentSlots.size() / 2);
        int configured = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, "status", fallback);
        if (ElveLiaScreenSizing.isValidSlot(inventory, configured)) {
            return configured;
        }
        return ElveLiaScreenSizing.isValidSlot(inventory, fallback) ? fallback : -1;
    }

    /**
     * Candidate slots are the first min(page size, container size) slots in ascending order, which
     * is also the fill order for list items. Slots of visible layout elements are excluded, and
     * the status slot only while it is reserved. Background-configured slots are excluded too. If
     * nothing is left, the background exclusion is dropped, so items may cover background slots
     * but never control slots.
     */
    private List<Integer> contentSlots(boolean reserveStatusSlot) {
        int maxContentSlots = Math.min(ElveLiaScreenSizing.pageSize(inventory), inventory.getContainerSize());
        if (maxContentSlots <= 0) {
            return List.of();
        }

        Set<Integer> controlSlots = new HashSet<>();
        for (String key : ElveLiaUiLayoutConfig.getElementKeys(SCREEN_KEY)) {
            if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
                continue;
            }
            // When the status item isn't drawn, its configured slot becomes free for list items.
            if ("status".equals(key) && !reserveStatusSlot) {
                continue;
            }

            int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, -1);
            if (slot >= 0 && slot < maxContentSlots) {
                controlSlots.add(slot);
            }
        }

        Set<Integer> blockedByBackground = new HashSet<>();
        for (Integer slot : ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(SCREEN_KEY).keySet()) {
            if (slot != null && slot >= 0 && slot < maxContentSlots) {
                blockedByBackground.add(slot);
            }
        }

        List<Integer> preferred = new ArrayList<>();
        for (int slot = 0; slot < maxContentSlots; slot++) {
            if (!controlSlots.contains(slot) && !blockedByBackground.contains(slot)) {
                preferred.add(slot);
            }
        }
        if (!preferred.isEmpty()) {
            return preferred;
        }

        List<Integer> fallback = new ArrayList<>();
        for (int slot = 0; slot < maxContentSlots; slot++) {
            if (!controlSlots.contains(slot)) {
                fallback.add(slot);
            }
        }
        return fallback;
    }

    /**
     * A blank body or one starting with "Error:" becomes an exception, which fails the whole load
     * in loadData. Missing fields fall back to false, 0, empty text or -1. monthLabel falls back
     * to the raw month value, and array elements that are not objects are skipped.
     */
    private static MonthlyLeaderboardData parseLeaderboard(String json) {
        if (json == null || json.isBlank()) {
            throw new RuntimeException("Empty monthly leaderboard response.");
        }

        if (json.startsWith("Error:")) {
            throw new RuntimeException(json);
        }

        // getAsJsonObject throws if the body is valid JSON but not an object; loadData reports
        // that the same way as any other load failure.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        boolean enabled = root.has("enabled") && root.get("enabled").getAsBoolean();
        String month = root.has("month") ? root.get("month").getAsString() : "";
        String monthLabel = root.has("month_label") ? root.get("month_label").getAsString() : month;
        boolean isCompletedMonth = root.has("is_completed_month") && root.get("is_completed_month").getAsBoolean();
        boolean isFinalizedSnapshot = root.has("is_finalized_snapshot") && root.get("is_finalized_snapshot").getAsBoolean();
        String periodEndsAt = root.has("period_ends_at") ? root.get("period_ends_at").getAsString() : "";
        String tieBreakerLabel = root.has("tie_breaker_label") && !root.get("tie_breaker_label").isJsonNull()
            ? root.get("tie_breaker_label").getAsString()
            : "";
        int totalPlayers = root.has("total_players") ? root.get("total_players").getAsInt() : 0;

        PlayerQualification playerQualification = null;
        // The qualification stays null unless the response holds an object here; every reader of
        // it checks for null first.
        if (root.has("player_qualification") && root.get("player_qualification").isJsonObject()) {
            JsonObject qualificationObj = root.getAsJsonObject("player_qualification");
            playerQualification = new PlayerQualification(
                qualificationObj.has("qualified") && qualificationObj.get("qualified").getAsBoolean(),
                qualificationObj.has("regular_claim_count") ? qualificationObj.get("regular_claim_count").getAsInt() : 0,
                qualificationObj.has("synced_steps") ? qualificationObj.get("synced_steps").getAsLong() : 0L,
                qualificationObj.has("reason") && !qualificationObj.get("reason").isJsonNull()
                    ? qualificationObj.get("reason").getAsString()
                    : null
            );
        }

        List<LeaderboardEntry> items = new ArrayList<>();
        if (root.has("items") && root.get("items").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("items")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                // A missing rank becomes 0 and a missing username "unknown". Reward ranks use -1
                // as the absent marker, so that placementRangeLabel prints "Unranked" for them.
                items.add(new LeaderboardEntry(
                    item.has("rank") ? item.get("rank").getAsInt() : 0,
                    item.has("minecraft_username") ? item.get("minecraft_username").getAsString() : "unknown",
                    item.has("total_steps") ? item.get("total_steps").getAsLong() : 0L,
                    item.has("reward_label") && !item.get("reward_label").isJsonNull() ? item.get("reward_label").getAsString() : null,
                    item.has("reward_description") && !item.get("reward_description").isJsonNull() ? item.get("reward_description").getAsString() : null,
                    item.has("reward_start_rank") && !item.get("reward_start_rank").isJsonNull() ? item.get("reward_start_rank").getAsInt() : -1,
                    item.has("reward_end_rank") && !item.get("reward_end_rank").isJsonNull() ? item.get("reward_end_rank").getAsInt() : -1,
                    item.has("reward_item_id") && !item.get("reward_item_id").isJsonNull() ? item.get("reward_item_id").getAsString() : null
                ));
            }
        }

        List<MonthlyRewardTier> rewards = new ArrayList<>();
        if (root.has("rewards") && root.get("rewards").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("rewards")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject reward = element.getAsJsonObject();
                // A missing label becomes empty text, which buildRewardTierItem and the detail
                // text treat as unnamed.
                rewards.add(new MonthlyRewardTier(
                    reward.has("start_rank") ? reward.get("start_rank").getAsInt() : -1,
                    reward.has("end_rank") ? reward.get("end_rank").getAsInt() : -1,
                    reward.has("label") ? reward.get("label").getAsString() : "",
                    reward.has("description") && !reward.get("description").isJsonNull() ? reward.get("description").getAsString() : null,
                    reward.has("item_id") && !reward.get("item_id").isJsonNull() ? reward.get("item_id").getAsString() : null
                ));
            }
        }

        return new MonthlyLeaderboardData(
            enabled,
            month,
            monthLabel,
            isCompletedMonth,
            isFinalizedSnapshot,
            periodEndsAt,
            tieBreakerLabel,
            totalPlayers,
            playerQualification,
            items,
            rewards
        );
    }

    /**
     * Parses the per-player reward status and sets available to true, which tells a real response
     * apart from the placeholders built by unavailable. A missing or null rank becomes -1, so no
     * placement line is shown.
     */
    private static MonthlyRewardStatus parseRewardStatus(String json) {
        if (json == null || json.isBlank()) {
            throw new RuntimeException("Empty monthly reward status response.");
        }

        if (json.startsWith("Error:")) {
            throw new RuntimeException(json);
        }

        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        MonthlyRewardTier reward = null;
        // reward stays null unless an object is present, and the claimable branch of the reward
        // header requires it to be non-null.
        if (obj.has("reward") && obj.get("reward").isJsonObject()) {
            JsonObject rewardObj = obj.getAsJsonObject("reward");
            reward = new MonthlyRewardTier(
                rewardObj.has("start_rank") ? rewardObj.get("start_rank").getAsInt() : -1,
                rewardObj.has("end_rank") ? rewardObj.get("end_rank").getAsInt() : -1,
                rewardObj.has("label") ? rewardObj.get("label").getAsString() : "",
                rewardObj.has("description") && !rewardObj.get("description").isJsonNull() ? rewardObj.get("description").getAsString() : null,
                rewardObj.has("item_id") && !rewardObj.get("item_id").isJsonNull() ? rewardObj.get("item_id").getAsString() : null
            );
        }

        return new MonthlyRewardStatus(
            true,
            obj.has("enabled") && obj.get("enabled").getAsBoolean(),
            obj.has("month") ? obj.get("month").getAsString() : "",
            obj.has("month_label") ? obj.get("month_label").getAsString() : "Monthly reward",
            obj.has("cycle_complete") && obj.get("cycle_complete").getAsBoolean(),
            obj.has("eligible") && obj.get("eligible").getAsBoolean(),
            obj.has("claimed") && obj.get("claimed").getAsBoolean(),
            obj.has("already_claimed") && obj.get("already_claimed").getAsBoolean(),
            obj.has("rank") && !obj.get("rank").isJsonNull() ? obj.get("rank").getAsInt() : -1,
            obj.has("total_steps") ? obj.get("total_steps").getAsLong() : 0L,
            obj.has("reason") && !obj.get("reason").isJsonNull() ? obj.get("reason").getAsString() : null,
            reward
        );
    }

    /**
     * The two lists the menu can page through; the toggle control flips between them and resets to
     * the first page.
     */
    private enum ViewMode {
        STANDINGS("Standings"),
        REWARDS("Rewards");

        private final String displayLabel;

        ViewMode(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        public String displayLabel() {
            return displayLabel;
        }
    }

    /**
     * Carries both results across the thread hop, so one server-thread callback applies the
     * leaderboard and the reward status together.
     */
    private record LoadedData(
        MonthlyLeaderboardData leaderboard,
        MonthlyRewardStatus rewardStatus
    ) {
    }

    /**
     * Parsed leaderboard response. items holds at most the fetched standings, while totalPlayers
     * is the backend's full count; the two may differ.
     */
    private record MonthlyLeaderboardData(
        boolean enabled,
        String month,
        String monthLabel,
        boolean isCompletedMonth,
        boolean isFinalizedSnapshot,
        String periodEndsAt,
        String tieBreakerLabel,
        int totalPlayers,
        PlayerQualification playerQualification,
        List<LeaderboardEntry> items,
        List<MonthlyRewardTier> rewards
    ) {
    }

    /**
     * Null inside the leaderboard data when the response carries no qualification object.
     */
    private record PlayerQualification(
        boolean qualified,
        int regularClaimCount,
        long syncedSteps,
        String reason
    ) {
    }

    /**
     * One listed standing. rewardStartRank and rewardEndRank are -1 when the backend gave none.
     */
    private record LeaderboardEntry(
        int rank,
        String minecraftUsername,
        long totalSteps,
        String rewardLabel,
        String rewardDescription,
        int rewardStartRank,
        int rewardEndRank,
        String rewardItemId
    ) {
    }

    /**
     * A placement reward band. startRank and endRank are -1 when absent, which placementRangeLabel
     * prints as "Unranked".
     */
    private record MonthlyRewardTier(
        int startRank,
        int endRank,
        String label,
        String description,
        String itemId
    ) {
    }

    /**
     * Per-player reward status. available is false only for placeholders from unavailable, whose
     * reason holds the text shown on the reward header.
     */
    private record MonthlyRewardStatus(
        boolean available,
        boolean enabled,
        String month,
        String monthLabel,
        boolean cycleComplete,
        boolean eligible,
        boolean claimed,
        boolean alreadyClaimed,
        int rank,
        long totalSteps,
        String reason,
        MonthlyRewardTier reward
    ) {
        /**
         * Builds a placeholder with every flag false, rank -1 and no reward, so the reward header
         * takes its unavailable branch and shows the message as its reason.
         */
        private static MonthlyRewardStatus unavailable(String message) {
            return new MonthlyRewardStatus(
                false,
                false,
                "",
                "Monthly reward status unavailable",
                false,
                false,
                false,
                false,
                -1,
                0L,
                message,
                null
            );
        }
    }
}
