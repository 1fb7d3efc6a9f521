/*
 * Holds optional hooks, registered at runtime, that apply a GameProfile to a head item, check
 * admin access and schedule menu transitions. The fields are volatile, so a hook set on one thread
 * is seen by callers on another. Each caller reads its field once into a local, so a concurrent
 * clear cannot null it between the check and the call. With no hook set, applyHeadProfile returns
 * null, hasAdminAccess returns false and scheduleMenuTransition runs the action at once.
 */
package com.elvelia;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ElveLiaPlatformBridge {
    private static volatile HeadProfileApplier headProfileApplier;
    private static volatile AdminAccessChecker adminAccessChecker;
    private static volatile MenuTransitionScheduler menuTransitionScheduler;

    private ElveLiaPlatformBridge() {
    }

    public static void setHeadProfileApplier(HeadProfileApplier applier) {
        headProfileApplier = applier;
    }

    public static void clearHeadProfileApplier() {
        headProfileApplier = null;
    }

    public static void setAdminAccessChecker(AdminAccessChecker checker) {
        adminAccessChecker = checker;
    }

    public static void clearAdminAccessChecker() {
        adminAccessChecker = null;
    }

    public static void setMenuTransitionScheduler(MenuTransitionScheduler scheduler) {
        menuTransitionScheduler = scheduler;
    }

    public static void clearMenuTransitionScheduler() {
        menuTransitionScheduler = null;
    }

    /**
     * A null result can mean either that no applier is registered or that the applier itself
     * returned null.
     */
    public static ItemStack applyHeadProfile(ItemStack stack, GameProfile profile) {
        HeadProfileApplier applier = headProfileApplier;
        if (applier == null) {
            return null;
        }

        return applier.apply(stack, profile);
    }

    /**
     * Admin access is denied by default until a checker is registered.
     */
    public static boolean hasAdminAccess(ServerPlayer player) {
        AdminAccessChecker checker = adminAccessChecker;
        return checker != null && checker.hasAdminAccess(player);
    }

    /**
     * A null action is ignored before any scheduler is consulted, so schedulers never receive one.
     */
    public static void scheduleMenuTransition(ServerPlayer player, Runnable action) {
        if (action == null) {
            return;
        }

        MenuTransitionScheduler scheduler = menuTransitionScheduler;
        if (scheduler != null) {
            scheduler.schedule(player, action);
            return;
        }

        // No scheduler registered: run the transition immediately
        action.run();
    }

    @FunctionalInterface
    public interface HeadProfileApplier {
        ItemStack apply(ItemStack stack, GameProfile profile);
    }

    @FunctionalInterface
    public interface AdminAccessChecker {
        boolean hasAdminAccess(ServerPlayer player);
    }

    @FunctionalInterface
    public interface MenuTransitionScheduler {
        void schedule(ServerPlayer player, Runnable action);
    }
}
