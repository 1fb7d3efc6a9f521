/*
 * Runs a menu-switch action about 50 ms after a menu closes. One daemon scheduler waits, then the
 * action is posted to the server thread and handed to the platform bridge. A null player or action
 * is ignored.
 */
package com.elvelia;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

public final class ElveLiaMenuTransition {
	private static final ScheduledExecutorService CLOSE_SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "elvelia-menu-close");
		thread.setDaemon(true);
		return thread;
	});

	private ElveLiaMenuTransition() {
	}

	public static void afterClose(ServerPlayer player, Runnable action) {
		if (player == null || action == null) {
			return;
		}
		CLOSE_SCHEDULER.schedule(() -> {
			player.level().getServer().execute(() -> ElveLiaPlatformBridge.scheduleMenuTransition(player, action));
		}, 50, TimeUnit.MILLISECONDS);
	}
}
