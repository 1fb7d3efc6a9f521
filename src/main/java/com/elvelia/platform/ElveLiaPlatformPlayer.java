package com.elvelia.platform;

/**
 * Platform-independent interface for interacting with a player
 */
public interface ElveLiaPlatformPlayer {

    /**
     * Gets the username of the player
     * @return The player's username
     */
    String getUsername();

    /**
     * Check if the player is available (online/connected)
     * @return true if the player is available
     */
    boolean isAvailable();
    
    /**
     * Execute a task on the platform's main thread
     * @param task The task to execute
     */
    void executeOnMainThread(Runnable task);
    
    /**
     * Sends a formatted message to the player
     * @param message The message to send
     */
    void sendFormattedMessage(String message);
}
