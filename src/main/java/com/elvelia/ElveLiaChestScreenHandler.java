/*
 * Runs chest menus whose controls and slots come from a per-screen layout. The constructor picks a
 * row count, then either draws the controls at once or, for the three list screens, calls load,
 * which fetches entries on a worker pool and redraws on the server thread. Each click is checked
 * for access again. It is then routed to a listed entry, which claims a reward, or to a control
 * name in onControl, which opens other screens or runs backend calls through
 * sendBackendWithCallback. The static helpers parse backend JSON into tiers and day steps, claim
 * daily rewards and run their commands on the server thread; the auto-claim service calls them
 * too.
 */
package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The layout-driven chest menus (player menu, admin menus, claim screens), one class with a
 * per-screen switch, plus the shared daily-reward and backend helpers the other screens use.
 */
public class ElveLiaChestScreenHandler extends ChestMenu {
    /**
     * The link target that sendDashboardLink sends for both dashboard controls.
     */
    private static final String DASHBOARD_URL = "https://dashboard.example";
    /**
     * Screens that need admin access on every click; all other screens are checked against their
     * target player instead.
     */
    private static final Set<String> ADMIN_SCREENS = Set.of("action_menu", "control_center", "settings_menu", "rewards_menu");
    /**
     * Screens filled by load with fetched, paged entries; buildPage draws their status elements
     * itself instead of treating them as controls.
     */
    private static final Set<String> LIST_SCREENS = Set.of("claim_rewards_menu", "claim_status_menu", "auto_claim_menu");
    /**
     * Matches the "status - {json}" form left once the Error: marker is stripped; DOTALL lets a
     * JSON body that spans several lines still match.
     */
    private static final Pattern STATUS_BODY = Pattern.compile("^(\\d{3}) - (\\{.*})$", Pattern.DOTALL);
    /** Daemon threads, so backend waits stay off the server thread and never keep the JVM alive. */
    private static final ExecutorService BACKEND_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        // Two workers, so at most two backend waits from these menus run at the same time; further
        // calls queue behind them.
        Thread t = new Thread(r, "elvelia-chest-ui");
        t.setDaemon(true);
        return t;
    });

    private final SimpleContainer inventory;
    private final ServerPlayer viewer;
    private final String screenKey;
    private final String targetPlayer;
    /**
     * Maps a content slot to the entry drawn there. It is rebuilt on every buildPage, so a slot
     * from an earlier page can't claim anything.
     */
    private final Map<Integer, Entry> slotToEntry = new HashMap<>();
    /**
     * The whole fetched list; only one page of it is drawn at a time.
     */
    private List<Entry> entries = new ArrayList<>();
    /**
     * Zero-based. totalPages stays at least 1 even for an empty list, so the label reads "Page 1 /
     * 1".
     */
    private int page = 0;
    private int totalPages = 1;
    /**
     * True while a fetch is pending; it hides the paging controls and the entries.
     */
    private boolean loading;
    /**
     * The humanized failure of the last fetch, shown as the status detail; null after a fetch
     * succeeds.
     */
    private String error;

    public ElveLiaChestScreenHandler(int syncId, Inventory playerInventory, String screenKey, String targetPlayer) {
        // The row count comes from the screen sizing config, with 6 rows as the default.
        this(syncId, playerInventory, screenKey, targetPlayer, ElveLiaScreenSizing.rowsFor(screenKey, 6));
    }

    private ElveLiaChestScreenHandler(int syncId, Inventory playerInventory, String screenKey, String targetPlayer, int rows) {
        // The container has rows * 9 slots, so a 3-row screen has slots 0 to 26.
        super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
        this.inventory = (SimpleContainer) this.getContainer();
        // The cast means this menu is only built for server players; clicked still tests the
        // player type itself.
        this.viewer = (ServerPlayer) playerInventory.player;
        this.screenKey = screenKey;
        this.targetPlayer = targetPlayer;
        // List screens open on a Loading page; all other screens draw their layout immediately.
        if (LIST_SCREENS.contains(screenKey)) {
            load();
        } else {
            buildPage();
        }
    }

    /**
     * One daily tier. The commands are raw reward commands with placeholders that
     * executeRewardCommandsAsync fills in.
     */
    public record RewardTier(String label, int minSteps, String itemId, List<String> commands) {
    }

    /** A backend request as the screens pass it; may throw on a failed connection. */
    @FunctionalInterface
    public interface BackendCall {
        String call() throws Exception;
    }

    /** One listed item; day is set only for a claimable reward. */
    private record Entry(String itemId, String name, List<String> lore, String day, int minSteps) {
    }

    // ---- shared static helpers ----

    /** Tiers ordered by their step threshold. */
    public static List<RewardTier> parseRewardTiers(String json) {
        // Missing fields become "" or 0 through str and num.
        List<RewardTier> tiers = new ArrayList<>();
        for (JsonObject o : jsonArray(json, "tiers")) {
            tiers.add(new RewardTier(str(o, "label"), (int) num(o, "min_steps"), str(o, "item_id"), strings(o, "rewards")));
        }
        // tierFor depends on this ascending order to end on the highest tier reached.
        tiers.sort((a, b) -> Integer.compare(a.minSteps(), b.minSteps()));
        return tiers;
    }

    public static RewardTier getTierForYesterday(String username) throws Exception {
        // Fetches seven days of history and looks up the entry whose day key equals yesterday's
        // ISO date.
        Long steps = parseDaySteps(BackendClient.getAllStepsForPlayer(username, 7)).get(getYesterdayDayParam());
        // Returns null when yesterday has no row, and also when its steps are below every tier.
        return steps == null ? null : tierFor(parseRewardTiers(BackendClient.getServerRewards()), steps);
    }

    public static String getYesterdayDayParam() {
        // Uses the server's local date minus one day, as yyyy-MM-dd, which is the form looked up
        // among parseDaySteps' keys.
        return LocalDate.now().minusDays(1).toString();
    }

    /**
     * Drops exception class prefixes and the "Error:" marker; a JSON body's detail replaces the body,
     * e.g. `Error: 404 - {"detail":"Not found"}` gives `404 - Not found`.
     */
    public static String humanizeBackendError(String message) {
        // Strips any chain of qualified exception names and their colons. For example,
        // "java.util.concurrent.CompletionException: java.io.IOException: Refused" becomes
        // "Refused". A name only counts if it contains a dot and ends in a capitalised simple
        // name. A null message becomes "".
        String text = message == null ? "" : message.trim()
                .replaceAll("^(?:(?:[A-Za-z_$][\\w$]*\\.)+[A-Z][\\w$]*:\\s*)+", "");
        // The marker is removed only after the class prefixes, so "java.lang.RuntimeException:
        // Error: 500 - x" ends up as "500 - x".
        if (text.startsWith("Error:")) {
            text = text.substring("Error:".length()).trim();
        }
        Matcher m = STATUS_BODY.matcher(text);
        // Only a whole-text match counts: three digits, " - ", and a body that starts with { and
        // ends with }.
        if (m.matches()) {
            try {
                JsonObject body = JsonParser.parseString(m.group(2)).getAsJsonObject();
                // A detail that is an object or an array, or a body with no detail, leaves the
                // text as it was.
                if (body.has("detail") && body.get("detail").isJsonPrimitive()) {
                    text = m.group(1) + " - " + body.get("detail").getAsString();
                }
            } catch (RuntimeException ignored) {
                // Not JSON: the body is shown as it is.
            }
        }
        // Blank or null input gives a fixed message, so the menus never show an empty error.
        return text.isBlank() ? "Unknown error." : text;
    }

    /** An "Error:" reply goes to onResult (callers test it); only a thrown call goes to onError, humanized. */
    public static void sendBackendWithCallback(ServerPlayer viewer, BackendCall call, Consumer<String> onResult,
            Consumer<String> onError) {
        // Captured before the async step, so the callbacks can be posted back to the server
        // thread.
        MinecraftServer server = viewer.level().getServer();
        CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                // Wrapped so the checked exception can pass through the future; rootMessage
                // unwraps it again.
                throw new CompletionException(e);
            }
        }, BACKEND_EXECUTOR).whenComplete((result, failure) -> server.execute(() -> {
            if (failure == null) {
                onResult.accept(result);
            } else {
                // For example, a thrown IOException with the message "Refused" arrives at onError
                // as just "Refused".
                onError.accept(humanizeBackendError(rootMessage(failure)));
            }
        }));
    }

    /** Runs the tier with that threshold for the target as if it had the given steps; records no claim. */
    public static void testSpecificRewardWithCommands(ServerPlayer viewer, String target, long steps, int minSteps,
            Consumer<String> onResult, Consumer<String> onError) {
        sendBackendWithCallback(viewer, BackendClient::getServerRewards, json -> {
            RewardTier tier;
            try {
                // Needs an exact threshold match; if several tiers share that minSteps, the first
                // one wins.
                tier = parseRewardTiers(json).stream().filter(t -> t.minSteps() == minSteps).findFirst().orElse(null);
            } catch (RuntimeException e) {
                // This also catches an Error: reply, which parseRewardTiers throws as a
                // RuntimeException through jsonObject.
                onError.accept(humanizeBackendError(e.getMessage()));
                return;
            }
            if (tier == null) {
                onError.accept("No reward tier for " + minSteps + " steps.");
                return;
            }
            // extra is empty, so only {player} and {steps} are filled. The success message is sent
            // only after every command has been dispatched.
            whenDone(executeRewardCommandsAsync(viewer, target, steps, tier.commands(), Map.of()),
                    () -> onResult.accept("Tested " + tierLabel(tier) + " for " + target + ". No claim was recorded."), onError);
        }, onError);
    }

    /** Claims the tier for that day, then runs the reply's reward commands; callbacks on the server thread. */
    public static void claimDailyReward(ServerPlayer viewer, String target, String day, int minSteps,
            Consumer<String> onResult, Consumer<String> onError) {
        sendBackendWithCallback(viewer, () -> BackendClient.claimRewardForPlayer(target, minSteps, day), reply -> {
            JsonObject claim;
            try {
                // An Error: reply throws here, for example a 409 for a day already claimed, and
                // reaches onError humanized, so no reward command runs.
                claim = jsonObject(reply);
            } catch (RuntimeException e) {
                onError.accept(humanizeBackendError(e.getMessage()));
                return;
            }
            // The steps and the commands come from the claim reply, not from the tier list, and
            // {day} is filled as an extra placeholder.
            whenDone(executeRewardCommandsAsync(viewer, target, num(claim, "steps"), strings(claim, "rewards"), Map.of("day", day)),
                    () -> onResult.accept("Claimed " + str(claim, "label") + " for " + day), onError);
        }, onError);
    }

    /** Fills {player}, {steps} and each {extra key}, then dispatches every command as the server, on its thread. */
    public static CompletableFuture<Void> executeRewardCommandsAsync(ServerPlayer viewer, String target, long steps,
            List<String> commands, Map<String, String> extra) {
        // Completed on the server thread, so the callbacks that whenDone attaches also run there.
        CompletableFuture<Void> done = new CompletableFuture<>();
        MinecraftServer server = viewer.level().getServer();
        // Reward commands are always posted to the server thread, even when the caller is already
        // on it, so they run after the current task.
        server.execute(() -> {
            try {
                for (String command : commands) {
                    // Replacement is literal and in a fixed order: {player}, then {steps}, then
                    // each extra. For example, "give {player} diamond {steps}" with target "p1"
                    // and 3 steps becomes "give p1 diamond 3".
                    String filled = command.replace("{player}", target).replace("{steps}", String.valueOf(steps));
                    for (Map.Entry<String, String> e : extra.entrySet()) {
                        filled = filled.replace("{" + e.getKey() + "}", e.getValue());
                    }
                    // Each command runs with the server's own command source, so reward commands
                    // have the server's permissions whoever clicked.
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), filled);
                }
                done.complete(null);
            } catch (RuntimeException e) {
                // A command that throws stops the rest of the list; commands already dispatched
                // have already run.
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    private static void whenDone(CompletableFuture<?> future, Runnable onSuccess, Consumer<String> onError) {
        // Runs on whichever thread completes the future, which for executeRewardCommandsAsync is
        // the server thread.
        future.whenComplete((ignored, failure) -> {
            if (failure == null) {
                onSuccess.run();
            } else {
                onError.accept(humanizeBackendError(rootMessage(failure)));
            }
        });
    }

    private static String rootMessage(Throwable failure) {
        Throwable cause = failure;
        // Unwraps nested CompletionExceptions down to the real cause, such as the IOException
        // thrown by BackendClient.send.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Falls back to toString for an exception without a message, so the result is never null.
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    private static JsonObject jsonObject(String json) {
        // Turns an Error: reply into an exception, so catch blocks and futures treat it as a
        // failure; a body that isn't a JSON object throws from Gson instead.
        if (json.startsWith("Error:")) {
            throw new RuntimeException(humanizeBackendError(json));
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Blank gives an empty list, an "Error:" reply throws. */
    private static List<JsonObject> jsonArray(String json, String field) {
        List<JsonObject> out = new ArrayList<>();
        // Null or blank input gives an empty list without parsing.
        if (json == null || json.isBlank()) {
            return out;
        }
        JsonObject root = jsonObject(json);
        // A missing field, or one that isn't an array, also gives an empty list. Array elements
        // that aren't objects throw.
        if (root.has(field) && root.get(field).isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray(field)) {
                out.add(el.getAsJsonObject());
            }
        }
        return out;
    }

    /** Day to steps, in backend order; steps_today wins over steps, the first row of a day wins. */
    private static Map<String, Long> parseDaySteps(String json) {
        Map<String, Long> days = new LinkedHashMap<>();
        for (JsonObject o : jsonArray(json, "items")) {
            // For example, the rows {"day":"d1","steps_today":500,"steps":400} and then
            // {"day":"d1","steps":900} give d1 → 500; the later row is ignored.
            days.putIfAbsent(str(o, "day"), num(o, o.has("steps_today") ? "steps_today" : "steps"));
        }
        return days;
    }

    private static RewardTier tierFor(List<RewardTier> tiers, long steps) {
        // Expects tiers sorted in ascending order, so the last one reached is the highest. With
        // tiers 1000, 5000 and 10000, 6200 steps gives the 5000 tier and 900 steps gives null.
        RewardTier best = null;
        for (RewardTier tier : tiers) {
            if (steps >= tier.minSteps()) {
                best = tier;
            }
        }
        return best;
    }

    private static String tierLabel(RewardTier tier) {
        // A blank label is shown as "Tier 5000" for minSteps 5000.
        return tier.label().isBlank() ? "Tier " + tier.minSteps() : tier.label();
    }

    private static String str(JsonObject o, String key) {
        // A missing or non-primitive value becomes "".
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static long num(JsonObject o, String key) {
        // A missing or non-primitive value becomes 0; a string that isn't a number throws from
        // getAsLong.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            // Elements that aren't primitives throw from getAsString.
            o.getAsJsonArray(key).forEach(el -> out.add(el.getAsString()));
        }
        return out;
    }

    // ---- the menus ----

    /** List screens fetch off the server thread and redraw once the result is back on it. */
    private void load() {
        // The Loading state is drawn at once, and any earlier error is cleared, before the fetch
        // starts.
        loading = true;
        error = null;
        buildPage();
        // The auto-claim screen reads outcomes held in memory, so it completes at once with no
        // backend call but still goes through the same redraw path.
        CompletableFuture<List<Entry>> fetch = "auto_claim_menu".equals(screenKey)
                ? CompletableFuture.completedFuture(outcomeEntries())
                : CompletableFuture.supplyAsync(() -> {
                    try {
                        return fetchEntries();
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }, BACKEND_EXECUTOR);
        // Applies the result on the server thread, where all the other per-menu state is changed.
        fetch.whenComplete((result, failure) -> viewer.level().getServer().execute(() -> {
            // A late reply must not redraw a menu the player has left.
            if (viewer.containerMenu != this) {
                return;
            }
            loading = false;
            entries = failure == null ? result : new ArrayList<>();
            error = failure == null ? null : humanizeBackendError(rootMessage(failure));
            int pageSize = Math.max(1, contentSlots().size());
            // Rounds up: 30 entries and 21 content slots give (30 + 20) / 21 = 2 pages.
            totalPages = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
            // Clamps the page so that a refresh that shrinks the list doesn't leave the current
            // page past the end.
            page = Math.min(page, totalPages - 1);
            buildPage();
        }));
    }

    private List<Entry> fetchEntries() throws Exception {
        List<Entry> out = new ArrayList<>();
        if ("claim_rewards_menu".equals(screenKey)) {
            // These entries carry their day, which makes a click on one claim that reward.
            for (JsonObject o : jsonArray(BackendClient.getClaimAvailableForPlayer(targetPlayer), "items")) {
                out.add(new Entry(str(o, "item_id"), str(o, "label") + " - " + str(o, "day"),
                        List.of("Steps: " + num(o, "steps"), "Needed: " + num(o, "min_steps"), "Click to claim"),
                        str(o, "day"), (int) num(o, "min_steps")));
            }
            return out;
        }
        // Claim status: the claimable list covers only recent days, so each reached day is asked.
        List<RewardTier> tiers = parseRewardTiers(BackendClient.getServerRewards());
        // Requests up to 365 days of history, then makes one status request for each day with a
        // reached tier, all on the worker thread; one failed status request fails the whole list.
        for (Map.Entry<String, Long> day : parseDaySteps(BackendClient.getAllStepsForPlayer(targetPlayer, 365)).entrySet()) {
            RewardTier tier = tierFor(tiers, day.getValue());
            String state = tier == null ? "No reward reached"
                    : jsonObject(BackendClient.getClaimStatusForPlayer(targetPlayer, tier.minSteps(), day.getKey()))
                            .get("claimed").getAsBoolean() ? "Claimed" : "Not claimed";
            // Days with no tier show a feather. Their null day means a click on them does nothing.
            out.add(new Entry(tier == null ? "minecraft:feather" : tier.itemId(), day.getKey(),
                    List.of("Steps: " + day.getValue(), "Tier: " + (tier == null ? "none" : tierLabel(tier)), state), null, 0));
        }
        return out;
    }

    private List<Entry> outcomeEntries() {
        List<Entry> out = new ArrayList<>();
        for (ElveLiaAutoClaimService.Outcome o : ElveLiaAutoClaimService.getOutcomes(targetPlayer)) {
            // Each outcome becomes a paper item, with its result as the only lore line.
            out.add(new Entry("minecraft:paper", o.day() + " - " + o.reward(), List.of(o.result()), null, 0));
        }
        return out;
    }

    private void buildPage() {
        // Clears the slots and the slot map first, so items and entries from the previous page or
        // fetch can't linger.
        slotToEntry.clear();
        inventory.clearContent();
        ElveLiaUiLayoutConfig.fillInventoryBackground(inventory, screenKey,
                ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER), false);
        boolean list = LIST_SCREENS.contains(screenKey);
        for (String key : ElveLiaUiLayoutConfig.getElementKeys(screenKey)) {
            // On list screens, status elements are drawn only by the block below. Prev and next
            // are hidden while loading and on the first or last page.
            boolean hidden = (list && key.startsWith("status"))
                    || ("prev".equals(key) && (loading || page == 0))
                    || ("next".equals(key) && (loading || page >= totalPages - 1));
            if (!hidden) {
                placeControl(key, controlLabel(key), null);
            }
        }
        if (list) {
            // Only one status is shown, in this order: loading, then error, then an empty list.
            if (loading) {
                placeStatus("status", "Loading...", null);
            } else if (error != null) {
                placeStatus("status", "Request failed", error);
            } else if (entries.isEmpty()) {
                placeStatus("status_empty", "claim_rewards_menu".equals(screenKey) ? "No rewards to claim"
                        : "auto_claim_menu".equals(screenKey) ? "Nothing auto-claimed yet" : "No step history found", null);
            }
            List<Integer> slots = contentSlots();
            // For example, the second page (index 1) with 21 content slots starts at entry 21.
            int start = page * Math.max(1, slots.size());
            // Stops when the slots or the entries run out, and draws nothing while loading.
            for (int i = 0; !loading && i < slots.size() && start + i < entries.size(); i++) {
                Entry entry = entries.get(start + i);
                ItemStack stack = menuItem(ElveLiaMinecraftCompat.resolveItem(entry.itemId(), Items.PAPER), entry.name(), 0x55FFFF);
                stack.set(DataComponents.LORE, new ItemLore(entry.lore().stream().map(ElveLiaChestScreenHandler::loreLine).toList()));
                inventory.setItem(slots.get(i), stack);
                slotToEntry.put(slots.get(i), entry);
            }
        }
        inventory.setChanged();
        // Sends the new slot contents to the viewer's client.
        broadcastChanges();
    }

    private String controlLabel(String key) {
        if ("page".equals(key)) {
            // The page is shown one-based, as in "Page 2 / 3".
            return "Page " + (page + 1) + " / " + totalPages;
        }
        String label = ElveLiaUiLayoutConfig.getLabel(screenKey, key, key);
        if ("settings_menu".equals(screenKey) && "status".equals(key)) {
            // The settings screen's status label also shows whether a key is set.
            return label + ": " + (ElveLiaConfig.isApiKeyConfigured() ? "Set" : "Not set");
        }
        return label;
    }

    private void placeControl(String key, String label, String detail) {
        // A control that the layout hides is passed slot -1 instead of its configured slot.
        placeAt(key, ElveLiaUiLayoutConfig.isVisible(screenKey, key, true) ? ElveLiaUiLayoutConfig.getSlot(screenKey, key, 0) : -1,
                label, detail);
    }

    /** Screens whose layout has no status element show it in the middle of the content area. */
    private void placeStatus(String key, String label, String detail) {
        // When the layout defines this status element it uses its slot and look; otherwise the
        // status goes to the middle content slot.
        if (ElveLiaUiLayoutConfig.isKnownElement(screenKey, key)) {
            placeControl(key, label, detail);
        } else {
            placeAt(key, ElveLiaScreenSizing.centerContentSlot(inventory), label, detail);
        }
    }

    private void placeAt(String key, int slot, String label, String detail) {
        if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
            return;
        }
        // An entry with detail is an error and defaults to a barrier with a red name; otherwise it
        // defaults to a clock with a white name. The layout can override the item.
        ItemStack stack = menuItem(ElveLiaUiLayoutConfig.resolveItem(screenKey, key, detail != null ? Items.BARRIER : Items.CLOCK),
                label, detail != null ? 0xFF5555 : 0xFFFFFF);
        ElveLiaUiLayoutConfig.applyElementDisplayComponents(screenKey, key, stack);
        if (detail != null) {
            // The error detail, wrapped into lines, takes the place of the element's help text.
            stack.set(DataComponents.LORE, new ItemLore(wrap(detail).stream().map(ElveLiaChestScreenHandler::loreLine).toList()));
        } else {
            ElveLiaUiLayoutConfig.applyElementHelpText(screenKey, key, stack, "");
        }
        inventory.setItem(slot, stack);
    }

    /** Slots below the control row not used by a visible control or a background override. */
    private List<Integer> contentSlots() {
        // Only slots below pageSize can hold content.
        int max = Math.min(ElveLiaScreenSizing.pageSize(inventory), inventory.getContainerSize());
        Set<Integer> taken = new HashSet<>();
        for (String key : ElveLiaUiLayoutConfig.getElementKeys(screenKey)) {
            // Status elements never reserve a slot here, because on list screens they share the
            // content area.
            if (!key.startsWith("status") && ElveLiaUiLayoutConfig.isVisible(screenKey, key, true)) {
                taken.add(ElveLiaUiLayoutConfig.getSlot(screenKey, key, -1));
            }
        }
        Set<Integer> background = ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(screenKey).keySet();
        List<Integer> free = new ArrayList<>();
        List<Integer> fallback = new ArrayList<>();
        for (int slot = 0; slot < max; slot++) {
            if (!taken.contains(slot)) {
                fallback.add(slot);
                if (!background.contains(slot)) {
                    free.add(slot);
                }
            }
        }
        // Slots with background overrides are avoided, unless that would leave no slot at all;
        // then every slot that isn't taken is used.
        return free.isEmpty() ? fallback : free;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput actionType, Player player) {
        // Clicks from anything but a server player get the normal menu handling.
        if (!(player instanceof ServerPlayer p)) {
            super.clicked(slot, button, actionType, player);
            return;
        }
        // Access is checked again on every click, not only when the menu opens.
        if (ADMIN_SCREENS.contains(screenKey) ? !ElveLiaScreens.ensureAdminAccess(p)
                : !ElveLiaScreens.ensureTargetPlayerAccess(p, targetPlayer)) {
            return;
        }
        // Clicks outside this menu's own container get the normal handling, except for actions
        // that movesItemsAcrossMenu reports, which are swallowed.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
                super.clicked(slot, button, actionType, player);
            }
            return;
        }
        // Entries are checked before controls. A click on a slot inside the container never
        // reaches super.clicked, so menu items can't be taken out.
        Entry entry = slotToEntry.get(slot);
        if (entry != null) {
            // Only claimable entries, the ones with a day, do anything when clicked.
            if (entry.day() != null) {
                claimDailyReward(p, targetPlayer, entry.day(), entry.minSteps(),
                        result -> lectern(p, "Reward Claim", List.of(result)),
                        failure -> lectern(p, "Reward Claim", List.of("Error: " + failure)));
            }
            return;
        }
        String control = ElveLiaUiLayoutConfig.controlAtSlot(screenKey, slot);
        if (control != null) {
            onControl(p, control);
        }
    }

    private void onControl(ServerPlayer p, String control) {
        // Falls back to the viewer's own name when the screen has no target player.
        String who = targetPlayer != null ? targetPlayer : p.getName().getString();
        switch (control) {
            case "prev" -> {
                if (page > 0) {
                    page--;
                    buildPage();
                }
            }
            case "next" -> {
                if (page < totalPages - 1) {
                    page++;
                    buildPage();
                }
            }
            // Fetches the list again; the current page is kept if it still exists.
            case "refresh" -> load();
            // backFallback is the destination handed to ElveLiaNav.goBack.
            case "back" -> ElveLiaNav.goBack(p, () -> backFallback(p));
            case "claim_rewards" -> ElveLiaScreens.openClaimRewards(p, who);
            case "monthly_leaderboard" -> ElveLiaScreens.openMonthlyLeaderboard(p, who);
            case "autoclaim" -> ElveLiaScreens.openAutoClaim(p, who);
            // Claims every claimable entry in the full list, not only those on the current page.
            case "claim_all" -> claimAll(p, entries.stream().filter(e -> e.day() != null).toList(), new ArrayList<>());
            case "day_steps", "claim_status", "claim_reward", "ban_player", "unban_player", "delete_player", "test_rewards" -> {
                // The control center has no target, so it asks for one first; reopening it first
                // keeps it as the screen Back returns to.
                if ("control_center".equals(screenKey)) {
                    ElveLiaSignSearch.beginSearch(p, "Player Name", (sp, name) -> {
                        ElveLiaScreens.openControlCenter(sp);
                        // The typed name is trimmed; a blank name is then ignored by playerAction.
                        playerAction(sp, control, name.trim());
                    }, false);
                } else {
                    playerAction(p, control, who);
                }
            }
            case "info" -> showReply(p, control, BackendClient::getServerInfo);
            case "health_check" -> showReply(p, control, BackendClient::healthCheck);
            case "all_players" -> showReply(p, control, BackendClient::getAllPlayers);
            case "all_server_bans" -> showReply(p, control, BackendClient::getAllServerBans);
            // The capacity text is computed on the worker thread, together with the request.
            case "capacity_status" -> showReply(p, control, () -> capacity(BackendClient.getServerInfo()));
            case "players_list" -> ElveLiaUIHelper.openPlayersList(p);
            case "settings" -> ElveLiaScreens.openSettings(p);
            case "rewards" -> ElveLiaScreens.openRewardsMenu(p);
            case "reward_reminders" -> ElveLiaScreens.openRewardReminderSettings(p);
            case "set_api_key" -> ElveLiaApiKeyInput.beginInput(p);
            case "status" -> {
                if ("settings_menu".equals(screenKey)) {
                    p.sendSystemMessage(Component.literal(ElveLiaConfig.isApiKeyConfigured() ? "An API key is set." : "No API key is set."));
                }
            }
            case "web_dashboard", "open_dashboard" -> sendDashboardLink(p);
            case "reload" -> reload(p);
            case "view_rewards", "view_monthly_rewards" -> showRewardStructure(p, control);
            case "test_monthly_rewards" -> ElveLiaScreens.openTestMonthlyRewards(p, who);
            default -> {
            }
        }
    }

    private void playerAction(ServerPlayer p, String control, String name) {
        if (name.isBlank()) {
            return;
        }
        switch (control) {
            case "day_steps" -> ElveLiaScreens.openDaySteps(p, name);
            case "claim_status" -> ElveLiaScreens.openClaimStatus(p, name);
            case "claim_reward" -> ElveLiaScreens.openClaimRewards(p, name);
            case "test_rewards" -> ElveLiaScreens.openTestRewards(p, name);
            // Always sends the same fixed ban reason.
            case "ban_player" -> showReply(p, control, () -> BackendClient.banPlayer(name, "broke code of conduct"));
            case "unban_player" -> showReply(p, control, () -> BackendClient.unbanPlayer(name));
            // Only delete_player reaches the default case, given the controls that onControl
            // forwards here.
            default -> showReply(p, control, () -> BackendClient.deletePlayer(name));
        }
    }

    private void backFallback(ServerPlayer p) {
        switch (screenKey) {
            case "action_menu" -> ElveLiaUIHelper.openPlayersList(p);
            case "settings_menu" -> ElveLiaScreens.openControlCenter(p);
            case "rewards_menu" -> ElveLiaScreens.openSettings(p);
            case "player_menu", "control_center" -> p.closeContainer();
            // Screens not named here go back to the target player's own menu.
            default -> ElveLiaScreens.openPlayerMenu(p, targetPlayer);
        }
    }

    /** The backend reply in the result menu, titled with the control's label. */
    private void showReply(ServerPlayer p, String control, BackendCall call) {
        // Falls back to the control key as the title when the layout has no label for it.
        String title = ElveLiaUiLayoutConfig.getLabel(screenKey, control, control);
        sendBackendWithCallback(p, call,
                reply -> ElveLiaScreens.openResult(p, title, ElveLiaResultScreenHandler.toDisplayLines(reply)),
                failure -> ElveLiaScreens.openResult(p, title, ElveLiaResultScreenHandler.toDisplayLines("Error: " + failure)));
    }

    private static String capacity(String serverInfo) {
        if (serverInfo.startsWith("Error:")) {
            // An Error: reply is passed through unchanged, so showReply displays it as it is.
            return serverInfo;
        }
        JsonObject info = JsonParser.parseString(serverInfo).getAsJsonObject();
        // Missing fields show as 0, for example "Players: 0 / 0".
        return "Players: " + num(info, "player_count") + " / " + num(info, "player_limit");
    }

    /** Claims one reward after the other, then shows every outcome in one book. */
    private void claimAll(ServerPlayer p, List<Entry> rest, List<String> lines) {
        // Each claim starts only from the previous claim's callback, so claims run one after
        // another and their lines keep the entries' order.
        if (rest.isEmpty()) {
            lectern(p, "Reward Claims", lines.isEmpty() ? List.of("No rewards to claim.") : lines);
            return;
        }
        Entry next = rest.get(0);
        List<Entry> after = rest.subList(1, rest.size());
        claimDailyReward(p, targetPlayer, next.day(), next.minSteps(), result -> {
            lines.add(result);
            claimAll(p, after, lines);
        }, failure -> {
            // A failure is recorded with its day and doesn't stop the remaining claims.
            lines.add(next.day() + ": Error: " + failure);
            claimAll(p, after, lines);
        });
    }

    private void showRewardStructure(ServerPlayer p, String control) {
        boolean monthly = "view_monthly_rewards".equals(control);
        String title = ElveLiaUiLayoutConfig.getLabel(screenKey, control, control);
        // Selects the monthly or the daily tier list, and the matching parser below.
        sendBackendWithCallback(p, monthly ? BackendClient::getMonthlyLeaderboardRewards : BackendClient::getServerRewards, json -> {
            List<String> lines = new ArrayList<>();
            try {
                if (monthly) {
                    for (ElveLiaMonthlyRewardSupport.MonthlyRewardTier t : ElveLiaMonthlyRewardSupport.parseRewardTiers(json)) {
                        tierLines(lines, ElveLiaMonthlyRewardSupport.displayLabel(t), t.description(), t.itemId(), t.rewards());
                    }
                } else {
                    for (RewardTier t : parseRewardTiers(json)) {
                        tierLines(lines, tierLabel(t) + ": " + t.minSteps() + "+ steps", null, t.itemId(), t.commands());
                    }
                }
            } catch (RuntimeException e) {
                // Drops any lines already built, so a parse error shows only the error.
                lines.clear();
                lines.add("Error: " + humanizeBackendError(e.getMessage()));
            }
            lectern(p, title, lines.isEmpty() ? List.of("No reward tiers.") : lines);
        }, failure -> lectern(p, title, List.of("Error: " + failure)));
    }

    private static void tierLines(List<String> lines, String header, String description, String itemId, List<String> commands) {
        lines.add(header);
        if (description != null && !description.isBlank()) {
            lines.add(description);
        }
        if (itemId != null && !itemId.isBlank()) {
            lines.add("Item: " + itemId);
        }
        commands.forEach(command -> lines.add("- " + command));
        // A blank line separates each tier from the next in the book.
        lines.add("");
    }

    private static void sendDashboardLink(ServerPlayer p) {
        // Closed first so the chat link can be clicked.
        p.closeContainer();
        // A blue, underlined chat line that opens the dashboard link when clicked.
        p.sendSystemMessage(Component.literal("Open the ElveLia Web Dashboard").setStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(0x55AAFF))
                .withClickEvent(ElveLiaMinecraftCompat.openUrlClickEvent(DASHBOARD_URL))
                .withUnderlined(true)
                .withItalic(false)));
    }

    /** As /elvelia reload. */
    private void reload(ServerPlayer p) {
        try {
            // Reloads the main config, then the UI titles, then the layout; the first one that
            // fails stops the rest.
            ElveLiaConfig.load();
            ElveLiaUiConfig.load();
            ElveLiaUiLayoutConfig.load();
            p.sendSystemMessage(Component.literal("Reloaded ElveLia config, UI titles, and UI layout from disk."));
        } catch (Exception e) {
            p.sendSystemMessage(Component.literal("Failed to reload ElveLia config: " + e.getMessage()));
        }
        // Redraws afterwards, even on failure, so any layout that did load shows up at once.
        buildPage();
    }

    private static void lectern(ServerPlayer p, String title, List<String> lines) {
        ElveLiaLecternHelper.openLectern(p, title, ElveLiaResultScreenHandler.toPagesFromLines(lines));
    }

    static ItemStack menuItem(net.minecraft.world.item.Item item, String label, int rgb) {
        ItemStack stack = new ItemStack(item);
        // The label becomes the item's custom name, in the given RGB colour.
        stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
        return stack;
    }

    static Component loreLine(String text) {
        // Grey, non-italic text, as used for every lore line in these menus.
        return Component.literal(text).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false));
    }

    /** Greedy word wrap to lore-sized lines. */
    private static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            // A word goes onto a new line when adding it would pass 34 characters. A single word
            // longer than 34 characters stays unbroken on its own line, and blank text gives one
            // empty line.
            if (line.length() > 0 && line.length() + 1 + word.length() > 34) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
