/*
 * Shows a chest menu in which a viewer pages through a target player's monthly leaderboard reward
 * records, one month at a time, and claims a reward that is ready. Loading and claiming run
 * backend calls on a small shared thread pool, then hop back to the server thread, where results
 * are dropped if the viewer has moved to another menu. Page flips, refreshes and finished loads
 * all redraw through buildPage, which clears and refills every slot from history, selectedIndex
 * and loading. Clicks on menu slots map to configured controls and never move items; a finished
 * claim runs the reward's commands, reports in a lectern and reloads history.
 */
package com.elvelia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

public class ElveLiaMonthlyClaimRewardsScreenHandler extends ChestMenu {
    /**
     * Default row count passed to ElveLiaScreenSizing.rowsFor together with SCREEN_KEY; the row
     * count actually used comes back from that call.
     */
    private static final int ROWS = 6;
    /**
     * Key under which every layout lookup for this menu is made: slots, items, labels, visibility,
     * help text and background.
     */
    private static final String SCREEN_KEY = "monthly_claim_rewards_menu";
    /**
     * Static, so all open instances share it: at most two backend calls run at once and further
     * tasks wait in the queue. The threads are daemons, so they do not keep the JVM alive on
     * shutdown.
     */
    private static final ExecutorService BACKEND_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "elvelia-monthly-claim-ui");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Same container object that was passed to super, so items set here appear in the menu's
     * slots.
     */
    private final SimpleContainer inventory;
    /**
     * The cast means this menu can only be built from a ServerPlayer's inventory.
     */
    private final ServerPlayer viewer;
    /**
     * Whose rewards are fetched and claimed; it may differ from the viewer, which is why every
     * click first checks access for this name.
     */
    private final String targetPlayer;

    /**
     * Always replaced as a whole, never edited in place, so it may hold an immutable List.of
     * value.
     */
    private List<MonthlyRewardStatus> history = new ArrayList<>();
    /**
     * While true, buildPage shows only the loading item and hides Previous and Next, and
     * claimReward refuses to start.
     */
    private boolean loading = true;
    /**
     * May point past the end after a reload; currentStatus and resolveSelectedIndex clamp it
     * before use.
     */
    private int selectedIndex = 0;
    /**
     * Slot that holds the clickable reward preview, or -1 when none was placed; reset on every
     * redraw.
     */
    private int claimSlot = -1;
    /**
     * Month the viewer last looked at or tried to claim, kept across reloads so the same month is
     * selected again afterwards.
     */
    private String preferredMonth;

    public ElveLiaMonthlyClaimRewardsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer) {
        this(syncId, playerInventory, targetPlayer, ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
    }

    private ElveLiaMonthlyClaimRewardsScreenHandler(
            int syncId,
            Inventory playerInventory,
            String targetPlayer,
            int rows
    ) {
        // The container is sized rows * 9, for example 54 slots when rows is 6, and the menu type
        // is chosen to match that row count.
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        this.inventory = (SimpleContainer) getContainer();
        this.viewer = (ServerPlayer) playerInventory.player;
        this.targetPlayer = targetPlayer;
        buildPage();
        // Starts the first fetch; the constructor returns with the loading page shown long before
        // the backend answers.
        loadRewardHistory();
    }

    /**
     * Clears history and shows the loading page at once, then fetches up to twelve months in the
     * background and redraws when the answer arrives. Refresh, each finished claim and the
     * constructor all come through here.
     */
    private void loadRewardHistory() {
        loading = true;
        history = new ArrayList<>();
        buildPage();

        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // Runs on a pool thread; checked exceptions are wrapped so that
                        // supplyAsync completes exceptionally and whenComplete sees an error.
                        return parseRewardHistory(BackendClient.getMonthlyLeaderboardHistoryForPlayer(targetPlayer, 12, true, false));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, BACKEND_EXECUTOR)
                .whenComplete((result, error) -> viewer.level().getServer().execute(() -> {
                    // A viewer who has opened another menu in the meantime gets nothing; this
                    // stale menu is not redrawn.
                    if (viewer.containerMenu != this) {
                        return;
                    }

                    loading = false;
                    if (error != null) {
                        // supplyAsync wraps a thrown exception in a CompletionException, so one
                        // getCause step reaches the RuntimeException thrown above.
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        history = List.of(MonthlyRewardStatus.unavailable(ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage())));
                        selectedIndex = 0;
                        buildPage();
                        return;
                    }

                    // An empty or missing list becomes a single unavailable entry, so the page
                    // always has one status to show.
                    history = (result == null || result.isEmpty())
                            ? List.of(MonthlyRewardStatus.unavailable("Monthly reward history is unavailable."))
                            : result;
                    // Chosen only after history is set, since resolveSelectedIndex searches the
                    // new list.
                    selectedIndex = resolveSelectedIndex();
                    buildPage();
                }));
    }

    /**
     * Picks the month to show after a load: the remembered preferredMonth if it is still in the
     * list, else the first claimable month, else the old index clamped into range. Example with
     * three entries, no preferred match and only index 1 claimable: returns 1.
     */
    private int resolveSelectedIndex() {
        if (history.isEmpty()) {
            return 0;
        }
        if (preferredMonth != null && !preferredMonth.isBlank()) {
            for (int index = 0; index < history.size(); index++) {
                if (preferredMonth.equals(history.get(index).month())) {
                    return index;
                }
            }
        }
        for (int index = 0; index < history.size(); index++) {
            if (isClaimable(history.get(index))) {
                return index;
            }
        }
        // With no match at all, an old index of 5 and three entries gives min(5, 2) = 2, and a
        // negative index gives 0.
        return Math.max(0, Math.min(selectedIndex, history.size() - 1));
    }

    /**
     * Never returns null: an empty list yields an unavailable placeholder, and an out-of-range
     * index is clamped the same way as in resolveSelectedIndex.
     */
    private MonthlyRewardStatus currentStatus() {
        if (history.isEmpty()) {
            return MonthlyRewardStatus.unavailable("Monthly reward history is unavailable.");
        }
        int safeIndex = Math.max(0, Math.min(selectedIndex, history.size() - 1));
        return history.get(safeIndex);
    }

    /**
     * Rebuilds the whole page from the current fields; callers change state first and call this
     * last. Nothing from the previous draw survives, so stale controls cannot linger.
     */
    private void buildPage() {
        inventory.clearContent();
        // Reset before drawing so a preview from an earlier draw cannot stay clickable once the
        // month is no longer claimable.
        claimSlot = -1;
        ElveLiaUiLayoutConfig.fillInventoryBackground(
                inventory,
                SCREEN_KEY,
                ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER),
                false
        );

        MonthlyRewardStatus status = currentStatus();
        // Exactly one of three centre pieces is drawn: the loading clock, the claimable preview
        // with a Claim button, or a summary of why nothing can be claimed.
        if (loading) {
            placeStatus(statusItem("status", "Loading...", 0xAAAAAA, Items.CLOCK, List.of("Checking your monthly reward history...")));
        } else if (isClaimable(status)) {
            // The preview defaults to the centre content slot, the same default as the status
            // item; only one of them is placed per draw.
            int slot = ElveLiaUiLayoutConfig.getSlot(
                    SCREEN_KEY,
                    "reward_preview",
                    ElveLiaScreenSizing.centerContentSlot(inventory)
            );
            ItemStack stack = buildClaimableRewardItem(status);
            // If the preview is hidden or its slot is out of range, claimSlot stays -1 and only
            // the Claim Reward control can start a claim.
            if (ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, "reward_preview", true)
                    && ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
                inventory.setItem(slot, stack);
                claimSlot = slot;
            }
            placeControl("claim_reward", Items.EMERALD_BLOCK, "Claim Reward", 0x55FF55);
        } else {
            placeStatus(buildStatusSummaryItem(status));
        }

        // Previous appears only when there is a month before the selected one; with three entries
        // and index 0, only Next is drawn.
        if (!loading && history.size() > 1 && selectedIndex > 0) {
            placeControl("prev", Items.ARROW, "Previous", 0xAAAAAA);
        }

        // The page control shows the selected month's label, or "Month" when that label is blank.
        placeControl("page", Items.PAPER, currentStatus().monthLabel().isBlank() ? "Month" : currentStatus().monthLabel(), 0xCCCCCC);
        placeControl("back", Items.BOOK, "Back", 0xFFFFFF);
        placeControl("refresh", Items.COMPASS, "Refresh", 0x55FFFF);

        if (!loading && history.size() > 1 && selectedIndex < history.size() - 1) {
            placeControl("next", Items.ARROW, "Next", 0xAAAAAA);
        }

        // Marks the container dirty and pushes the new slot contents to the client straight away.
        inventory.setChanged();
        broadcastChanges();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // A failed access check drops the click with no further handling.
        if (!ElveLiaScreens.ensureTargetPlayerAccess(serverPlayer, targetPlayer)) {
            return;
        }
        // Clicks outside the menu container, such as the player's own inventory, go to vanilla
        // handling, except shift-clicks and gathers. Menu slots never do, so items cannot be
        // taken from the menu.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }

        // Status is read fresh on each click so a claim always uses the month currently shown.
        MonthlyRewardStatus status = currentStatus();
        // claimSlot is -1 when no preview exists, and slot is non-negative here, so this branch
        // needs a placed preview.
        if (slot == claimSlot && isClaimable(status)) {
            claimReward(serverPlayer, status);
            return;
        }

        // Maps the clicked slot back to a control key through the layout configuration.
        String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
        if ("claim_reward".equals(control) && isClaimable(status)) {
            claimReward(serverPlayer, status);
            return;
        }
        // The new month is remembered so that a later refresh or claim reload comes back to it.
        if ("prev".equals(control) && selectedIndex > 0) {
            selectedIndex--;
            preferredMonth = currentStatus().month();
            buildPage();
            return;
        }
        if ("next".equals(control) && selectedIndex < history.size() - 1) {
            selectedIndex++;
            preferredMonth = currentStatus().month();
            buildPage();
            return;
        }
        // Refresh keeps preferredMonth, so the same month is selected again once the reload
        // finishes.
        if ("refresh".equals(control)) {
            loadRewardHistory();
            return;
        }
        if ("back".equals(control)) {
            // The lambda is the fallback ElveLiaNav uses if it has nothing to go back to.
            ElveLiaNav.goBack(serverPlayer, () -> ElveLiaScreens.openMonthlyLeaderboard(serverPlayer, targetPlayer));
        }
    }

    /**
     * Re-checks the month against the backend, claims it, runs the reward's commands and shows the
     * outcome in a lectern. Every outcome seen while the viewer stays in this menu ends with
     * loadRewardHistory.
     */
    private void claimReward(ServerPlayer serverPlayer, MonthlyRewardStatus status) {
        if (loading || !isClaimable(status)) {
            return;
        }

        // Sent before any backend call, so the viewer gets feedback even if the claim later fails.
        serverPlayer.sendSystemMessage(Component.literal("Claiming monthly reward..."));
        // Set here so the reload after the claim selects this month again.
        preferredMonth = status.month();

        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // The status is fetched again because the copy on screen may be stale.
                        MonthlyRewardStatus latest = parseRewardStatus(
                                BackendClient.getMonthlyLeaderboardRewardStatusForPlayer(targetPlayer, status.month())
                        );
                        // A month already claimed is not claimed again; it comes back flagged
                        // alreadyClaimed, which the result handler reports instead of running
                        // commands.
                        if (latest.claimed()) {
                            return latest.withAlreadyClaimed(true);
                        }
                        // Each of these throws becomes the error shown to the viewer, using the
                        // backend's reason when it gave one.
                        if (!latest.cycleComplete()) {
                            throw new IllegalStateException(
                                    latest.reason() != null && !latest.reason().isBlank()
                                            ? latest.reason()
                                            : "Monthly leaderboard rewards unlock after the month ends."
                            );
                        }
                        if (!latest.eligible() || latest.reward() == null) {
                            throw new IllegalStateException(
                                    latest.reason() != null && !latest.reason().isBlank()
                                            ? latest.reason()
                                            : "No monthly leaderboard reward is available right now."
                            );
                        }
                        // Only reached when the fresh status is complete, eligible, unclaimed and
                        // has a reward.
                        return parseRewardStatus(BackendClient.claimMonthlyLeaderboardRewardForPlayer(targetPlayer, status.month()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, BACKEND_EXECUTOR)
                .whenComplete((claimedStatus, error) -> serverPlayer.level().getServer().execute(() -> {
                    // A player who left this menu sees no result, but a claim the backend recorded
                    // still runs its reward commands.
                    if (serverPlayer.containerMenu != this && (claimedStatus == null
                            || (claimedStatus.claimed() && claimedStatus.alreadyClaimed()) || claimedStatus.reward() == null)) {
                        return;
                    }

                    // Any backend or check failure lands here: the message is humanized, shown in
                    // a lectern, and history is reloaded.
                    if (error != null) {
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        ElveLiaLecternHelper.openLectern(
                                serverPlayer,
                                "Monthly Reward",
                                ElveLiaResultScreenHandler.toPagesFromLines(
                                        ElveLiaResultScreenHandler.toDisplayLines("Error: " + ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage()))
                                )
                        );
                        loadRewardHistory();
                        return;
                    }

                    // When no error occurred, supplyAsync produced a value, so this branch only
                    // catches a null result.
                    if (claimedStatus == null) {
                        ElveLiaLecternHelper.openLectern(
                                serverPlayer,
                                "Monthly Reward",
                                ElveLiaResultScreenHandler.toPagesFromLines(
                                        ElveLiaResultScreenHandler.toDisplayLines("Error: Could not resolve monthly reward status.")
                                )
                        );
                        loadRewardHistory();
                        return;
                    }

                    // Reports a month claimed before this click without running any reward
                    // commands.
                    if (claimedStatus.claimed() && claimedStatus.alreadyClaimed()) {
                        ElveLiaLecternHelper.openLectern(
                                serverPlayer,
                                "Monthly Reward",
                                ElveLiaResultScreenHandler.toPagesFromLines(
                                        ElveLiaResultScreenHandler.toDisplayLines("Monthly reward already claimed for " + claimedStatus.monthLabel() + ".")
                                )
                        );
                        loadRewardHistory();
                        return;
                    }

                    // The claim response must carry the reward again, since its commands come from
                    // this copy, not from the status on screen.
                    MonthlyRewardTier reward = claimedStatus.reward();
                    if (reward == null) {
                        ElveLiaLecternHelper.openLectern(
                                serverPlayer,
                                "Monthly Reward",
                                ElveLiaResultScreenHandler.toPagesFromLines(
                                        ElveLiaResultScreenHandler.toDisplayLines("Error: Monthly reward details were missing.")
                                )
                        );
                        loadRewardHistory();
                        return;
                    }

                    // Runs the reward's command strings with these placeholder values; placement
                    // and rank both receive the rank number.
                    ElveLiaChestScreenHandler
                            .executeRewardCommandsAsync(
                                    serverPlayer,
                                    targetPlayer,
                                    claimedStatus.totalSteps(),
                                    reward.rewards(),
                                    Map.of(
                                            "placement", String.valueOf(claimedStatus.rank()),
                                            "rank", String.valueOf(claimedStatus.rank()),
                                            "monthly_steps", String.valueOf(claimedStatus.totalSteps()),
                                            "month", claimedStatus.month()
                                    )
                            )
                            .whenComplete((ignored, commandError) -> serverPlayer.level().getServer().execute(() -> {
                                // A viewer who has left the menu gets no lectern and no reload
                                // once the commands finish.
                                if (serverPlayer.containerMenu != this) {
                                    return;
                                }

                                if (commandError != null) {
                                    Throwable cause = commandError.getCause() != null ? commandError.getCause() : commandError;
                                    ElveLiaLecternHelper.openLectern(
                                            serverPlayer,
                                            "Monthly Reward",
                                            ElveLiaResultScreenHandler.toPagesFromLines(
                                                    ElveLiaResultScreenHandler.toDisplayLines("Error: " + ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage()))
                                            )
                                    );
                                    loadRewardHistory();
                                    return;
                                }

                                // The success message uses the reward's display name and the month
                                // label from the claim response.
                                ElveLiaLecternHelper.openLectern(
                                        serverPlayer,
                                        "Monthly Reward",
                                        ElveLiaResultScreenHandler.toPagesFromLines(
                                                ElveLiaResultScreenHandler.toDisplayLines("Claimed " + rewardDisplayName(claimedStatus) + " for " + claimedStatus.monthLabel() + ".")
                                        )
                                );
                                loadRewardHistory();
                            }));
                }));
    }

    /**
     * A status is claimable only when all eight checks pass; the unavailable placeholder fails on
     * the first check.
     */
    private boolean isClaimable(MonthlyRewardStatus status) {
        return status != null
                && status.available()
                && status.enabled()
                && status.cycleComplete()
                && status.eligible()
                && !status.claimed()
                && !status.alreadyClaimed()
                && status.reward() != null;
    }

    /**
     * Builds the preview item: the reward's own item if it resolves, else an emerald block, with
     * lore listing month, placement, steps, claims and description.
     */
    private ItemStack buildClaimableRewardItem(MonthlyRewardStatus status) {
        MonthlyRewardTier reward = status.reward();
        ItemStack stack = menuItem(resolveRewardItem(reward != null ? reward.itemId() : null, Items.EMERALD_BLOCK), rewardDisplayName(status), 0x55FF55);
        List<Component> lore = new ArrayList<>();
        lore.add(loreLine("Month: " + status.monthLabel()));
        if (status.rank() > 0) {
            lore.add(loreLine("Placement: #" + status.rank()));
        }
        lore.add(loreLine("Steps: " + formatNumber(status.totalSteps())));
        // Regular claim count is listed only when qualification data exists and the count is above
        // zero.
        if (status.qualification() != null && status.qualification().regularClaimCount() > 0) {
            lore.add(loreLine("Regular reward claims: " + status.qualification().regularClaimCount()));
        }
        if (reward != null && reward.description() != null && !reward.description().isBlank()) {
            lore.add(loreLine("Reward: " + reward.description()));
        }
        lore.add(loreLine("Click to claim"));
        // Replaces any lore on the stack with the lines built here.
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Checks run in a fixed order, so the first reason that applies wins: unavailable, not
     * participating, already claimed, month not finished, ready, and finally nothing earned.
     */
    private ItemStack buildStatusSummaryItem(MonthlyRewardStatus status) {
        if (status == null || !status.available()) {
            return statusItem("status", "Monthly reward unavailable", 0xFF5555, Items.BARRIER, List.of(
                    status != null && status.reason() != null && !status.reason().isBlank()
                            ? status.reason()
                            : "Monthly reward status is unavailable."
            ));
        }

        if (!status.enabled()) {
            return statusItem("status", "Server not participating", 0xAAAAAA, Items.BARRIER, List.of("This server is not participating in the monthly leaderboard."));
        }
        // Either claim flag counts, so a month flagged alreadyClaimed by claimReward also shows as
        // claimed.
        if (status.claimed() || status.alreadyClaimed()) {
            List<String> lore = new ArrayList<>();
            lore.add("Month: " + status.monthLabel());
            lore.add("Already claimed.");
            if (status.reward() != null) {
                lore.add("Reward: " + rewardDisplayName(status));
            }
            return statusItem(
                    "status",
                    "Reward already claimed",
                    0x55FF55,
                    ElveLiaMinecraftCompat.resolveItem("minecraft:lime_dye", Items.PAPER),
                    lore
            );
        }
        // A backend reason replaces the default unlock text when present.
        if (!status.cycleComplete()) {
            return statusItem("status", "Rewards not ready yet", 0xFFAA00, Items.CLOCK, List.of(
                    status.reason() != null && !status.reason().isBlank()
                            ? status.reason()
                            : "Monthly leaderboard rewards unlock after the month ends."
            ));
        }
        if (status.eligible() && status.reward() != null) {
            return statusItem("status", "Monthly reward ready", 0x55FF55, Items.EMERALD_BLOCK, List.of("Your monthly reward is ready to claim."));
        }

        // Fallback for a finished, unclaimed month that is not eligible or has no reward tier.
        List<String> lore = new ArrayList<>();
        lore.add("Month: " + status.monthLabel());
        lore.add(status.reason() != null && !status.reason().isBlank()
                ? status.reason()
                : "You haven't earned any monthly rewards.");
        // The claim count is added only when qualification data exists and says the player did not
        // qualify.
        if (status.qualification() != null && !status.qualification().qualified()) {
            lore.add("Regular reward claims this month: " + status.qualification().regularClaimCount());
        }
        return statusItem("status", "No monthly rewards earned", 0xFF5555, Items.BARRIER, lore);
    }

    /**
     * Gives the stack a custom name in the given RGB colour through the shared UI text formatter.
     */
    private ItemStack menuItem(Item item, String label, int rgb) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        return stack;
    }

    /**
     * The key lets the layout config replace the fallback item and adjust display components; null
     * lore lines are skipped by toLore.
     */
    private ItemStack statusItem(String key, String label, int rgb, Item fallback, List<String> loreLines) {
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
        ItemStack stack = menuItem(item, label, rgb);
        stack.set(DataComponents.LORE, new ItemLore(toLore(loreLines)));
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        return stack;
    }

    /**
     * Silently skips an empty stack or an out-of-range slot instead of failing the redraw.
     */
    private void placeStatus(ItemStack stack) {
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, "status", ElveLiaScreenSizing.centerContentSlot(inventory));
        if (stack == null || stack.isEmpty() || !ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            return;
        }
        inventory.setItem(slot, stack);
    }

    /**
     * Draws one control from its layout entry; a hidden control or one whose slot is out of range
     * is left out.
     */
    private void placeControl(String key, Item fallback, String label, int rgb) {
        if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
            return;
        }
        // An unconfigured control falls back to slot 0.
        int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            return;
        }
        Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
        String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
        // A configured label of exactly "Month" is swapped for the passed label, which lets the
        // page control show the real month label.
        ItemStack stack = menuItem(item, resolvedLabel.equals("Month") ? label : resolvedLabel, rgb);
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
        ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
        inventory.setItem(slot, stack);
    }

    /**
     * Null input gives an empty list and null lines are dropped, so callers may pass lists built
     * from optional fields.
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
            lore.add(loreLine(line));
        }
        return lore;
    }

    /**
     * Lore text is gray and italic is turned off, since Minecraft draws custom lore in italics by
     * default.
     */
    private static Component loreLine(String text) {
        return Component.literal(text).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false));
    }

    /**
     * Uses US grouping, so 1234567 becomes "1,234,567" whatever the server's locale.
     */
    private static String formatNumber(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * An item id that is null or does not resolve gives the fallback item.
     */
    private static Item resolveRewardItem(String itemId, Item fallback) {
        return ElveLiaMinecraftCompat.resolveItem(itemId, fallback);
    }

    /**
     * Blank text and text starting with "Error:" both become exceptions, which loadRewardHistory
     * turns into an unavailable entry.
     */
    private static List<MonthlyRewardStatus> parseRewardHistory(String json) {
        if (json == null || json.isBlank()) {
            throw new RuntimeException("Empty monthly reward history response.");
        }
        if (json.startsWith("Error:")) {
            throw new RuntimeException(json);
        }

        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A missing or non-array items field gives an empty list, not an error; non-object entries
        // are skipped.
        JsonArray items = root.has("items") && root.get("items").isJsonArray() ? root.getAsJsonArray("items") : new JsonArray();
        List<MonthlyRewardStatus> parsed = new ArrayList<>();
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            parsed.add(parseRewardStatus(element.getAsJsonObject()));
        }
        return parsed;
    }

    /**
     * Same blank and "Error:" rules as parseRewardHistory, for a single status answer.
     */
    private static MonthlyRewardStatus parseRewardStatus(String json) {
        if (json == null || json.isBlank()) {
            throw new RuntimeException("Empty monthly reward status response.");
        }
        if (json.startsWith("Error:")) {
            throw new RuntimeException(json);
        }

        return parseRewardStatus(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Missing keys fall back to defaults: false for flags, -1 for ranks, 0 for counts and steps,
     * null for optional text.
     */
    private static MonthlyRewardStatus parseRewardStatus(JsonObject obj) {
        MonthlyRewardTier reward = null;
        if (obj.has("reward") && obj.get("reward").isJsonObject()) {
            JsonObject rewardObj = obj.getAsJsonObject("reward");
            List<String> commands = new ArrayList<>();
            if (rewardObj.has("rewards") && rewardObj.get("rewards").isJsonArray()) {
                for (JsonElement command : rewardObj.getAsJsonArray("rewards")) {
                    if (command != null && command.isJsonPrimitive()) {
                        commands.add(command.getAsString());
                    }
                }
            }

            // Rank bounds default to -1 when absent; command entries that are not primitives are
            // skipped.
            reward = new MonthlyRewardTier(
                    rewardObj.has("start_rank") ? rewardObj.get("start_rank").getAsInt() : -1,
                    rewardObj.has("end_rank") ? rewardObj.get("end_rank").getAsInt() : -1,
                    rewardObj.has("label") ? rewardObj.get("label").getAsString() : "",
                    rewardObj.has("description") && !rewardObj.get("description").isJsonNull() ? rewardObj.get("description").getAsString() : null,
                    rewardObj.has("item_id") && !rewardObj.get("item_id").isJsonNull() ? rewardObj.get("item_id").getAsString() : null,
                    commands
            );
        }

        Qualification qualification = null;
        if (obj.has("qualification") && obj.get("qualification").isJsonObject()) {
            JsonObject qualificationObj = obj.getAsJsonObject("qualification");
            // A missing qualified flag reads as false, so an empty qualification object counts as
            // not qualified.
            qualification = new Qualification(
                    qualificationObj.has("qualified") && qualificationObj.get("qualified").getAsBoolean(),
                    qualificationObj.has("regular_claim_count") ? qualificationObj.get("regular_claim_count").getAsInt() : 0,
                    qualificationObj.has("synced_steps") ? qualificationObj.get("synced_steps").getAsLong() : 0L,
                    qualificationObj.has("reason") && !qualificationObj.get("reason").isJsonNull() ? qualificationObj.get("reason").getAsString() : null
            );
        }

        // available is always true for parsed entries; only the unavailable factory produces
        // false.
        return new MonthlyRewardStatus(
                true,
                obj.has("enabled") && obj.get("enabled").getAsBoolean(),
                obj.has("month") ? obj.get("month").getAsString() : "",
                obj.has("month_label") ? obj.get("month_label").getAsString() : "Monthly reward",
                obj.has("cycle_complete") && obj.get("cycle_complete").getAsBoolean(),
                obj.has("eligible") && obj.get("eligible").getAsBoolean(),
                obj.has("claimed") && obj.get("claimed").getAsBoolean(),
                obj.has("already_claimed") && obj.get("already_claimed").getAsBoolean(),
                obj.has("claimable") && obj.get("claimable").getAsBoolean(),
                obj.has("rank") && !obj.get("rank").isJsonNull() ? obj.get("rank").getAsInt() : -1,
                obj.has("total_steps") ? obj.get("total_steps").getAsLong() : 0L,
                obj.has("reason") && !obj.get("reason").isJsonNull() ? obj.get("reason").getAsString() : null,
                reward,
                qualification
        );
    }

    /**
     * Prefers the description, then the label, then a rank text. Example: ranks 4 and 10 give
     * "Places #4 - #10", and ranks 1 and 1 give "Place #1".
     */
    private static String rewardDisplayName(MonthlyRewardStatus status) {
        if (status.reward() == null) {
            return "Monthly Reward";
        }
        if (status.reward().description() != null && !status.reward().description().isBlank()) {
            return status.reward().description();
        }
        if (status.reward().label() != null && !status.reward().label().isBlank()) {
            return status.reward().label();
        }
        if (status.reward().startRank() == status.reward().endRank()) {
            return "Place #" + status.reward().startRank();
        }
        return "Places #" + status.reward().startRank() + " - #" + status.reward().endRank();
    }

    /**
     * One reward tier: the rank range it covers, display text, an optional item id for the
     * preview, and command strings run on claim.
     */
    private record MonthlyRewardTier(
            int startRank,
            int endRank,
            String label,
            String description,
            String itemId,
            List<String> rewards
    ) {
    }

    /**
     * Qualification data for a month; regularClaimCount feeds the lore in buildClaimableRewardItem
     * and buildStatusSummaryItem.
     */
    private record Qualification(
            boolean qualified,
            int regularClaimCount,
            long syncedSteps,
            String reason
    ) {
    }

    /**
     * One month's reward state as parsed from the backend, or as built by unavailable; the menu
     * reads these fields to decide what to draw and whether a claim may start.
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
            boolean claimable,
            int rank,
            long totalSteps,
            String reason,
            MonthlyRewardTier reward,
            Qualification qualification
    ) {
        /**
         * Every flag is false and rank is -1, so isClaimable rejects it and the summary shows
         * message as its lore.
         */
        private static MonthlyRewardStatus unavailable(String message) {
            return new MonthlyRewardStatus(false, false, "", "Monthly reward status unavailable", false, false, false, false, false, -1, 0L, message, null, null);
        }

        /**
         * Copies every field and replaces only alreadyClaimed; claimReward uses it to mark a month
         * found claimed during the fresh check.
         */
        private MonthlyRewardStatus withAlreadyClaimed(boolean value) {
            return new MonthlyRewardStatus(
                    available,
                    enabled,
                    month,
                    monthLabel,
                    cycleComplete,
                    eligible,
                    claimed,
                    value,
                    claimable,
                    rank,
                    totalSteps,
                    reason,
                    reward,
                    qualification
            );
        }
    }
}
