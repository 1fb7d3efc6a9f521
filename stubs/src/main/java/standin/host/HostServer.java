// Stand-in for the Paper server: loads plugins, runs one server thread and takes typed input.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.backend.BackendStandIn;

/**
 * Usage: {@code HostServer <pluginsDir> [seed.json]}; with a seed the backend stand-in starts first
 * and elvelia.backendUrl / elvelia.skinUrl point at it. Typed input, one per line (blank lines and
 * lines starting with # are ignored):
 * <pre>
 * join &lt;name&gt; [op] [perm.node ...]      a player joins (op flag, extra permission nodes)
 * leave &lt;name&gt;
 * cmd &lt;name|console&gt; /&lt;command line&gt;
 * tab &lt;name|console&gt; /&lt;partial command line&gt;   prints the completions
 * click &lt;name&gt; &lt;slot&gt; [button=0] [PICKUP|QUICK_MOVE|SWAP|THROW]
 * drag &lt;name&gt; &lt;slot&gt; [slot...]
 * button &lt;name&gt; &lt;id&gt;                 lectern button
 * close &lt;name&gt;
 * hotbar &lt;name&gt; &lt;0-8&gt; &lt;item id&gt;      puts the item into that inventory slot
 * sign &lt;name&gt; &lt;line1&gt; | &lt;line2&gt; | &lt;line3&gt; | &lt;line4&gt;   submits the sign editor the plugin opened
 * show &lt;name&gt;                        the open menu: title and filled slots, or the lectern page
 * wait &lt;ms&gt;                          the console sleeps; the server thread keeps running
 * stop                               disables the plugins and exits
 * </pre>
 * Players are told {@code [name] text}, the console {@code [console] text}, the log
 * {@code [log] text}; commands run as the server print {@code [server command] command}.
 */
