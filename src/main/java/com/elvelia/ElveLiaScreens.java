/*
 * Opens every screen through open(), which pushes a reopen action into ElveLiaNav and then opens a
 * SimpleMenuProvider. Each reopen action calls the same opener with the same arguments, so Back
 * re-runs the access check before a screen reappears. The command entry points seed a fresh
 * history through ElveLiaNav.start instead. The layout editor and its confirmation pass a null
 * reopen, so they are never pushed.
 */
package com.elvelia;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuConstructor;

/**
 * Openers for every ElveLia screen. Each records itself in ElveLiaNav so Back can return to it;
 * admin screens check admin access, player screens self-or-admin access.
 */
public final class ElveLiaScreens {
    /**
     * Holds only static openers and is never instantiated.
     */
    private ElveLiaScreens() {
    }

    /** Tells the player when access is denied. */
    public static boolean ensureAdminAccess(ServerPlayer player) {
        // The decision comes from ElveLiaPlatformBridge; this method only adds the denial message.
        if (ElveLiaPlatformBridge.hasAdminAccess(player)) {
            return true;
        }
        player.sendSystemMessage(Component.literal("You do not have permission to use this."));
        return false;
    }

    public static boolean ensureTargetPlayerAccess(ServerPlayer player, String target) {
        // The name match ignores case, so a player named Alex may open screens for "alex" without
        // admin access. Because of short-circuiting, a self match sends no denial message.
        return player.getName().getString().equalsIgnoreCase(target) || ensureAdminAccess(player);
    }

    public static void openPlayerMenu(ServerPlayer player, String target) {
        if (ensureTargetPlayerAccess(player, target)) {
            // Reopening calls this same method, so the access check runs again when Back returns
            // here.
            openChest(player, "player_menu", target, () -> openPlayerMenu(player, target));
        }
    }

    public static void openActionMenu(ServerPlayer player, String target) {
        if (ensureAdminAccess(player)) {
            // Action menus require admin access even when the target is the player themselves.
            openChest(player, "action_menu", target, () -> openActionMenu(player, target));
        }
    }

    public static void openControlCenter(ServerPlayer player) {
        if (ensureAdminAccess(player)) {
            // Screens without a target pass null, both to the title and to the chest handler.
            openChest(player, "control_center", null, () -> openControlCenter(player));
        }
    }

    public static void openSettings(ServerPlayer player) {
        if (ensureAdminAccess(player)) {
            openChest(player, "settings_menu", null, () -> openSettings(player));
        }
    }

    public static void openRewardsMenu(ServerPlayer player) {
        if (ensureAdminAccess(player)) {
            openChest(player, "rewards_menu", null, () -> openRewardsMenu(player));
        }
    }

    public static void openClaimRewards(ServerPlayer player, String target) {
        if (ensureTargetPlayerAccess(player, target)) {
            openChest(player, "claim_rewards_menu", target, () -> openClaimRewards(player, target));
        }
    }

    public static void openClaimStatus(ServerPlayer player, String target) {
        if (ensureTargetPlayerAccess(player, target)) {
            openChest(player, "claim_status_menu", target, () -> openClaimStatus(player, target));
        }
    }

    public static void openAutoClaim(ServerPlayer player, String target) {
        if (ensureTargetPlayerAccess(player, target)) {
            openChest(player, "auto_claim_menu", target, () -> openAutoClaim(player, target));
        }
    }

    public static void openDaySteps(ServerPlayer player, String target) {
        // Opening from outside always starts at page 0.
        openDaySteps(player, target, 0);
    }

    private static void openDaySteps(ServerPlayer player, String target, int page) {
        if (!ensureTargetPlayerAccess(player, target)) {
            return;
        }
        // Back reopens the list on the page it was left at.
        ElveLiaDayStepsScreenHandler[] menu = new ElveLiaDayStepsScreenHandler[1];
        open(player, ElveLiaUiConfig.titleText("day_steps"),
                (syncId, inventory, ignored) -> menu[0] = new ElveLiaDayStepsScreenHandler(syncId, inventory, target, page),
                () -> openDaySteps(player, menu[0].getTargetPlayer(), menu[0].getPage()));
    }

    public static void openMonthlyLeaderboard(ServerPlayer player, String target) {
        if (ensureTargetPlayerAccess(player, target)) {
            open(player, ElveLiaUiConfig.titleText("monthly_leaderboard"),
                    (syncId, inventory, ignored) -> new ElveLiaMonthlyLeaderboardScreenHandler(syncId, inventory, target),
                    () -> openMonthlyLeaderboard(player, target));
        }
    }

    public static void openMonthlyClaimRewards(ServerPlayer player, String target) {
        if (ensureTargetPlayerAccess(player, target)) {
            open(player, ElveLiaUiConfig.titleText("monthly_reward_claims"),
                    (syncId, inventory, ignored) -> new ElveLiaMonthlyClaimRewardsScreenHandler(syncId, inventory, target),
                    () -> openMonthlyClaimRewards(player, target));
        }
    }

    public static void openRewardReminderSettings(ServerPlayer player) {
        if (ensureAdminAccess(player)) {
            open(player, ElveLiaUiConfig.titleText("reward_reminders"),
                    (syncId, inventory, ignored) -> new ElveLiaRewardReminderSettingsScreenHandler(syncId, inventory),
                    () -> openRewardReminderSettings(player));
        }
    }

