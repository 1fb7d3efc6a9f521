/*
 * Handles the /elvelia command on a Paper server by routing the first argument to a handler,
 * gating each handler on owner, moderator or player-sender checks from ElveLiaPaperAccess, and
 * then either calling BackendClient, changing one of the three config stores, or opening a chest
 * screen through ElveLiaScreens or ElveLiaUIHelper. Every handler replies through success or
 * failure and returns true. Screen-opening paths turn the Bukkit Player into the server's
 * ServerPlayer first. Tab completion is a separate path that mirrors the argument positions the
 * handlers read, drawing suggestions from the config stores and from online players.
 */
package com.elvelia.paper;

import com.elvelia.BackendClient;
import com.elvelia.ElveLiaChestScreenHandler;
import com.elvelia.ElveLiaConfig;
import com.elvelia.ElveLiaMinecraftCompat;
import com.elvelia.ElveLiaScreens;
import com.elvelia.ElveLiaUIHelper;
import com.elvelia.ElveLiaUiConfig;
import com.elvelia.ElveLiaUiLayoutConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit command executor and tab completer for /elvelia. Each subcommand does its own
 * permission check, so the rules differ: most admin actions need owner access, ui_layout_config
 * needs only moderator access, and steps, claim_reward, monthly_leaderboard and ui need only a
 * player sender.
 */
public final class ElveLiaPaperCommand implements TabExecutor {
	/**
	 * Used only to complete the first token; dispatch happens in the switch in onCommand, so a new
	 * subcommand has to be added in both places.
	 */
	private static final List<String> ROOT_SUBCOMMANDS = List.of(
			"info",
			"ui_admin",
			"set_api_key",
			"reload",
			"ui_titles_config",
			"ui_layout_config",
			"ui",
			"claim_status",
			"players_data",
			"steps",
			"bans",
			"player_names",
			"claim_reward",
			"monthly_leaderboard",
			"ban",
			"delete_player",
			"unban"
	);
	/**
	 * Suggested as the second token after ui_titles_config; these match the action names
	 * handleUiTitlesConfig switches on.
	 */
	private static final List<String> UI_TITLE_SUBCOMMANDS = List.of("list", "get", "set", "reset");
	/**
	 * Suggested as the second token after ui_layout_config; these match the action names
	 * handleUiLayoutConfig switches on.
	 */
	private static final List<String> UI_LAYOUT_SUBCOMMANDS = List.of(
			"list_screens",
			"list",
			"set_slot",
			"set_icon",
			"set_label",
			"set_visible",
			"set_rows",
			"reset_rows",
			"reset",
			"editor"
	);

	/**
	 * Every branch returns true, so Bukkit never falls back to printing the command's registered
	 * usage text; errors are reported as chat messages instead.
	 */
	@Override
	public boolean onCommand(
			@NotNull CommandSender sender,
			@NotNull Command command,
			@NotNull String label,
			@NotNull String[] args
	) {
		// A bare /elvelia behaves like /elvelia ui and opens the sender's own menu.
		if (args.length == 0) {
			return openOwnPlayerUi(sender);
		}

		// The root token is lower-cased, so "/elvelia INFO" reaches the same handler as "/elvelia
		// info"; later tokens are passed through unchanged for each handler to interpret.
		switch (args[0].toLowerCase()) {
			case "info" -> {
				return handleInfo(sender);
			}
			case "ui_admin" -> {
				return handleUiAdmin(sender);
			}
			case "set_api_key" -> {
				return handleSetApiKey(sender, args);
			}
			case "reload" -> {
				return handleReload(sender);
			}
			case "ui_titles_config" -> {
				return handleUiTitlesConfig(sender, args);
			}
			case "ui_layout_config" -> {
				return handleUiLayoutConfig(sender, args);
			}
			case "ui" -> {
				return openOwnPlayerUi(sender);
			}
			case "claim_status" -> {
				return handleClaimStatus(sender, args);
			}
			case "players_data" -> {
				return handlePlayersData(sender);
			}
			case "steps" -> {
				return handleSteps(sender, args);
			}
			case "bans" -> {
				return handleBans(sender);
			}
			case "player_names" -> {
				return handlePlayerNames(sender);
			}
			case "claim_reward" -> {
				return handleClaimReward(sender, args);
			}
			case "monthly_leaderboard" -> {
				return handleMonthlyLeaderboard(sender);
			}
			case "ban" -> {
				return handleBan(sender, args);
			}
			case "delete_player" -> {
				return handleDeletePlayer(sender, args);
			}
			case "unban" -> {
				return handleUnban(sender, args);
			}
			default -> {
				// Returning true here keeps the unknown-subcommand reply as the only message the
				// sender sees.
				failure(sender, "Unknown ElveLia subcommand.");
				return true;
			}
		}
	}

