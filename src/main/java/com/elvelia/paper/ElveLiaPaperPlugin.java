/*
 * Paper plugin entry point. It starts the shared lifecycle with a logger sink backed by the plugin
 * logger and a backend URL from the elvelia.backendUrl system property. It then plugs Paper code
 * into the platform bridge: the head profile applier, the owner check and a menu-transition
 * scheduler that runs actions on the main thread. It wires the elvelia command and registers the
 * event listener; onDisable clears the three bridge hooks. When enabled by system property, a head
 * probe fetches a profile, builds a head on the main thread and logs its profile component.
 */
package com.elvelia.paper;

import com.elvelia.ElveLiaHeadProfileSupport;
import com.elvelia.ElveLiaLifecycle;
import com.elvelia.ElveLiaMinecraftCompat;
import com.elvelia.ElveLiaPlatformBridge;
import com.elvelia.ElveLiaSkinService;

import java.lang.reflect.Method;
import java.util.logging.Level;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class ElveLiaPaperPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getLogger().info("Starting ElveLia Paper plugin");
        ElveLiaLifecycle.initialize(new ElveLiaLifecycle.LoggerSink() {
            @Override
            public void info(final String message) {
                ElveLiaPaperPlugin.this.getLogger().info(message);
            }

            @Override
            public void warn(final String message) {
                ElveLiaPaperPlugin.this.getLogger().warning(message);
            }

            @Override
            public void error(final String message, final Throwable throwable) {
                // Errors are logged at WARNING with the throwable, so the stack trace is kept.
                ElveLiaPaperPlugin.this.getLogger().log(Level.WARNING, message, throwable);
            }
        }, System.getProperty("elvelia.backendUrl", "https://api.service.example"));
        ElveLiaPlatformBridge.setHeadProfileApplier(ElveLiaPaperHeadSupport::applyGameProfile);
        // Admin checks in shared code use owner access, not moderator access.
        ElveLiaPlatformBridge.setAdminAccessChecker(ElveLiaPaperAccess::hasOwnerAccess);
        ElveLiaPlatformBridge.setMenuTransitionScheduler((player, action) -> {
            // A null action is dropped; the player argument is not used.
            if (action == null) {
                return;
            }
            // runTask runs the action on the main server thread on a later tick, not inside the
            // current call.
            Bukkit.getScheduler().runTask(this, action);
        });

        PluginCommand elveliaCommand = getCommand("elvelia");
        // getCommand returns null when plugin.yml declares no such command. The exception ends
        // onEnable before the executor and the listener are set, while the lifecycle and bridge
        // hooks are already in place.
        if (elveliaCommand == null) {
            throw new IllegalStateException("elvelia command is missing from plugin.yml");
        }

        // One instance serves as both executor and tab completer.
        ElveLiaPaperCommand commandHandler = new ElveLiaPaperCommand();
        elveliaCommand.setExecutor(commandHandler);
        elveliaCommand.setTabCompleter(commandHandler);

        Bukkit.getPluginManager().registerEvents(new ElveLiaPaperListener(), this);
        runHeadStartupProbe();
    }

    @Override
    public void onDisable() {
        // After disable, the bridge holds no references to this plugin's methods or scheduler.
        ElveLiaPlatformBridge.clearHeadProfileApplier();
        ElveLiaPlatformBridge.clearAdminAccessChecker();
        ElveLiaPlatformBridge.clearMenuTransitionScheduler();
    }

    /**
     * Runs only when the system property elvelia.debugHeads is "true", in any case.
     */
    private void runHeadStartupProbe() {
        if (!isHeadDebugEnabled()) {
            return;
        }
        // The fetch completes asynchronously. A null result is logged on whichever thread
        // completes it; item work is moved to the main thread.
        ElveLiaSkinService.fetchProfile("ExamplePlayer").thenAccept(profile -> {
            if (profile == null) {
                getLogger().info("[ElveLia][StartupHeadProbe] profile=null");
                return;
            }
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    ItemStack itemStack = new ItemStack(Items.PLAYER_HEAD);
                    itemStack = ElveLiaHeadProfileSupport.applyProfile(itemStack, profile);
                    Object component = readProfileComponent(itemStack);
                    getLogger().info("[ElveLia][StartupHeadProbe]"
                            + " version=" + Bukkit.getMinecraftVersion()
                            + " name=" + ElveLiaMinecraftCompat.gameProfileName(profile)
                            + " id=" + ElveLiaMinecraftCompat.gameProfileId(profile)
                            + " component=" + (component == null ? "null" : component));
                } catch (RuntimeException error) {
                    // A failing probe only logs a warning with the exception type and message, and
                    // the task ends.
                    getLogger().warning("[ElveLia][StartupHeadProbe] failed "
                            + error.getClass().getSimpleName() + ": " + error.getMessage());
                }
            });
        });
    }

    // Looks the component getter up reflectively, since its parameter type differs between mappings.
    private static Object readProfileComponent(final ItemStack stack) {
        // Tries get(DataComponentType), then get(Object). The result is null when neither method
        // exists or both calls fail.
        try {
            Method directGet = stack.getClass().getMethod("get", DataComponentType.class);
            return directGet.invoke(stack, DataComponents.PROFILE);
        } catch (ReflectiveOperationException ignored) {
            try {
                Method fallbackGet = stack.getClass().getMethod("get", Object.class);
                return fallbackGet.invoke(stack, DataComponents.PROFILE);
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    private static boolean isHeadDebugEnabled() {
        // Example: -Delvelia.debugHeads=TRUE enables the probe, while "yes" or an unset property
        // does not.
        String value = System.getProperty("elvelia.debugHeads");
        return value != null && value.equalsIgnoreCase("true");
    }
}
