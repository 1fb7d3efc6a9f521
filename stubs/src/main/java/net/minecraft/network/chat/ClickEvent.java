// Stand-in for Minecraft's ClickEvent: one record per action, as in current versions.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    enum Action {
        OPEN_URL, SUGGEST_COMMAND
    }

    record OpenUrl(URI uri) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }
}