    public static void openTestRewards(ServerPlayer player, String target) {
        if (ensureAdminAccess(player)) {
            open(player, ElveLiaUiConfig.titleText("test_rewards"),
                    (syncId, inventory, ignored) -> new ElveLiaTestRewardsScreenHandler(syncId, inventory, target),
                    () -> openTestRewards(player, target));
        }
    }

    public static void openTestMonthlyRewards(ServerPlayer player, String target) {
        if (ensureAdminAccess(player)) {
            open(player, ElveLiaUiConfig.titleText("test_monthly_rewards"),
                    (syncId, inventory, ignored) -> new ElveLiaTestMonthlyRewardsScreenHandler(syncId, inventory, target),
                    () -> openTestMonthlyRewards(player, target));
        }
    }

    /** The title names the lectern book; the window keeps the results title. */
    public static void openResult(ServerPlayer player, String title, List<String> lines) {
        // No access check is made here, unlike the other openers.
        open(player, ElveLiaUiConfig.titleText("results"),
                (syncId, inventory, ignored) -> new ElveLiaResultScreenHandler(syncId, inventory, title, lines),
                () -> openResult(player, title, lines));
    }

    // Command entry points: Back from the screen leads to the target's player menu.

    public static void openDayStepsFromCommand(ServerPlayer player, String username) {
        // The player menu becomes the history base, then day steps opens in restoring mode, so its
        // push is kept even though no chest is open. Back then pops day steps and runs the player
        // menu for the same username.
        ElveLiaNav.start(player, () -> openPlayerMenu(player, username), () -> openDaySteps(player, username));
    }

    public static void openClaimRewardsFromCommand(ServerPlayer player, String username) {
        ElveLiaNav.start(player, () -> openPlayerMenu(player, username), () -> openClaimRewards(player, username));
    }

    public static void openMonthlyLeaderboardFromCommand(ServerPlayer player) {
        // Using the player's own name makes ensureTargetPlayerAccess pass by the name match,
        // without admin access.
        String self = player.getName().getString();
        ElveLiaNav.start(player, () -> openPlayerMenu(player, self), () -> openMonthlyLeaderboard(player, self));
    }

    // The layout editor and its save prompt handle their own closing, so they stay out of the history.

    public static void openUiLayoutEditor(ServerPlayer player, String screen) {
        // With a null reopen nothing is pushed, and the existing history is neither cleared nor
        // extended.
        open(player, editorTitle(screen),
                (syncId, inventory, ignored) -> new ElveLiaUiLayoutEditorScreenHandler(syncId, inventory, screen), null);
    }

    public static void openUiLayoutEditor(ServerPlayer player, String screen, List<ElveLiaUiLayoutConfig.UiElement> snapshot,
            boolean openIconPicker, String iconPickerTargetKey, String iconSearchQuery, boolean dirty,
            String backgroundItemId, boolean backgroundVisible, boolean backgroundApplyAllScreens, String stagedTitleValue,
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> backgroundSlotSnapshot, int stagedRows) {
        // Reopens the editor with all of its staged, unsaved state passed through to the handler.
        open(player, editorTitle(screen),
                (syncId, inventory, ignored) -> new ElveLiaUiLayoutEditorScreenHandler(syncId, inventory, screen, snapshot,
                        openIconPicker, iconPickerTargetKey, iconSearchQuery, dirty, backgroundItemId, backgroundVisible,
                        backgroundApplyAllScreens, stagedTitleValue, backgroundSlotSnapshot, stagedRows), null);
    }

    public static void openUiLayoutEditorSaveConfirm(ServerPlayer player, String screen,
            List<ElveLiaUiLayoutConfig.UiElement> snapshot, String backgroundItemId, boolean backgroundVisible,
            boolean backgroundApplyAllScreens, String stagedTitleValue,
            Map<Integer, ElveLiaUiLayoutConfig.UiBackgroundSlot> backgroundSlotSnapshot, int stagedRows) {
        // The staged state is carried into the confirmation screen so it can be saved or handed
        // back to the editor.
        open(player, ElveLiaUiConfig.titleText("confirmation"),
                (syncId, inventory, ignored) -> new ElveLiaUiLayoutSaveConfirmScreenHandler(syncId, inventory, screen, snapshot,
                        backgroundItemId, backgroundVisible, backgroundApplyAllScreens, stagedTitleValue,
                        backgroundSlotSnapshot, stagedRows), null);
    }

    private static Component editorTitle(String screen) {
        // A fixed literal, not a title read from ElveLiaUiConfig.
        return Component.literal("Layout Editor: " + screen);
    }

    /** Screens served by ElveLiaChestScreenHandler, titled by their layout screen's title key. */
    private static void openChest(ServerPlayer player, String screen, String target, Runnable reopen) {
        // The layout screen name is mapped to a title key, and the target is passed along for the
        // title text.
        open(player, ElveLiaUiConfig.titleText(ElveLiaUiConfig.getTitleKeyForLayoutScreen(screen), target),
                (syncId, inventory, ignored) -> new ElveLiaChestScreenHandler(syncId, inventory, screen, target), reopen);
    }

    /** Records the screen (unless reopen is null) before opening it, see ElveLiaNav.push. */
    private static void open(ServerPlayer player, Component title, MenuConstructor menu, Runnable reopen) {
        // The push must come before openMenu, because push inspects player.containerMenu, which
        // still holds the previous screen at this point. Pushing afterwards would always see the
        // new menu.
        if (reopen != null) {
            ElveLiaNav.push(player, reopen);
        }
        player.openMenu(new SimpleMenuProvider(menu, title));
    }
}
