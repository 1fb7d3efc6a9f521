/*
 * Shows a paged chest menu of one player's per-day step history from the backend, and opens a
 * lectern with a day's details when its entry is clicked. The constructor draws a loading view,
 * then loadHistory fetches on a background pool, parses the JSON into day records and returns to
 * the server thread to store them and rebuild. buildPage is the single renderer: it clears the
 * container, lays out background, status or day entries and the configured controls, and records
 * which slot holds which day. clicked reads that slot map and the layout's control slots, so both
 * must come from the latest buildPage pass.
 */
package com.elvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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

public class ElveLiaDayStepsScreenHandler extends ChestMenu {
	private static final int ROWS = 6;
	private static final int PAGE_SIZE = 45;
	private static final String SCREEN_KEY = "day_steps_menu";
	/**
	 * Backend requests run on these two threads, off the server thread; they are daemon threads,
	 * so they do not keep the JVM running.
	 */
	private static final ExecutorService BACKEND_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "elvelia-day-steps");
		t.setDaemon(true);
		return t;
	});

	private final SimpleContainer inventory;
	private final String targetPlayer;
	private final ServerPlayer viewer;

	/**
	 * Rendering state read by buildPage: loading and statusMessage decide whether the loading,
	 * status, entries or empty view is drawn.
	 */
	private int page = 0;
	private int totalPages = 1;
	private boolean loading = true;
	private String statusMessage = "";
	private boolean statusIsError = false;

	/**
	 * Filled only by buildPage, and only for slots that actually got a day entry; clicked uses it
	 * to tell entry clicks from control clicks.
	 */
	private final Map<Integer, DayStepsItem> slotToItem = new java.util.LinkedHashMap<>();
	/**
	 * Deduplicated day records in backend order; a finished fetch replaces the whole list.
	 */
	private List<DayStepsItem> items = new ArrayList<>();

	public ElveLiaDayStepsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer) {
		this(syncId, playerInventory, targetPlayer, 0);
	}

	/**
	 * Row count comes from the sizing config for this screen, with six rows as the default.
	 */
	public ElveLiaDayStepsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer, int initialPage) {
		this(syncId, playerInventory, targetPlayer, initialPage,
				ElveLiaScreenSizing.rowsFor(SCREEN_KEY, ROWS));
	}

	/**
	 * The container has rows * 9 slots, e.g. 54 for six rows. A negative initial page becomes 0
	 * here; a page past the end is clamped once the item count is known.
	 */
	private ElveLiaDayStepsScreenHandler(int syncId, Inventory playerInventory, String targetPlayer, int initialPage,
			int rows) {
		super(ElveLiaScreenSizing.typeForRows(rows), syncId, playerInventory, new SimpleContainer(rows * 9), rows);
		this.inventory = (SimpleContainer) this.getContainer();
		this.targetPlayer = targetPlayer;
		this.viewer = (ServerPlayer) playerInventory.player;
		this.page = Math.max(0, initialPage);
		// Draws the loading view immediately so the menu is never blank while the fetch runs.
		this.buildPage();
		this.loadHistory();
	}

	public String getTargetPlayer() {
		return this.targetPlayer;
	}

	public int getPage() {
		return this.page;
	}

	/**
	 * Can run again on refresh: it resets status to loading, redraws, then fetches up to 365 days
	 * for the target player.
	 */
	private void loadHistory() {
		loading = true;
		statusMessage = "";
		statusIsError = false;
		buildPage();
		CompletableFuture.supplyAsync(() -> {
			try {
				return parseDayItems(BackendClient.getAllStepsForPlayer(targetPlayer, 365));
			} catch (Exception ex) {
				// Wrapping makes the future complete exceptionally, and the real error ends up as
				// the cause that the handler below unwraps.
				throw new RuntimeException(ex);
			}
		}, BACKEND_EXECUTOR).whenComplete((result, error) -> viewer.level().getServer().execute(() -> {
			if (error != null) {
				loading = false;
				items = new ArrayList<>();
				Throwable cause = error.getCause() != null ? error.getCause() : error;
				statusMessage = ElveLiaChestScreenHandler.humanizeBackendError(cause.getMessage());
				statusIsError = true;
				buildPage();
				return;
			}
			items = result == null ? new ArrayList<>() : result;
			loading = false;
			// Pages are counted with the status slot not reserved, the same layout buildPage uses
			// for entries; e.g. 100 items over 44 slots gives ceil(2.27) = 3 pages, and an empty
			// list still gives 1.
			totalPages = Math.max(1, (int) Math.ceil(items.size() / (double) dayStepsPageSizeForItems()));
			// Clamps a carried-over page into range, e.g. page 5 with 3 pages becomes 2.
			page = Math.max(0, Math.min(page, totalPages - 1));
			buildPage();
		}));
	}

	private void buildPage() {
		slotToItem.clear();
		inventory.clearContent();

		// The status slot is held back from entries only when a status item will be drawn, so a
		// full list can use that slot.
		boolean reserveStatusSlot = loading || !statusMessage.isBlank() || items.isEmpty();
		List<Integer> contentSlots = contentSlots(reserveStatusSlot);
		// At least 1, so the page start below stays well defined even with no free slots.
		int pageSize = Math.max(1, contentSlots.size());
		int statusSlot = statusSlot(contentSlots);

		// Background filler (purple glass panes)
		ElveLiaUiLayoutConfig.fillInventoryBackground(
				inventory, SCREEN_KEY,
				ElveLiaMinecraftCompat.resolveItem("minecraft:purple_stained_glass_pane", Items.PAPER), false);

		if (loading) {
			placeStatus(statusItem("Loading day history...", 0xAAAAAA, Items.CLOCK), statusSlot);
		} else if (!statusMessage.isBlank()) {
			ItemStack status = statusItem(statusIsError ? "Request failed" : "Status",
					statusIsError ? 0xFF5555 : 0xAAAAAA, statusIsError ? Items.BARRIER : Items.CLOCK);
			status.set(DataComponents.LORE, new ItemLore(buildStatusLore(statusMessage)));
			placeStatus(status, statusSlot);
		} else if (!items.isEmpty()) {
			// Entries for page p start at p * pageSize, e.g. page 2 with 44 slots starts at index
			// 88.
			int start = page * pageSize;
			for (int i = 0; i < pageSize && (start + i) < items.size(); i++) {
				DayStepsItem item = items.get(start + i);
				ItemStack stack = menuItem(resolveDayEntryItem(), item.day, 0x55FFFF);
				ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, "step_icon", stack);
				List<Component> lore = new ArrayList<>();
				lore.add(loreLine("Steps: " + item.steps));
				if (item.source != null && !item.source.isBlank()) {
					lore.add(loreLine("Source: " + item.source));
				}
				if (item.createdAt != null && !item.createdAt.isBlank()) {
					lore.add(loreLine("Updated: " + item.createdAt));
				}
				lore.add(loreLine("Click for details"));
				stack.set(DataComponents.LORE, new ItemLore(lore));
				// Entries past the free slots or on invalid slots are skipped and get no
				// slotToItem mapping, so clicks there do nothing.
				if (i < contentSlots.size()) {
					int slot = contentSlots.get(i);
					if (ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
						inventory.setItem(slot, stack);
						slotToItem.put(slot, item);
					}
				}
			}
		} else {
			placeStatus(statusItem("No step history found", 0xFF5555, Items.BARRIER), statusSlot);
		}

		// The arrows are hidden while loading and at the first and last page.
		if (!loading && page > 0) {
			placeControl("prev", Items.ARROW, "Previous", 0xAAAAAA);
		}
		placeControl("refresh", Items.COMPASS, "Refresh", 0x55FFFF);
		placeControl("page", Items.PAPER, "Page " + (page + 1) + " / " + totalPages, 0xCCCCCC);
		placeControl("back", Items.BOOK, "Back", 0xFFFFFF);
		if (!loading && page < totalPages - 1) {
			placeControl("next", Items.ARROW, "Next", 0xAAAAAA);
		}

		// Marks the container dirty and pushes the new contents to the viewer.
		inventory.setChanged();
		broadcastChanges();
	}

	@Override
	public void clicked(int slot, int button, ContainerInput actionType, Player player) {
		// Clicks from a non-server player take the vanilla path.
		if (!(player instanceof ServerPlayer serverPlayer)) {
			super.clicked(slot, button, actionType, player);
			return;
		}
		// Access to the target player is checked on every click, not only when the menu opens.
		if (!ElveLiaScreens.ensureTargetPlayerAccess(serverPlayer, targetPlayer)) {
			return;
		}
		// Clicks outside the menu's own container (the player's inventory) keep vanilla handling,
		// except shift-clicks and gathers, which would move items across the menu.
		if (slot < 0 || slot >= inventory.getContainerSize()) {
			if (!ElveLiaMinecraftCompat.movesItemsAcrossMenu(actionType)) {
				super.clicked(slot, button, actionType, player);
			}
			return;
		}

		// Day entries open a lectern with the full record, including the device id that the item
		// lore leaves out.
		if (slotToItem.containsKey(slot)) {
			DayStepsItem item = slotToItem.get(slot);
			List<String> lines = new ArrayList<>();
			lines.add("Day Steps");
			lines.add("Player: " + targetPlayer);
			lines.add("Day: " + item.day);
			lines.add("Steps: " + item.steps);
			if (item.source != null && !item.source.isBlank()) {
				lines.add("Source: " + item.source);
			}
			if (item.deviceId != null && !item.deviceId.isBlank()) {
				lines.add("Device: " + item.deviceId);
			}
			if (item.createdAt != null && !item.createdAt.isBlank()) {
				lines.add("Updated: " + item.createdAt);
			}
			ElveLiaLecternHelper.openLectern(serverPlayer, "Day Steps",
					ElveLiaResultScreenHandler.toPagesFromLines(lines));
			return;
		}

		// Any other slot in the menu, such as background, status or the page label, falls through
		// with no action, so nothing can be taken out of the container.
		String control = ElveLiaUiLayoutConfig.controlAtSlot(SCREEN_KEY, slot);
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
		// Refresh keeps the current page; loadHistory clamps it again once the new count is known.
		if ("refresh".equals(control)) {
			loadHistory();
			return;
		}
		if ("back".equals(control)) {
			ElveLiaNav.goBack(serverPlayer, () -> ElveLiaScreens.openActionMenu(serverPlayer, targetPlayer));
			return;
		}
	}

	/**
	 * Returns an empty list for blank input or a missing items array, and throws when the backend
	 * text starts with "Error:". Malformed or non-object JSON also throws from the parser, and
	 * loadHistory turns that into the error view.
	 */
	private static List<DayStepsItem> parseDayItems(String json) {
		if (json == null || json.isBlank()) {
			return new ArrayList<>();
		}
		if (json.startsWith("Error:")) {
			throw new RuntimeException(json);
		}
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		if (root == null || !root.has("items") || !root.get("items").isJsonArray()) {
			return new ArrayList<>();
		}
		java.util.LinkedHashMap<String, DayStepsItem> byDay = new java.util.LinkedHashMap<>();
		for (JsonElement el : root.getAsJsonArray("items")) {
			if (!el.isJsonObject()) {
				continue;
			}
			JsonObject obj = el.getAsJsonObject();
			String day = obj.has("day") && obj.get("day").isJsonPrimitive() ? obj.get("day").getAsString() : "";
			if (day == null || day.isBlank()) {
				continue;
			}
			// -1 marks a record with neither field; when both exist, steps_today wins.
			long steps = -1;
			if (obj.has("steps_today") && obj.get("steps_today").isJsonPrimitive()) {
				steps = obj.get("steps_today").getAsLong();
			} else if (obj.has("steps") && obj.get("steps").isJsonPrimitive()) {
				steps = obj.get("steps").getAsLong();
			}
			String source = obj.has("source") && obj.get("source").isJsonPrimitive() ? obj.get("source").getAsString() : "";
			String createdAt = obj.has("created_at") && obj.get("created_at").isJsonPrimitive() ? obj.get("created_at").getAsString() : "";
			String deviceId = obj.has("device_id") && obj.get("device_id").isJsonPrimitive() ? obj.get("device_id").getAsString() : "";
			// Only the first record for each day string is kept, in the order received.
			byDay.putIfAbsent(day, new DayStepsItem(day, steps, source, createdAt, deviceId));
		}
		return new ArrayList<>(byDay.values());
	}

	private static ItemStack menuItem(net.minecraft.world.item.Item item, String label, int rgb) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, ElveLiaUiConfig.formattedText(label, rgb));
		return stack;
	}

	/**
	 * The layout's "status" element may override the item and label; the color passed in is always
	 * used.
	 */
	private ItemStack statusItem(String label, int rgb, net.minecraft.world.item.Item fallback) {
		net.minecraft.world.item.Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, "status", fallback);
		String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, "status", label);
		return menuItem(item, resolvedLabel, rgb);
	}

	/**
	 * Controls that are hidden or have an invalid configured slot are not drawn; a control with no
	 * configured slot defaults to slot 0.
	 */
	private void placeControl(String key, net.minecraft.world.item.Item fallback, String label, int rgb) {
		if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
			return;
		}
		int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, 0);
		if (!ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
			return;
		}
		net.minecraft.world.item.Item item = ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, key, fallback);
		String resolvedLabel = ElveLiaUiLayoutConfig.getLabel(SCREEN_KEY, key, label);
		// A configured label of exactly "Page" is replaced with the computed "Page n / m" text, so
		// the counter stays current.
		ItemStack stack = menuItem(item, resolvedLabel.equals("Page") ? label : resolvedLabel, rgb);
		ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, key, stack);
		ElveLiaUiLayoutConfig.applyElementHelpText(SCREEN_KEY, key, stack, "");
		inventory.setItem(slot, stack);
	}

	/**
	 * Status lore is limited to 4 lines of about 34 characters.
	 */
	private static List<Component> buildStatusLore(String message) {
		List<Component> lines = new ArrayList<>();
		for (String line : wrapText(message, 34, 4)) {
			lines.add(loreLine(line));
		}
		return lines;
	}

	/**
	 * Greedy word wrap after collapsing whitespace. A word longer than the width stays whole on
	 * its own line. Once maxLines lines are full, the rest of the text is dropped without a
	 * marker, e.g. a 200-character message keeps only 4 lines. Blank input gives "Unknown
	 * status.".
	 */
	private static List<String> wrapText(String text, int width, int maxLines) {
		String cleaned = text == null ? "" : text.trim();
		if (cleaned.isBlank()) {
			return List.of("Unknown status.");
		}
		cleaned = cleaned.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : cleaned.split(" ")) {
			if (word.isBlank()) {
				continue;
			}
			if (line.length() == 0) {
				line.append(word);
			} else if (line.length() + 1 + word.length() <= width) {
				line.append(' ').append(word);
			} else {
				lines.add(line.toString());
				line.setLength(0);
				line.append(word);
			}
			if (lines.size() >= maxLines) {
				break;
			}
		}
		if (lines.size() < maxLines && line.length() > 0) {
			lines.add(line.toString());
		}
		if (lines.isEmpty()) {
			lines.add("Unknown status.");
		}
		return lines;
	}

	private static Component loreLine(String text) {
		Style s = Style.EMPTY.withColor(TextColor.fromRgb(0xAAAAAA)).withItalic(false);
		return Component.literal(text).setStyle(s);
	}

	/**
	 * Page size for counting pages, with the status slot treated as free.
	 */
	private int dayStepsPageSizeForItems() {
		return Math.max(1, contentSlots(false).size());
	}

	private void placeStatus(ItemStack stack, int slot) {
		if (stack == null || stack.isEmpty() || !ElveLiaScreenSizing.isValidSlot(inventory, slot)) {
			return;
		}
		ElveLiaUiLayoutConfig.applyElementDisplayComponents(SCREEN_KEY, "status", stack);
		inventory.setItem(slot, stack);
	}

	/**
	 * Returns -1 when the status element is hidden; otherwise the configured slot if valid, else
	 * the middle content slot, e.g. index 22 of 44 slots.
	 */
	private int statusSlot(List<Integer> contentSlots) {
		if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, "status", true)) {
			return -1;
		}
		int fallback = contentSlots.isEmpty()
				? ElveLiaScreenSizing.centerContentSlot(inventory)
				: contentSlots.get(contentSlots.size() / 2);
		int configured = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, "status", fallback);
		if (ElveLiaScreenSizing.isValidSlot(inventory, configured)) {
			return configured;
		}
		return ElveLiaScreenSizing.isValidSlot(inventory, fallback) ? fallback : -1;
	}

	/**
	 * Free slots are taken from 0 up to the smaller of the sizing page size and the container
	 * size. It removes the slots of visible layout elements (the status slot only when reserved)
	 * and slots with background entries. step_icon is not a fixed slot, so it never blocks one.
	 */
	private List<Integer> contentSlots(boolean reserveStatusSlot) {
		int maxContentSlots = Math.min(ElveLiaScreenSizing.pageSize(inventory), inventory.getContainerSize());
		if (maxContentSlots <= 0) {
			return List.of();
		}
		Set<Integer> controlSlots = new HashSet<>();
		for (String key : ElveLiaUiLayoutConfig.getElementKeys(SCREEN_KEY)) {
			if ("step_icon".equals(key)) {
				continue;
			}
			if (!ElveLiaUiLayoutConfig.isVisible(SCREEN_KEY, key, true)) {
				continue;
			}
			if ("status".equals(key) && !reserveStatusSlot) {
				continue;
			}
			int slot = ElveLiaUiLayoutConfig.getSlot(SCREEN_KEY, key, -1);
			if (slot < 0 || slot >= maxContentSlots) {
				continue;
			}
			controlSlots.add(slot);
		}

		Set<Integer> blockedByBackground = new HashSet<>();
		for (Integer slot : ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot(SCREEN_KEY).keySet()) {
			if (slot == null || slot < 0 || slot >= maxContentSlots) {
				continue;
			}
			blockedByBackground.add(slot);
		}

		List<Integer> preferred = new ArrayList<>();
		for (int slot = 0; slot < maxContentSlots; slot++) {
			if (!controlSlots.contains(slot) && !blockedByBackground.contains(slot)) {
				preferred.add(slot);
			}
		}
		// When the background covers every free slot, it is ignored and only the control slots are
		// kept out.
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

	private net.minecraft.world.item.Item resolveDayEntryItem() {
		return ElveLiaUiLayoutConfig.resolveItem(SCREEN_KEY, "step_icon", Items.FEATHER);
	}

	/**
	 * Holds one day's data; steps is -1 when the backend gave no count.
	 */
	private record DayStepsItem(String day, long steps, String source, String createdAt, String deviceId) {
	}
}
