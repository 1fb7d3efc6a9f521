/*
 * Hooks for server startup and player join. initialize points the backend client at the given URL
 * before loading the three configs. It then runs a blocking health check whose failure is only
 * logged, and repeats the check as a background warm-up. onPlayerJoin clears any pending API-key
 * or sign-search input, then schedules auto-claim and the reward reminder for the player.
 */
package com.elvelia;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class ElveLiaLifecycle {
	private ElveLiaLifecycle() {
	}

	public static void initialize(LoggerSink logger, String backendBaseUrl) {
		BackendClient.configureBaseUrl(backendBaseUrl);
		ElveLiaConfig.load();
		ElveLiaUiConfig.load();
		ElveLiaUiLayoutConfig.load();

		try {
			String health = BackendClient.healthCheck();
			logger.info("Backend health: " + health);
		} catch (Exception ex) {
			logger.error("Failed to contact backend", ex);
		}

		CompletableFuture.runAsync(() -> {
			try {
				BackendClient.healthCheck();
			} catch (Exception ex) {
				logger.warn("Backend warm-up failed: " + ex.getMessage());
			}
		});
	}

	public static void onPlayerJoin(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// A prompt left open before leaving would take the next sign the player writes.
		ElveLiaApiKeyInput.cancelInput(player);
		ElveLiaSignSearch.cancelSearch(player);
		ElveLiaAutoClaimService.scheduleAutoClaim(player);
		ElveLiaRewardReminderService.scheduleReminder(player);
	}

	/**
	 * Lets the platform supply its own logger for startup messages.
	 */
	public interface LoggerSink {
		void info(String message);

		void warn(String message);

		void error(String message, Throwable throwable);
	}
}