	/**
	 * args holds every token typed so far, including the one being completed; for "/elvelia st"
	 * args is ["st"], length 1, and the root list yields "steps".
	 */
	@Override
	public @NotNull List<String> onTabComplete(
			@NotNull CommandSender sender,
			@NotNull Command command,
			@NotNull String alias,
			@NotNull String[] args
	) {
		if (args.length == 1) {
			return partialMatches(args[0], ROOT_SUBCOMMANDS);
		}

		String root = args[0].toLowerCase();
		if ("ui_titles_config".equals(root)) {
			return tabCompleteUiTitles(args);
		}
		if ("ui_layout_config".equals(root)) {
			return tabCompleteUiLayout(args);
		}
		// Returning an empty list for the key position means no suggestions are offered while the
		// key is typed.
		if ("set_api_key".equals(root) && args.length == 2) {
			return Collections.emptyList();
		}
		// These six subcommands read a username from the second token, so only that position
		// offers names, and only players currently online are suggested.
		if (("steps".equals(root)
				|| "claim_reward".equals(root)
				|| "claim_status".equals(root)
				|| "ban".equals(root)
				|| "delete_player".equals(root)
				|| "unban".equals(root))
				&& args.length == 2) {
			return partialMatches(args[1], onlinePlayerNames());
		}
		return Collections.emptyList();
	}

