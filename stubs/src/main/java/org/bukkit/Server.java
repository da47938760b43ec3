// Stand-in for the Minecraft server API (Bukkit): the stand-in server's state (worlds, players, plug-ins, commands).
package org.bukkit;

import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.Account;
import standin.TickScheduler;

public class Server {
    private final PrintStream out;
    private final Logger logger;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>(); // guarded by itself, key: lower-case name
    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // key: lower-case name
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>(); // names and aliases
    private final PluginManager pluginManager = new PluginManager();
    private final TickScheduler scheduler;
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(PrintStream out) {
        this.out = out;
        this.logger = newLogger("Server");
        this.scheduler = new TickScheduler(logger);
        worlds.put("world", new World(this, "world", -64, 320));
        worlds.put("world_nether", new World(this, "world_nether", 0, 256));
        worlds.put("world_the_end", new World(this, "world_the_end", 0, 256));
    }

    /**
     * These are fixed strings here; a real server reports its own implementation name and version.
     */
    public String getName() {
        return "Stand-in";
    }

    public String getVersion() {
        return "stand-in 1.0 (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        return true;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        // The lookup is case-sensitive here, so "World" finds nothing; Bukkit's server lowercases
        // the name before looking it up.
        return worlds.get(name);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        Account known = accounts.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return known;
        // An unknown name gets the name-based offline UUID straight away, even though
        // getOnlineMode reports true; Bukkit in online mode may first look the name up to find its
        // account UUID.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Account(name, uuid, new PlayerProfile(uuid, name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(uuid)) return p;
        }
        for (Account a : accounts.values()) {
            if (a.getUniqueId().equals(uuid)) return a;
        }
        return new Account(null, uuid, new PlayerProfile(uuid, null));
    }

    public PlayerProfile createPlayerProfile(UUID uuid, String name) {
        return new PlayerProfile(uuid, name);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size must be a multiple of 9 between 9 and 54: " + size);
        return new Inventory(holder, size, title);
    }

    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // ---- stand-in only -------------------------------------------------------------------

    /** Completions for a command line typed by sender; a trailing space completes an empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        List<String> result = command == null || parts.length < 2 ? null
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command));
    }

    /** ops and the console have every permission whose plugin.yml default is op (or undeclared); others only default: true. */
    public boolean hasPermission(boolean op, String permission) {
        for (Plugin p : pluginManager.getPlugins()) {
            Map<String, Object> declared = p.getDescription().getPermissions().get(permission);
            if (declared != null) {
                String def = String.valueOf(declared.getOrDefault("default", "op")).toLowerCase(Locale.ROOT).replace("_", " ");
                // Only true, false and the not op, notop and !op spellings are told apart here;
                // any other value, including Bukkit's !operator or notadmin spellings, falls to
                // the op case.
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "notop", "!op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    /** The account of that name, made with that UUID (and a skin) if it was never seen. */
    public Account account(String name, UUID uuid) {
        return accounts.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            PlayerProfile profile = new PlayerProfile(uuid, name);
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(uuid.toString().getBytes(StandardCharsets.UTF_8));
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(URI.create("http://textures.minecraft.net/texture/" + HexFormat.of().formatHex(hash)).toURL());
                profile.setTextures(textures);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new Account(name, uuid, profile);
        });
    }

    public Player join(String name) {
        Account a = account(name, UUID.randomUUID());
        Player p = new Player(this, a.getName(), a.getUniqueId(), a.getPlayerProfile(), new Location(getWorld("world"), 0.5, 64, 0.5));
        synchronized (players) {
            players.put(name.toLowerCase(Locale.ROOT), p);
        }
        return p;
    }

    public void quit(Player p) {
        synchronized (players) {
            players.remove(p.getName().toLowerCase(Locale.ROOT));
        }
    }

    public long getCurrentTick() {
        return scheduler.currentTick();
    }

    public void print(String line) {
        out.println(line);
    }

    public Logger newLogger(String name) {
        SimpleFormatter format = new SimpleFormatter();
        Logger l = new Logger(name, null) { };
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                synchronized (out) {
                    out.println("[" + name + "] " + r.getLevel().getName() + ": " + ChatColor.stripColor(format.formatMessage(r)));
                    if (r.getThrown() != null) r.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return l;
    }
}