public final class HostServer extends MinecraftServer implements Server {
    private static final Set<String> PLAYER_WORDS = Set.of("leave", "click", "drag", "button", "close", "hotbar", "sign", "show");
    private final List<String> output = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::runTasks, "Server thread");
    private volatile boolean running = true;
    private final Logger logger = Logger.getAnonymousLogger();
    private final HostEvents events = new HostEvents(logger);
    private final ServerLevel level = new ServerLevel(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<HostPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> ops = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }
    };

    public HostServer() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = String.valueOf(record.getMessage());
                if (record.getParameters() != null) {
                    message = MessageFormat.format(message, record.getParameters());
                }
                Throwable thrown = record.getThrown();
                print("[log] " + message + (thrown == null ? "" : ": " + thrown));
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: HostServer <pluginsDir> [seed.json]");
            System.exit(2);
        }
        BackendStandIn backend = args.length > 1 ? BackendStandIn.start(Path.of(args[1])) : null;
        if (backend != null) {
            System.setProperty("elvelia.backendUrl", backend.baseUrl());
            System.setProperty("elvelia.skinUrl", backend.baseUrl());
        }
        HostServer server = new HostServer();
        server.loadPlugins(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                server.print("> " + line.trim());
            }
            server.run(line);
        }
        server.stop();
        if (backend != null) {
            backend.stop();
        }
        System.exit(0);
    }

    // ---- programmatic API (the console uses the same path) ----

    /** Loads and enables every plugin jar in the folder, by its plugin.yml. */
    public void loadPlugins(Path dir) throws IOException {
        List<Path> jars;
        try (Stream<Path> files = Files.list(dir)) {
            // Jars are enabled in file-name order, while Paper orders plugins by their depend,
            // softdepend and loadbefore entries.
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, HostServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                logger.warning("No plugin.yml in " + jar.getFileName());
                continue;
            }
            enable(yml, loader);
        }
    }

    /** Loads the plugin whose plugin.yml and classes are on this class path (for tests). */
    public void loadPluginFromClasspath() throws IOException {
        ClassLoader loader = HostServer.class.getClassLoader();
        enable(loader.getResource("plugin.yml"), loader);
    }

    /** Runs one typed line, then waits until the server thread has run it and everything queued before. */
    public void run(String typedLine) {
        if (!running) {
            return;
        }
        // Trailing blanks stay: `tab` completes an empty last argument after them.
        String line = typedLine.stripLeading();
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("stop")) {
            stop();
            return;
        }
        if (words[0].equals("wait") && words.length == 2) {
            try {
                Thread.sleep(Long.parseLong(words[1]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            onServerThread(() -> handle(line, words));
        }
        onServerThread(() -> {
        });
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Disables the plugins and ends the server thread. */
    public void stop() {
        if (!running) {
            return;
        }
        onServerThread(() -> {
            // Plugins are disabled in load order with players left online; Bukkit disables them in
            // reverse load order, and a shutting-down Paper server also disconnects players.
            for (JavaPlugin plugin : plugins) {
                plugin.onDisable();
            }
        });
        running = false;
        thread.interrupt();
    }

    // ---- Minecraft and Bukkit server ----

    @Override
    public void execute(Runnable task) {
        // Tasks are always queued, even when this is called on the server thread itself, where
        // Minecraft's executor runs the task at once.
        tasks.add(task);
    }

    @Override
    public Commands getCommands() {
        // Commands run as the server are only printed, never parsed or executed as Minecraft's
        // command dispatcher would.
        return (source, command) -> print("[server command] " + (command.startsWith("/") ? command.substring(1) : command));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public BukkitScheduler getScheduler() {
        // Scheduled tasks are queued at once with no tick delay and the plugin is not checked;
        // Bukkit runs them on a later tick and rejects disabled plugins.
        return (plugin, task) -> execute(task);
    }

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> result = new HashSet<>();
        ops.keySet().forEach(id -> result.add(getOfflinePlayer(id)));
        return result;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.stream().map(HostPlayer::getBukkitEntity).toList();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (HostPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player.getBukkitEntity();
            }
        }
        return new OfflinePlayer() {
            @Override
            public boolean isOp() {
                return ops.containsKey(id);
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return ops.get(id);
            }
        };
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** A node's plugin.yml default (op when undeclared, as in Bukkit): true, false, op or not op. */
    boolean permissionDefault(String node, boolean op) {
        // Only the exact values true, op and not op are recognised and any other counts as false;
        // Bukkit also accepts spellings such as !op, notop, isop and admin.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    // ---- internals ----

    private void runTasks() {
        // There is no tick loop: the thread only runs queued tasks one by one, unlike a Minecraft
        // server that ticks twenty times a second.
        while (running) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException | Error failure) {
                logger.log(Level.SEVERE, "Exception on the server thread", failure);
            }
        }
    }

    private void onServerThread(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    /** Reads name, main, commands and permission defaults from plugin.yml, then enables the plugin. */
    private void enable(URL yml, ClassLoader loader) throws IOException {
        String name = null;
        String main = null;
        List<String> declaredCommands = new ArrayList<>();
        String section = "";
        String node = null;
        int childIndent = -1;
        String text;
        try (InputStream in = yml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String raw : text.split("\\R")) {
            if (raw.isBlank() || raw.trim().startsWith("#")) {
                continue;
            }
            int indent = raw.length() - raw.stripLeading().length();
            String entry = raw.trim();
            int colon = entry.indexOf(':');
            String key = colon < 0 ? entry : entry.substring(0, colon).trim();
            String value = colon < 0 ? "" : entry.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", "");
            if (indent == 0) {
                section = key;
                childIndent = -1;
                if (key.equals("name")) {
                    name = value;
                } else if (key.equals("main")) {
                    main = value;
                }
                continue;
            }
            if (childIndent < 0) {
                childIndent = indent;
            }
            if (indent == childIndent) {
                node = key;
                if (section.equals("commands")) {
                    declaredCommands.add(key);
                } else if (section.equals("permissions")) {
                    // Nested children entries are not read, so a parent node never grants its
                    // children here as it does in Bukkit.
                    permissionDefaults.put(key, "op");
                }
            } else if (section.equals("permissions") && key.equals("default") && node != null) {
                permissionDefaults.put(node, value.toLowerCase());
            }
        }
        // Only command names are kept; aliases and other keys under a command are skipped, whereas
        // Bukkit registers aliases as extra labels.
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        for (String command : declaredCommands) {
            own.put(command, new PluginCommand());
        }
        String pluginName = name;
        String mainClass = main;
        onServerThread(() -> {
            try {
                JavaPlugin plugin = (JavaPlugin) Class.forName(mainClass, true, loader).getDeclaredConstructor().newInstance();
                plugin.init(logger, own);
                logger.info("Enabling " + pluginName);
                // onEnable runs straight after construction; Bukkit calls onLoad first and fires
                // PluginEnableEvent once the plugin is enabled.
                plugin.onEnable();
                plugins.add(plugin);
                // Labels are stored bare, so the plugin-name:label form that Bukkit also registers
                // does not resolve here.
                own.forEach((label, command) -> commands.put(label.toLowerCase(), command));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                logger.log(Level.SEVERE, "Error enabling " + pluginName, failure);
            }
        });
    }

    private void handle(String line, String[] words) {
        String word = words[0];
        if (word.equals("cmd") || word.equals("tab")) {
            String rest = line.split("\\s+", 3).length < 3 ? "" : line.split("\\s+", 3)[2];
            command(word.equals("tab"), words.length > 1 ? words[1] : "", rest);
            return;
        }
        if (word.equals("join") && words.length >= 2) {
            join(words);
            return;
        }
        if (!PLAYER_WORDS.contains(word) || words.length < 2) {
            print("[host] unknown input: " + line);
            return;
        }
        HostPlayer player = player(words[1]);
        if (player == null) {
            print("[host] no player " + words[1]);
            return;
        }
        switch (word) {
            case "leave" -> {
                // No PlayerQuitEvent is fired, as it would be on Paper when a player disconnects.
                player.closeContainer();
                player.disconnect();
                players.remove(player);
                print("[host] " + player.name() + " left");
            }
            case "click" -> click(player, words);
            case "drag" -> drag(player, words);
            case "button" -> {
                if (hasMenu(player) && words.length == 3) {
                    player.containerMenu.clickMenuButton(player, Integer.parseInt(words[2]));
                }
            }
            case "close" -> player.closeContainer();
            case "hotbar" -> hotbar(player, words);
            case "sign" -> sign(player, line);
            default -> show(player);
        }
    }

    private HostPlayer player(String name) {
        for (HostPlayer player : players) {
            if (player.name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private boolean hasMenu(HostPlayer player) {
        if (player.containerMenu == null) {
            print("[host] " + player.name() + " has no menu open");
            return false;
        }
        return true;
    }

    private void join(String[] words) {
        if (player(words[1]) != null) {
            print("[host] " + words[1] + " is already online");
            return;
        }
        boolean op = words.length > 2 && words[2].equals("op");
        Set<String> nodes = new HashSet<>(Arrays.asList(words).subList(op ? 3 : 2, words.length));
        HostPlayer player = new HostPlayer(this, level, words[1], op, nodes);
        if (op) {
            ops.put(player.getUUID(), player.name());
        } else {
            ops.remove(player.getUUID());
        }
        players.add(player);
        print("[host] " + player.name() + " joined");
        // PlayerJoinEvent is the only event fired; Paper fires its login events before it.
        events.call(new PlayerJoinEvent(player.getBukkitEntity()));
    }

    private void command(boolean tab, String senderName, String text) {
        CommandSender sender;
        if (senderName.equalsIgnoreCase("console")) {
            sender = console;
        } else {
            HostPlayer player = player(senderName);
            if (player == null) {
                print("[host] no player " + senderName);
                return;
            }
            sender = player.getBukkitEntity();
        }
        String commandLine = text.startsWith("/") ? text.substring(1) : text;
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (tab) {
            // Command-name completion offers every plugin label without a permission check,
            // whereas Bukkit leaves out commands the sender may not use.
            List<String> completions = parts.length == 1
                    ? commands.keySet().stream().filter(name -> name.startsWith(label)).toList()
                    : command == null ? List.of() : command.tabComplete(sender, label, args);
            print("[tab] " + String.join(" ", completions));
            return;
        }
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        try {
            command.execute(sender, label, Arrays.stream(args).filter(arg -> !arg.isEmpty()).toArray(String[]::new));
        } catch (RuntimeException | LinkageError failure) {
            logger.log(Level.SEVERE, "Exception while running /" + commandLine, failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private InventoryView view(HostPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        int topSize = menu instanceof ChestMenu chest ? chest.getContainer().getContainerSize() : menu.slots.size();
        // Menus other than lecterns are reported as CHEST, and the view's top inventory is a new
        // Inventory of that size rather than the menu's own container as in Bukkit.
        InventoryType type = menu instanceof LecternMenu ? InventoryType.LECTERN : InventoryType.CHEST;
        return new InventoryView(player.getBukkitEntity(), player.menuTitle, new Inventory(topSize, type));
    }

    private void click(HostPlayer player, String[] words) {
        if (!hasMenu(player) || words.length < 3) {
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        int slot = Integer.parseInt(words[2]);
        int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
        ContainerInput input = words.length > 4 ? ContainerInput.valueOf(words[4].toUpperCase()) : ContainerInput.PICKUP;
        ItemStack item = slot >= 0 && slot < menu.slots.size() ? menu.slots.get(slot).getItem() : ItemStack.EMPTY;
        ClickType click = switch (input) {
            case PICKUP -> button == 1 ? ClickType.RIGHT : ClickType.LEFT;
            case QUICK_MOVE -> button == 1 ? ClickType.SHIFT_RIGHT : ClickType.SHIFT_LEFT;
            case SWAP -> ClickType.NUMBER_KEY;
            case THROW -> button == 1 ? ClickType.CONTROL_DROP : ClickType.DROP;
        };
        // The action looks only at the clicked slot's item, not the cursor, so placing a carried
        // stack into an empty slot reports NOTHING where Bukkit reports a PLACE action.
        InventoryAction action = item.isEmpty() && input != ContainerInput.SWAP ? InventoryAction.NOTHING : switch (input) {
            case PICKUP -> button == 1 ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
            case QUICK_MOVE -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case SWAP -> InventoryAction.HOTBAR_SWAP;
            case THROW -> button == 1 ? InventoryAction.DROP_ALL_SLOT : InventoryAction.DROP_ONE_SLOT;
        };
        InventoryClickEvent event = new InventoryClickEvent(view(player), slot, click, action);
        events.call(event);
        if (!event.isCancelled()) {
            menu.clicked(slot, button, input, player);
        }
    }

    private void drag(HostPlayer player, String[] words) {
        if (!hasMenu(player)) {
            return;
        }
        Set<Integer> slots = new LinkedHashSet<>();
        for (int i = 2; i < words.length; i++) {
            slots.add(Integer.parseInt(words[i]));
        }
        // Only the event is fired and its outcome printed; no items are spread over the slots
        // either way.
        InventoryDragEvent event = new InventoryDragEvent(view(player), slots);
        events.call(event);
        print("[host] drag " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    private void hotbar(HostPlayer player, String[] words) {
        int slot = words.length == 4 ? Integer.parseInt(words[2]) : -1;
        Identifier id = words.length == 4 ? Identifier.tryParse(words[3]) : null;
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (slot < 0 || slot > 8 || item == null) {
            print("[host] usage: hotbar <name> <0-8> <known item id>");
            return;
        }
        player.getInventory().setItem(slot, new ItemStack(item));
    }

    private void sign(HostPlayer player, String line) {
        if (!player.signEditorOpen) {
            print("[host] " + player.name() + " has no sign editor open");
            return;
        }
        player.signEditorOpen = false;
        String[] parts = line.split("\\s+", 3);
        String[] typed = parts.length < 3 ? new String[0] : parts[2].split("\\|", -1);
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = i < typed.length ? typed[i].trim() : "";
        }
        // The lines from the event are not written to any sign afterwards, as Paper does for an
        // uncancelled SignChangeEvent.
        events.call(new SignChangeEvent(player.getBukkitEntity(), lines));
    }

    private void show(HostPlayer player) {
        String prefix = "[show " + player.name() + "] ";
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) {
            print(prefix + "no menu open");
            return;
        }
        print(prefix + "title: " + player.menuTitle);
        if (menu instanceof LecternMenu lectern) {
            WrittenBookContent book = lectern.getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
            int pages = book == null ? 0 : book.pages().size();
            print(prefix + "page " + (lectern.getPage() + 1) + " of " + pages);
            if (lectern.getPage() < pages) {
                for (String text : book.pages().get(lectern.getPage()).raw().getString().split("\n")) {
                    print(prefix + "  " + text);
                }
            }
            return;
        }
        int topSize = view(player).getTopInventory().getSize();
        for (int slot = 0; slot < topSize; slot++) {
            ItemStack stack = menu.slots.get(slot).getItem();
            if (stack.isEmpty()) {
                continue;
            }
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            print(prefix + "slot " + slot + ": " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                    + (name == null ? "" : " \"" + name.getString() + "\""));
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                for (Component loreLine : lore.lines()) {
                    print(prefix + "    " + loreLine.getString());
                }
            }
        }
    }
}