	/**
	 * Owner-only; any exception from the backend call becomes an "Error: ..." reply rather than
	 * escaping to Bukkit.
	 */
	private boolean handleInfo(CommandSender sender) {
		if (!requireOwner(sender)) {
			return true;
		}
		try {
			success(sender, "Server info: " + BackendClient.getServerInfo());
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	/**
	 * The owner check runs before the player check, so a console sender with owner access gets the
	 * "Only players" reply, while one without access gets the denial.
	 */
	private boolean handleUiAdmin(CommandSender sender) {
		if (!requireOwner(sender)) {
			return true;
		}
		ServerPlayer player = requirePlayer(sender, "Only players can use this command.");
		if (player == null) {
			return true;
		}
		ElveLiaUIHelper.openPlayersList(player);
		return true;
	}

	/**
	 * All tokens after the subcommand are rejoined with single spaces and then trimmed, so a key
	 * entered as several tokens is stored as one string.
	 */
	private boolean handleSetApiKey(CommandSender sender, String[] args) {
		if (!requireOwner(sender)) {
			return true;
		}
		if (args.length < 2) {
			failure(sender, "Usage: /elvelia set_api_key <key>");
			return true;
		}
		String key = joinArgs(args, 1);
		ElveLiaConfig.setApiKey(key.trim());
		success(sender, "API key saved.");
		return true;
	}

	/**
	 * The three stores load in sequence; if an earlier load throws, the later ones are skipped and
	 * the sender only sees the failure message.
	 */
	private boolean handleReload(CommandSender sender) {
		if (!requireOwner(sender)) {
			return true;
		}
		try {
			ElveLiaConfig.load();
			ElveLiaUiConfig.load();
			ElveLiaUiLayoutConfig.load();
			success(sender, "Reloaded ElveLia config, UI titles, and UI layout from disk.");
		} catch (Exception e) {
			failure(sender, "Failed to reload ElveLia config: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Owner-only; with no action token, the usage lines are printed and nothing changes.
	 */
	private boolean handleUiTitlesConfig(CommandSender sender, String[] args) {
		if (!requireOwner(sender)) {
			return true;
		}
		if (args.length == 1) {
			success(sender, "Usage:");
			success(sender, "/elvelia ui_titles_config list");
			success(sender, "/elvelia ui_titles_config get <key>");
			success(sender, "/elvelia ui_titles_config set <key> <title>");
			success(sender, "/elvelia ui_titles_config reset <key>");
			success(sender, "Title formatting supports legacy color/style codes with & or section-sign (example: &fElveLia &aMenu).");
			return true;
		}

		switch (args[1].toLowerCase()) {
			case "list" -> {
				success(sender, "ElveLia UI title keys:");
				// Each entry shows the current title next to its default, so overridden titles
				// stand out.
				for (Map.Entry<String, String> entry : ElveLiaUiConfig.getTitlesSnapshot().entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					String defaultValue = ElveLiaUiConfig.getDefaultTitle(key);
					success(sender, "- " + key + " = " + value + " (default: " + defaultValue + ")");
				}
			}
			case "get" -> {
				if (args.length < 3) {
					failure(sender, "Usage: /elvelia ui_titles_config get <key>");
					return true;
				}
				String key = args[2];
				// The raw argument is checked, while the lookup and write below use the trimmed,
				// lower-cased form from normalizeUiKey.
				if (!ElveLiaUiConfig.isKnownKey(key)) {
					sendUnknownUiKey(sender, key);
					return true;
				}
				String normalized = normalizeUiKey(key);
				success(sender, normalized + " = " + ElveLiaUiConfig.getTitle(normalized) + " (default: " + ElveLiaUiConfig.getDefaultTitle(normalized) + ")");
			}
			case "set" -> {
				if (args.length < 4) {
					failure(sender, "Usage: /elvelia ui_titles_config set <key> <title>");
					return true;
				}
				String key = args[2];
				if (!ElveLiaUiConfig.isKnownKey(key)) {
					sendUnknownUiKey(sender, key);
					return true;
				}
				// The title spans every token from index 3 on, so "set <key> &fElveLia &aMenu"
				// stores "&fElveLia &aMenu".
				String title = joinArgs(args, 3);
				if (title.isBlank()) {
					failure(sender, "Title cannot be empty.");
					return true;
				}
				String normalized = normalizeUiKey(key);
				ElveLiaUiConfig.setTitle(normalized, title.trim());
				// The confirmation reads the stored title back from the config rather than echoing
				// the typed text.
				success(sender, "Saved UI title " + normalized + " = " + ElveLiaUiConfig.getTitle(normalized));
			}
			case "reset" -> {
				if (args.length < 3) {
					failure(sender, "Usage: /elvelia ui_titles_config reset <key>");
					return true;
				}
				String key = args[2];
				if (!ElveLiaUiConfig.isKnownKey(key)) {
					sendUnknownUiKey(sender, key);
					return true;
				}
				String normalized = normalizeUiKey(key);
				ElveLiaUiConfig.resetTitle(normalized);
				success(sender, "Reset UI title " + normalized + " to default.");
			}
			default -> failure(sender, "Unknown ui_titles_config action.");
		}
		return true;
	}

	/**
	 * This is the only admin subcommand gated on moderator access instead of owner access.
	 */
	private boolean handleUiLayoutConfig(CommandSender sender, String[] args) {
		if (!requireModerator(sender)) {
			return true;
		}
		if (args.length == 1) {
			success(sender, "Usage:");
			success(sender, "/elvelia ui_layout_config list_screens");
			success(sender, "/elvelia ui_layout_config list <screen>");
			success(sender, "/elvelia ui_layout_config set_slot <screen> <key> <0-53>");
			success(sender, "/elvelia ui_layout_config set_icon <screen> <key> <minecraft:item_id>");
			success(sender, "set_icon supports [minecraft:custom_model_data=<int>, minecraft:damage=<int>, minecraft:enchantment_glint_override=<true|false>, minecraft:profile=<name|uuid>, minecraft:dyed_color=<rgb>, minecraft:base_color=<dye>, minecraft:banner_patterns=<pattern/color;...>, minecraft:trim=<material/pattern>, minecraft:potion_contents=<potion>, minecraft:hide_additional_tooltip={}]");
			success(sender, "/elvelia ui_layout_config set_label <screen> <key> <text>");
			success(sender, "/elvelia ui_layout_config set_visible <screen> <key> <true|false>");
			success(sender, "/elvelia ui_layout_config set_rows <screen> <1-6>");
			success(sender, "/elvelia ui_layout_config reset_rows <screen>");
			success(sender, "/elvelia ui_layout_config reset <screen> [key]");
			success(sender, "/elvelia ui_layout_config editor <screen>");
			return true;
		}

		switch (args[1].toLowerCase()) {
			case "list_screens" -> {
				success(sender, "ElveLia layout screens:");
				for (String screen : ElveLiaUiLayoutConfig.getScreenKeys()) {
					success(sender, "- " + screen);
				}
			}
			case "list" -> {
				if (args.length < 3) {
					failure(sender, "Usage: /elvelia ui_layout_config list <screen>");
					return true;
				}
				// Layout screen and element names are normalized before validation, so mixed-case
				// or padded input still matches.
				String screen = normalizeUiKey(args[2]);
				if (!ElveLiaUiLayoutConfig.isKnownScreen(screen)) {
					sendUnknownLayoutScreen(sender, screen);
					return true;
				}
				success(sender, "Layout '" + screen + "':");
				for (String line : ElveLiaUiLayoutConfig.describeScreen(screen)) {
					success(sender, "- " + line);
				}
			}
			case "set_slot" -> {
				if (args.length < 5) {
					failure(sender, "Usage: /elvelia ui_layout_config set_slot <screen> <key> <0-53>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				String key = normalizeUiKey(args[3]);
				// The range is checked before the screen and key are validated, so a bad slot is
				// reported even for an unknown screen; 0 to 53 covers six rows of nine slots (6 ×
				// 9 = 54).
				Integer slot = parseInteger(args[4]);
				if (slot == null || slot < 0 || slot > 53) {
					failure(sender, "Slot must be between 0 and 53.");
					return true;
				}
				if (!validateLayoutTarget(sender, screen, key)) {
					return true;
				}
				ElveLiaUiLayoutConfig.setSlot(screen, key, slot);
				success(sender, "Saved " + screen + "." + key + " slot=" + slot);
			}
			case "set_icon" -> {
				if (args.length < 5) {
					failure(sender, "Usage: /elvelia ui_layout_config set_icon <screen> <key> <minecraft:item_id>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				String key = normalizeUiKey(args[3]);
				// The item spec spans every token from index 4 on, so component lists containing
				// spaces stay in one piece; setItem's false result is reported as an invalid id.
				String itemId = joinArgs(args, 4);
				if (!validateLayoutTarget(sender, screen, key)) {
					return true;
				}
				boolean ok = ElveLiaUiLayoutConfig.setItem(screen, key, itemId);
				if (!ok) {
					failure(sender, "Invalid item id: " + itemId);
					return true;
				}
				success(sender, "Saved " + screen + "." + key + " icon=" + itemId);
			}
			case "set_label" -> {
				if (args.length < 5) {
					failure(sender, "Usage: /elvelia ui_layout_config set_label <screen> <key> <text>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				String key = normalizeUiKey(args[3]);
				String label = joinArgs(args, 4);
				if (!validateLayoutTarget(sender, screen, key)) {
					return true;
				}
				// The blank check runs after target validation, so an unknown screen or key is
				// reported ahead of an empty label.
				if (label.isBlank()) {
					failure(sender, "Label cannot be blank.");
					return true;
				}
				boolean ok = ElveLiaUiLayoutConfig.setLabel(screen, key, label.trim());
				if (!ok) {
					failure(sender, "Failed to save label for " + screen + "." + key);
					return true;
				}
				// getLabel is given the trimmed input as its fallback, so the reply shows what the
				// config returns after saving.
				success(sender, "Saved " + screen + "." + key + " label=" + ElveLiaUiLayoutConfig.getLabel(screen, key, label.trim()));
			}
			case "set_visible" -> {
				if (args.length < 5) {
					failure(sender, "Usage: /elvelia ui_layout_config set_visible <screen> <key> <true|false>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				String key = normalizeUiKey(args[3]);
				// Only "true" or "false" in any case are accepted; "yes" or "1" yield null and are
				// rejected.
				Boolean visible = parseBoolean(args[4]);
				if (visible == null) {
					failure(sender, "Visible must be true or false.");
					return true;
				}
				if (!validateLayoutTarget(sender, screen, key)) {
					return true;
				}
				ElveLiaUiLayoutConfig.setVisible(screen, key, visible);
				success(sender, "Saved " + screen + "." + key + " visible=" + visible);
			}
			case "set_rows" -> {
				if (args.length < 4) {
					failure(sender, "Usage: /elvelia ui_layout_config set_rows <screen> <1-6>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				// Unlike set_slot, the screen is validated before the range check, so an unknown
				// screen wins over a bad row count; 1 to 6 rows is 9 to 54 slots.
				Integer rows = parseInteger(args[3]);
				if (!ElveLiaUiLayoutConfig.isKnownScreen(screen)) {
					sendUnknownLayoutScreen(sender, screen);
					return true;
				}
				if (rows == null || rows < 1 || rows > 6) {
					failure(sender, "Rows must be between 1 and 6.");
					return true;
				}
				ElveLiaUiLayoutConfig.setScreenRows(screen, rows);
				success(sender, "Saved " + screen + " rows=" + rows);
			}
			case "reset_rows" -> {
				if (args.length < 3) {
					failure(sender, "Usage: /elvelia ui_layout_config reset_rows <screen>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				if (!ElveLiaUiLayoutConfig.isKnownScreen(screen)) {
					sendUnknownLayoutScreen(sender, screen);
					return true;
				}
				ElveLiaUiLayoutConfig.resetScreenRows(screen);
				// The value shown after the reset comes from getScreenRows with 6 passed as its
				// fallback argument.
				success(sender, "Reset " + screen + " rows to default (" + ElveLiaUiLayoutConfig.getScreenRows(screen, 6) + ").");
			}
			case "reset" -> {
				if (args.length < 3) {
					failure(sender, "Usage: /elvelia ui_layout_config reset <screen> [key]");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				if (!ElveLiaUiLayoutConfig.isKnownScreen(screen)) {
					sendUnknownLayoutScreen(sender, screen);
					return true;
				}
				// Exactly three tokens reset the whole screen; with a fourth token only that
				// element is reset, and any further tokens are ignored.
				if (args.length == 3) {
					ElveLiaUiLayoutConfig.resetScreen(screen);
					success(sender, "Reset layout screen '" + screen + "'.");
					return true;
				}
				String key = normalizeUiKey(args[3]);
				if (!ElveLiaUiLayoutConfig.isKnownElement(screen, key)) {
					sendUnknownLayoutElement(sender, screen, key);
					return true;
				}
				ElveLiaUiLayoutConfig.resetElement(screen, key);
				success(sender, "Reset " + screen + "." + key);
			}
			case "editor" -> {
				if (args.length < 3) {
					failure(sender, "Usage: /elvelia ui_layout_config editor <screen>");
					return true;
				}
				String screen = normalizeUiKey(args[2]);
				if (!ElveLiaUiLayoutConfig.isKnownScreen(screen)) {
					sendUnknownLayoutScreen(sender, screen);
					return true;
				}
				// The screen is validated before the sender type, so a console sender naming an
				// unknown screen sees the screen error first.
				ServerPlayer player = requirePlayer(sender, "Only players can open the layout editor.");
				if (player == null) {
					return true;
				}
				ElveLiaScreens.openUiLayoutEditor(player, screen);
			}
			default -> failure(sender, "Unknown ui_layout_config action.");
		}
		return true;
	}

	/**
	 * Owner-only. The reward tier comes from the named player's steps for yesterday; when no tier
	 * applies, the backend is not queried. Otherwise the tier's minSteps and yesterday's day
	 * parameter are sent.
	 */
	private boolean handleClaimStatus(CommandSender sender, String[] args) {
		if (!requireOwner(sender)) {
			return true;
		}
		if (args.length < 2) {
			failure(sender, "Usage: /elvelia claim_status <username>");
			return true;
		}
		String username = args[1];
		try {
			ElveLiaChestScreenHandler.RewardTier tier = ElveLiaChestScreenHandler.getTierForYesterday(username);
			if (tier == null) {
				success(sender, "No reward tier for yesterday's steps.");
				return true;
			}
			String result = BackendClient.getClaimStatusForPlayer(username, tier.minSteps(), ElveLiaChestScreenHandler.getYesterdayDayParam());
			success(sender, "Claim status for " + username + ": " + result);
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	private boolean handlePlayersData(CommandSender sender) {
		if (!requireOwner(sender)) {
			return true;
		}
		try {
			success(sender, "Players (full records): " + BackendClient.getAllPlayers());
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Any player may open their own steps screen; naming another player requires owner access. The
	 * name comparison ignores case, so typing one's own name in a different case is allowed. The
	 * screen always opens for the sender as viewer.
	 */
	private boolean handleSteps(CommandSender sender, String[] args) {
		ServerPlayer viewer = requirePlayer(sender, "Only players can use this command.");
		if (viewer == null) {
			return true;
		}
		String username = viewer.getName().getString();
		if (args.length >= 2) {
			username = args[1];
			if (!hasOwnerAccess(sender) && !username.equalsIgnoreCase(viewer.getName().getString())) {
				failure(sender, "You can only use this command for yourself.");
				return true;
			}
		}
		ElveLiaScreens.openDayStepsFromCommand(viewer, username);
		return true;
	}

	private boolean handleBans(CommandSender sender) {
		if (!requireOwner(sender)) {
			return true;
		}
		try {
			success(sender, "Bans: " + BackendClient.getAllServerBans());
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	private boolean handlePlayerNames(CommandSender sender) {
		if (!requireOwner(sender)) {
			return true;
		}
		try {
			success(sender, "Player names (list endpoint): " + BackendClient.getPlayersList());
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Same self-or-owner rule as handleSteps; the claim screen opens for the sender as viewer and
	 * targets the chosen username.
	 */
	private boolean handleClaimReward(CommandSender sender, String[] args) {
		ServerPlayer viewer = requirePlayer(sender, "Only players can use this command.");
		if (viewer == null) {
			return true;
		}
		String username = viewer.getName().getString();
		if (args.length >= 2) {
			username = args[1];
			if (!hasOwnerAccess(sender) && !username.equalsIgnoreCase(viewer.getName().getString())) {
				failure(sender, "You can only use this command for yourself.");
				return true;
			}
		}
		ElveLiaScreens.openClaimRewardsFromCommand(viewer, username);
		return true;
	}

	/**
	 * Extra tokens are ignored; any player sender can open the leaderboard.
	 */
	private boolean handleMonthlyLeaderboard(CommandSender sender) {
		ServerPlayer viewer = requirePlayer(sender, "Only players can use this command.");
		if (viewer == null) {
			return true;
		}
		ElveLiaScreens.openMonthlyLeaderboardFromCommand(viewer);
		return true;
	}

	/**
	 * With no username, the sender bans their own name. The reason is every token after the
	 * username, or the fixed default when none is given, so "ban <name>" uses the default.
	 */
	private boolean handleBan(CommandSender sender, String[] args) {
		if (!requireOwner(sender)) {
			return true;
		}
		String defaultReason = "broke code of conduct";
		if (args.length == 1) {
			ServerPlayer player = requirePlayer(sender, "Only players can use this command.");
			if (player == null) {
				return true;
			}
			return performBan(sender, player.getName().getString(), defaultReason);
		}
		String username = args[1];
		// For "ban <name> spamming in chat", args.length is 5, so the reason becomes "spamming in
		// chat".
		String reason = args.length >= 3 ? joinArgs(args, 2) : defaultReason;
		return performBan(sender, username, reason);
	}

	/**
	 * Owner-only; without a username the sender's own name is used, and the backend's reply string
	 * is shown verbatim.
	 */
	private boolean handleDeletePlayer(CommandSender sender, String[] args) {
		if (!requireOwner(sender)) {
			return true;
		}
		String username;
		if (args.length == 1) {
			ServerPlayer player = requirePlayer(sender, "Only players can use this command.");
			if (player == null) {
				return true;
			}
			username = player.getName().getString();
		} else {
			username = args[1];
		}
		try {
			success(sender, "Delete player " + username + ": " + BackendClient.deletePlayer(username));
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Same self-or-named fallback as delete_player, with the backend's unban reply shown verbatim.
	 */
	private boolean handleUnban(CommandSender sender, String[] args) {
		if (!requireOwner(sender)) {
			return true;
		}
		String username;
		if (args.length == 1) {
			ServerPlayer player = requirePlayer(sender, "Only players can use this command.");
			if (player == null) {
				return true;
			}
			username = player.getName().getString();
		} else {
			username = args[1];
		}
		try {
			success(sender, "Unban player " + username + ": " + BackendClient.unbanPlayer(username));
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Shared by both ban paths; the backend result is appended to the reply, and exceptions become
	 * an error message.
	 */
	private boolean performBan(CommandSender sender, String username, String reason) {
		try {
			success(sender, "Ban player " + username + ": " + BackendClient.banPlayer(username, reason));
		} catch (Exception e) {
			failure(sender, "Error: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Reached from a bare /elvelia and from "ui"; the menu always opens for the sender's own name.
	 */
	private boolean openOwnPlayerUi(CommandSender sender) {
		ServerPlayer player = requirePlayer(sender, "Only players can use this command.");
		if (player == null) {
			return true;
		}
		ElveLiaScreens.openPlayerMenu(player, player.getName().getString());
		return true;
	}

	/**
	 * The screen is checked first, so the element error and its key list appear only for a screen
	 * that exists. On false, the sender has already been told why.
	 */
	private boolean validateLayoutTarget(CommandSender sender, String screen, String key) {
		if (!ElveLiaUiLayoutConfig.isKnownScreen(screen)) {
			sendUnknownLayoutScreen(sender, screen);
			return false;
		}
		if (!ElveLiaUiLayoutConfig.isKnownElement(screen, key)) {
			sendUnknownLayoutElement(sender, screen, key);
			return false;
		}
		return true;
	}

	/**
	 * Denials are logged to the server log before the reply, which helps trace why a sender
	 * expected to be an operator was refused.
	 */
	private boolean requireOwner(CommandSender sender) {
		if (hasOwnerAccess(sender)) {
			return true;
		}
		logPermissionDenial(sender, "elvelia.owner");
		failure(sender, "Only server operators can use this ElveLia command.");
		return false;
	}

	/**
	 * Unlike requireOwner, a moderator denial is only messaged to the sender and not logged.
	 */
	private boolean requireModerator(CommandSender sender) {
		if (hasModeratorAccess(sender)) {
			return true;
		}
		failure(sender, "Only ElveLia moderators can use this command.");
		return false;
	}

	private boolean hasOwnerAccess(CommandSender sender) {
		return ElveLiaPaperAccess.hasOwnerAccess(sender);
	}

	private boolean hasModeratorAccess(CommandSender sender) {
		return ElveLiaPaperAccess.hasModeratorAccess(sender);
	}

	/**
	 * Builds one log line with the sender's name, class, op flag and the given permission. For
	 * players it adds the UUID and operator-list status, and for CraftPlayer it also adds whether
	 * the server handle passes a permission-level-4 check. The text always says "owner command",
	 * whatever permission is passed.
	 */
	private void logPermissionDenial(CommandSender sender, String permission) {
		StringBuilder details = new StringBuilder()
				.append("Denied ElveLia owner command for sender=")
				.append(sender.getName())
				.append(", type=")
				.append(sender.getClass().getName())
				.append(", isOp=")
				.append(sender.isOp())
				.append(", hasPermission=")
				.append(sender.hasPermission(permission));
		if (sender instanceof Player player) {
			details.append(", uuid=")
					.append(player.getUniqueId())
					.append(", listedOperator=")
					.append(ElveLiaPaperAccess.isListedOperator(player));
			if (sender instanceof CraftPlayer craftPlayer) {
				details.append(", permissionLevel=")
						.append(ElveLiaMinecraftCompat.hasPermissionLevel(craftPlayer.getHandle(), 4));
			}
		}
		Bukkit.getLogger().warning("[ElveLia] " + details);
	}

	/**
	 * The screen helpers take the server's ServerPlayer, so a Bukkit Player is unwrapped through
	 * CraftPlayer.getHandle; any other sender gets the given message and null, and callers must
	 * stop on null.
	 */
	private @Nullable ServerPlayer requirePlayer(CommandSender sender, String message) {
		if (sender instanceof Player player) {
			return ((CraftPlayer) player).getHandle();
		}
		failure(sender, message);
		return null;
	}

	/**
	 * The known keys are copied into a list so they can be joined into one comma-separated reply.
	 */
	private void sendUnknownUiKey(CommandSender sender, String key) {
		List<String> keys = new ArrayList<>();
		for (String knownKey : ElveLiaUiConfig.getKeys()) {
			keys.add(knownKey);
		}
		failure(sender, "Unknown UI title key '" + key + "'. Valid keys: " + String.join(", ", keys));
	}

	private void sendUnknownLayoutScreen(CommandSender sender, String screen) {
		List<String> keys = new ArrayList<>();
		for (String known : ElveLiaUiLayoutConfig.getScreenKeys()) {
			keys.add(known);
		}
		failure(sender, "Unknown UI layout screen '" + screen + "'. Valid screens: " + String.join(", ", keys));
	}

	private void sendUnknownLayoutElement(CommandSender sender, String screen, String key) {
		List<String> keys = new ArrayList<>();
		for (String known : ElveLiaUiLayoutConfig.getElementKeys(screen)) {
			keys.add(known);
		}
		failure(sender, "Unknown layout key '" + key + "' for screen '" + screen + "'. Valid keys: " + String.join(", ", keys));
	}

	/**
	 * Key names are suggested at the third token only for the actions that take a key; list takes
	 * none.
	 */
	private List<String> tabCompleteUiTitles(String[] args) {
		if (args.length == 2) {
			return partialMatches(args[1], UI_TITLE_SUBCOMMANDS);
		}
		if (args.length == 3 && List.of("get", "set", "reset").contains(args[1].toLowerCase())) {
			return partialMatches(args[2], iterableToList(ElveLiaUiConfig.getKeys()));
		}
		return Collections.emptyList();
	}

	/**
	 * The third token completes screen names for every action that takes a screen. The fourth
	 * completes element keys of the screen named in the third token after normalizing it, and the
	 * fifth offers true or false for set_visible.
	 */
	private List<String> tabCompleteUiLayout(String[] args) {
		if (args.length == 2) {
			return partialMatches(args[1], UI_LAYOUT_SUBCOMMANDS);
		}
		String action = args[1].toLowerCase();
		if (List.of("list", "set_slot", "set_icon", "set_label", "set_visible", "set_rows", "reset_rows", "reset", "editor").contains(action)
				&& args.length == 3) {
			return partialMatches(args[2], iterableToList(ElveLiaUiLayoutConfig.getScreenKeys()));
		}
		if (List.of("set_slot", "set_icon", "set_label", "set_visible").contains(action) && args.length == 4) {
			return partialMatches(args[3], iterableToList(ElveLiaUiLayoutConfig.getElementKeys(normalizeUiKey(args[2]))));
		}
		if ("reset".equals(action) && args.length == 4) {
			return partialMatches(args[3], iterableToList(ElveLiaUiLayoutConfig.getElementKeys(normalizeUiKey(args[2]))));
		}
		if ("set_visible".equals(action) && args.length == 5) {
			return partialMatches(args[4], List.of("true", "false"));
		}
		return Collections.emptyList();
	}

	/**
	 * Collections.sort uses String natural order, so names starting with capitals come before
	 * lower-case ones.
	 */
	private List<String> onlinePlayerNames() {
		List<String> result = new ArrayList<>();
		for (Player player : Bukkit.getOnlinePlayers()) {
			result.add(player.getName());
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Prefix match ignoring case, keeping each option's own spelling; an empty token matches every
	 * option, so pressing tab on a blank position lists them all.
	 */
	private List<String> partialMatches(String token, List<String> options) {
		String lower = token.toLowerCase();
		List<String> matches = new ArrayList<>();
		for (String option : options) {
			if (option.toLowerCase().startsWith(lower)) {
				matches.add(option);
			}
		}
		return matches;
	}

	/**
	 * Copies the config stores' Iterable results into a List so partialMatches can use them.
	 */
	private List<String> iterableToList(Iterable<String> values) {
		List<String> result = new ArrayList<>();
		for (String value : values) {
			result.add(value);
		}
		return result;
	}

	/**
	 * Returns null for non-numeric text and for values outside int range such as "99999999999", so
	 * callers treat both as out of range.
	 */
	private @Nullable Integer parseInteger(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private @Nullable Boolean parseBoolean(String value) {
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return null;
	}

	/**
	 * Trims and lower-cases, so " Main " becomes "main"; a null key becomes the empty string
	 * rather than throwing.
	 */
	private String normalizeUiKey(String key) {
		return key == null ? "" : key.trim().toLowerCase();
	}

	/**
	 * Joins args[startIndex..end] with single spaces; for ["set_api_key", "a", "b"] and start 1
	 * this gives "a b", and a start equal to args.length gives an empty string.
	 */
	private String joinArgs(String[] args, int startIndex) {
		return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length));
	}

	/**
	 * success and failure send identical plain messages; the difference exists only at the call
	 * sites.
	 */
	private void success(CommandSender sender, String message) {
		sender.sendMessage(message);
	}

	private void failure(CommandSender sender, String message) {
		sender.sendMessage(message);
	}
}
