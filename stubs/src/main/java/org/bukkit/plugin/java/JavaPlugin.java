// Stand-in for Bukkit's JavaPlugin: a plugin's main class, set up by the server from plugin.yml.
package org.bukkit.plugin.java;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Logger logger;
    private Map<String, PluginCommand> commands;

    /** Called by the server before onEnable. */
    public final void init(Logger logger, Map<String, PluginCommand> commands) {
        this.logger = logger;
        this.commands = commands;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
