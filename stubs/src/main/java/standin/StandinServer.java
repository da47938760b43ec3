// Stand-in server: a plain Minecraft server for running and testing the plug-in (console words, ticks, plug-in loading).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Team;
import standin.web.ModrinthApi;
import standin.web.MojangApi;

public final class StandinServer {
    private static final EnumSet<EntityType> PROJECTILES = EnumSet.of(EntityType.ARROW, EntityType.SPECTRAL_ARROW,
            EntityType.TRIDENT, EntityType.SNOWBALL, EntityType.FIREBALL);

    private final File folder;
    private final Server server;
    private final PrintStream out;
    private volatile boolean stopped;

    private StandinServer(File folder, Server server, PrintStream out) {
        this.folder = folder;
        this.server = server;
        this.out = out;
    }

    /** Accounts seen in this folder before ("name uuid" lines): they keep their UUID, and the Mojang stand-in knows them. */
    private void loadUserCache() {
        try {
            File cache = new File(folder, "usercache.txt");
            if (!cache.exists()) return;
            for (String line : Files.readAllLines(cache.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) account(parts[0], UUID.fromString(parts[1]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Account account(String name, UUID uuid) {
        Account a = server.account(name, uuid);
        MojangApi.get().addAccount(a.getName(), a.getUniqueId());
        try {
            File cache = new File(folder, "usercache.txt");
            String entry = a.getName() + " " + a.getUniqueId();
            if (!cache.exists() || !Files.readAllLines(cache.toPath()).contains(entry)) {
                Files.writeString(cache.toPath(), entry + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return a;
    }

    /** Makes the server (worlds, scheduler...), sets it as Bukkit's server and starts the web API stand-ins. */
    public static StandinServer start(File folder, PrintStream out) {
        folder.mkdirs();
        Server server = new Server(out);
        Bukkit.setServer(server);
        System.setProperty("headdrop.mojang.api", MojangApi.get().baseUrl());
        System.setProperty("headdrop.mojang.sessionserver", MojangApi.get().baseUrl());
        System.setProperty("headdrop.modrinth.api", ModrinthApi.get().baseUrl());
        File releases = new File(folder, "modrinth.txt");
        if (releases.exists()) ModrinthApi.get().loadFile(releases);
        // This machine has no network: metrics start switched off, so bStats never tries to send.
        File metrics = new File(folder, "plugins/bStats/config.yml");
        try {
            if (!metrics.exists()) {
                metrics.getParentFile().mkdirs();
                Files.writeString(metrics.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandinServer s = new StandinServer(folder, server, out);
        s.loadUserCache();
        return s;
    }

    /** Loads the plug-in whose plugin.yml that loader finds, and enables it (a failing onEnable disables it again). */
    public Plugin loadPlugin(ClassLoader loader) {
        JavaPlugin plugin;
        try {
            plugin = JavaPluginLoader.load(server, loader, new File(folder, "plugins"));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in: " + e, e);
        }
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader()));
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", e);
            }
        }
    }

    /** Runs n server ticks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) ((TickScheduler) server.getScheduler()).tick();
    }

    /** Ticks, 50 ms apart, until done or the timeout; returns whether done. */
    public boolean tickUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
        return true;
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> plugins = new ArrayList<>(Arrays.asList(server.getPluginManager().getPlugins()));
        java.util.Collections.reverse(plugins);
        plugins.forEach(server.getPluginManager()::disablePlugin);
        ((TickScheduler) server.getScheduler()).shutdown();
        out.println("Server stopped.");
    }

    /** The console server: plug-ins from ./plugins, lines from standard input (one per tick), 20 ticks a second. */
    public static void main(String[] args) throws InterruptedException {
        StandinServer s = start(new File(".").getAbsoluteFile(), System.out);
        s.loadPlugins();
        System.out.println("Done. Type a command, or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // treated as the end of input
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        while (!s.stopped) {
            long begin = System.nanoTime();
            String line = lines.poll();
            if (line != null) s.run(line);
            if (s.stopped) break;
            s.tick(1);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - begin) / 1_000_000));
        }
        System.exit(0);
    }

    /** Runs one console line: a stand-in word, or else a command line as the console. */
    public void run(String line) {
        line = line.stripLeading();
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(arg(w, 1));
                case "quit" -> quit(player(w, 1));
                case "op" -> {
                    server.setOp(arg(w, 1), true);
                    out.println("Made " + w[1] + " a server operator");
                }
                case "account" -> {
                    Account a = account(arg(w, 1), UUID.randomUUID());
                    out.println("Account " + a.getName() + " " + a.getUniqueId());
                }
                case "as" -> server.dispatchCommand(player(w, 1), rest(line, 2));
                case "tab" -> out.println(server.tabComplete(player(w, 1), rest(line, 2)));
                case "hold" -> hold(player(w, 1), Material.valueOf(arg(w, 2).toUpperCase()), w.length > 3 ? rest(line, 3) : null);
                case "effect" -> {
                    player(w, 1).addPotionEffect(new PotionEffect(PotionEffectType.valueOf(arg(w, 2).toUpperCase()), Integer.MAX_VALUE, 0));
                    out.println(w[1] + " now has " + w[2]);
                }
                case "gamemode" -> {
                    player(w, 2).setGameMode(GameMode.valueOf(arg(w, 1).toUpperCase()));
                    out.println(w[2] + " is now in " + w[1].toLowerCase() + " mode");
                }
                case "tp" -> {
                    Player p = player(w, 1);
                    p.teleport(new Location(world(w, 2), num(w, 3), num(w, 4), num(w, 5), p.getLocation().getYaw(), p.getLocation().getPitch()));
                    out.println("Teleported " + p.getName() + " to " + p.getLocation());
                }
                case "kill" -> kill(player(w, 1), w);
                case "pickup" -> pickup(player(w, 1));
                case "click" -> click(player(w, 1), (int) num(w, 2));
                case "close" -> {
                    Player p = player(w, 1);
                    if (menu(p) == null) out.println(p.getName() + " has no menu open");
                    else {
                        p.closeInventory();
                        out.println(p.getName() + " closed the menu");
                    }
                }
                case "anvil" -> anvil(player(w, 1), rest(line, 2));
                case "place" -> place(player(w, 1), block(player(w, 1).getWorld(), w, 2));
                case "break" -> breakBlock(player(w, 1), block(player(w, 1).getWorld(), w, 2));
                case "explode" -> explode(block(world(w, 1), w, 2));
                case "push" -> push(block(world(w, 1), w, 2));
                case "inv" -> inv(player(w, 1));
                case "view" -> view(player(w, 1));
                case "items" -> items(w.length > 1 ? List.of(world(w, 1)) : server.getWorlds());
                case "block" -> describeBlock(block(world(w, 1), w, 2));
                case "stop" -> stop();
                default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    // ---- arguments -----------------------------------------------------------------------

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("missing argument " + i + " for " + w[0]);
        return w[i];
    }

    private static double num(String[] w, int i) {
        return Double.parseDouble(arg(w, i));
    }

    /** The line after its first n words, spaces kept (a trailing space stays). */
    private static String rest(String line, int n) {
        String r = line.replaceFirst("^(\\S+\\s+){" + n + "}", "");
        if (r.equals(line)) throw new IllegalArgumentException("missing argument " + n);
        return r;
    }

    private Player player(String[] w, int i) {
        Player p = server.getPlayerExact(arg(w, i));
        if (p == null) throw new IllegalArgumentException("No player " + w[i] + " online");
        return p;
    }

    private World world(String[] w, int i) {
        World world = server.getWorld(arg(w, i));
        if (world == null) throw new IllegalArgumentException("No world " + w[i]);
        return world;
    }

    private static Block block(World world, String[] w, int i) {
        return world.getBlockAt((int) Math.floor(num(w, i)), (int) Math.floor(num(w, i + 1)), (int) Math.floor(num(w, i + 2)));
    }

    private void fire(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private static InventoryView menu(Player p) {
        InventoryView view = p.getOpenInventory();
        return view.getTopInventory().getSize() == 5 ? null : view; // size 5: the player's own crafting view
    }

    // ---- words ---------------------------------------------------------------------------

    private void join(String name) {
        if (!name.matches("\\w{1,16}")) throw new IllegalArgumentException("Not a player name: " + name);
        if (server.getPlayerExact(name) != null) {
            out.println(name + " is already online");
            return;
        }
        account(name, UUID.randomUUID());
        Player p = server.join(name);
        out.println(p.getName() + " joined the game");
    }

    private void quit(Player p) {
        p.closeInventory();
        fire(new PlayerQuitEvent(p));
        server.quit(p);
        out.println(p.getName() + " left the game");
    }

    private void hold(Player p, Material material, String displayName) {
        ItemStack item = new ItemStack(material);
        if (displayName != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
            item.setItemMeta(meta);
        }
        p.getInventory().setItemInMainHand(item);
        out.println(p.getName() + " now holds " + describe(item));
    }

    private void kill(Player victim, String[] w) {
        Location at = victim.getLocation();
        victim.setKiller(null);
        victim.setLastDamageCause(null);
        if (w.length >= 4 && w[2].equals("by") && server.getPlayerExact(w[3]) != null) {
            Player killer = server.getPlayerExact(w[3]);
            victim.setKiller(killer);
            victim.setLastDamageCause(new EntityDamageByEntityEvent(killer, victim, DamageCause.ENTITY_ATTACK));
        } else if (w.length >= 4 && w[2].equals("by")) {
            EntityType type = EntityType.valueOf(w[3].toUpperCase());
            Entity damager = PROJECTILES.contains(type) ? new Projectile(type, at) : new LivingEntity(type, UUID.randomUUID(), at);
            DamageCause cause = damager instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK;
            if (w.length >= 6 && w[4].equals("with")) {
                if (!(damager instanceof ProjectileSource shooter)) throw new IllegalArgumentException(type + " cannot shoot");
                Projectile projectile = new Projectile(EntityType.valueOf(w[5].toUpperCase()), at);
                projectile.setShooter(shooter);
                damager = projectile;
                cause = DamageCause.PROJECTILE;
            } else if (w.length != 4) {
                throw new IllegalArgumentException("Usage: kill NAME [by PLAYER | by ENTITY [with PROJECTILE] | CAUSE]");
            }
            victim.setLastDamageCause(new EntityDamageByEntityEvent(damager, victim, cause));
        } else if (w.length == 3) {
            victim.setLastDamageCause(new EntityDamageEvent(victim, DamageCause.valueOf(w[2].toUpperCase())));
        } else if (w.length != 2) {
            throw new IllegalArgumentException("Usage: kill NAME [by PLAYER | by ENTITY [with PROJECTILE] | CAUSE]");
        }
        PlayerDeathEvent death = new PlayerDeathEvent(victim);
        fire(death);
        death.getDrops().forEach(d -> victim.getWorld().dropItemNaturally(at, d));
        out.println(victim.getName() + " died");
    }

    private void pickup(Player p) {
        int picked = 0;
        for (Entity e : p.getWorld().getEntities()) {
            if (!(e instanceof Item item) || e.getLocation().distance(p.getLocation()) > 3) continue;
            EntityPickupItemEvent event = new EntityPickupItemEvent(p, item);
            fire(event);
            if (event.isCancelled() || !item.isValid()) continue;
            ItemStack stack = item.getItemStack();
            Map<Integer, ItemStack> left = p.getInventory().addItem(stack);
            if (left.isEmpty()) item.remove(); else item.setItemStack(left.get(0));
            out.println(p.getName() + " picked up " + describe(stack));
            picked++;
        }
        if (picked == 0) out.println(p.getName() + " picked up nothing");
    }

    private void click(Player p, int rawSlot) {
        InventoryView view = menu(p);
        if (view == null) {
            out.println("[click] " + p.getName() + " has no menu open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        fire(event);
        ItemStack item = view.getItem(rawSlot);
        if (event.isCancelled() || item == null) {
            out.println("[click] " + p.getName() + " slot " + rawSlot + ": " + (event.isCancelled() ? "cancelled" : "empty"));
            return;
        }
        Inventory to = rawSlot < view.getTopInventory().getSize() ? p.getInventory() : view.getTopInventory();
        Map<Integer, ItemStack> left = to.addItem(item.clone());
        view.setItem(rawSlot, left.get(0));
        out.println("[click] " + p.getName() + " slot " + rawSlot + ": moved " + describe(item));
    }

    private void anvil(Player p, String newName) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        Inventory anvil = new Inventory(null, 3, "Repair & Name");
        ItemStack result = null;
        if (hand.getType() != Material.AIR) {
            anvil.setItem(0, hand);
            result = hand.clone();
            ItemMeta meta = result.getItemMeta();
            meta.setDisplayName(newName);
            result.setItemMeta(meta);
        }
        PrepareAnvilEvent event = new PrepareAnvilEvent(new InventoryView(anvil, p), result);
        fire(event);
        ItemStack r = event.getResult();
        if (r == null || r.getType() == Material.AIR) out.println("[anvil] no result");
        else out.println("[anvil] result: " + (r.getItemMeta().hasDisplayName() ? plain(r.getItemMeta().getDisplayName()) : r.getType()));
    }

    private void place(Player p, Block block) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType() == Material.AIR) {
            out.println("[place] " + p.getName() + " holds no block");
            return;
        }
        if (!block.isReplaceable()) {
            out.println("[place] " + where(block) + " is taken by " + block.getType());
            return;
        }
        BlockState replaced = block.getState();
        block.setType(hand.getType(), false);
        if (block.getBlockData() instanceof Rotatable data) {
            data.setRotation(new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[Math.round(p.getLocation().getYaw() / 90f) & 3]);
            block.setBlockData(data, false);
        }
        if (block.getState() instanceof Skull skull && hand.getItemMeta() instanceof SkullMeta meta) {
            skull.setOwnerProfile(meta.getOwnerProfile()); // like vanilla: the owner only, not name, lore or data
            skull.update(true, false);
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, p);
        fire(event);
        if (event.isCancelled()) {
            replaced.update(true, false);
            out.println("[place] cancelled");
            return;
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        }
        out.println(p.getName() + " placed " + block.getType() + " at " + where(block));
    }

    private void breakBlock(Player p, Block block) {
        if (block.isEmpty()) {
            out.println("[break] nothing at " + where(block));
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        fire(event);
        if (event.isCancelled()) {
            out.println("[break] cancelled");
            return;
        }
        Material was = block.getType();
        ItemStack drop = defaultDrop(block);
        block.setType(Material.AIR);
        if (drop != null && event.isDropItems() && p.getGameMode() != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(block.getLocation(), drop);
        }
        out.println(p.getName() + " broke " + was + " at " + where(block));
    }

    private void explode(Block center) {
        World world = center.getWorld();
        List<Block> blocks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = world.getBlockAt(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!b.isEmpty()) blocks.add(b);
                }
            }
        }
        Location at = center.getLocation().add(0.5, 0.5, 0.5);
        EntityExplodeEvent event = new EntityExplodeEvent(new Entity(EntityType.TNT, UUID.randomUUID(), at), blocks);
        fire(event);
        if (event.isCancelled()) {
            out.println("[explode] cancelled");
            return;
        }
        int destroyed = 0;
        for (Block b : event.blockList()) {
            if (b.isEmpty()) continue;
            ItemStack drop = defaultDrop(b);
            b.setType(Material.AIR);
            if (drop != null) world.dropItemNaturally(b.getLocation(), drop);
            destroyed++;
        }
        out.println("[explode] " + destroyed + " blocks destroyed around " + where(center));
    }

    private void push(Block block) {
        World world = block.getWorld();
        List<Block> moved = new ArrayList<>();
        if (!block.isEmpty()) moved.add(block);
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(moved);
        fire(event);
        if (event.isCancelled()) {
            out.println("[push] cancelled");
            return;
        }
        for (Block b : event.getBlocks()) {
            if (b.isEmpty()) {
                out.println("[push] no block left at " + where(b));
            } else if (b.getState() instanceof Skull) {
                ItemStack drop = defaultDrop(b);
                b.setType(Material.AIR);
                world.dropItemNaturally(b.getLocation(), drop);
                out.println("[push] the head at " + where(b) + " broke");
            } else {
                BlockData data = b.getBlockData();
                world.getBlockAt(b.getX() + 1, b.getY(), b.getZ()).setBlockData(data, false);
                b.setType(Material.AIR);
                out.println("[push] " + data.getMaterial() + " moved from " + where(b) + " to x " + (b.getX() + 1));
            }
        }
    }

    private void inv(Player p) {
        String prefix = "[inv " + p.getName() + "] ";
        boolean any = false;
        for (int slot = 0; slot < p.getInventory().getSize(); slot++) {
            ItemStack item = p.getInventory().getItem(slot);
            if (item != null) {
                out.println(prefix + slot + ": " + describe(item));
                any = true;
            }
        }
        if (p.getInventory().getItemInOffHand().getType() != Material.AIR) {
            out.println(prefix + "offhand: " + describe(p.getInventory().getItemInOffHand()));
            any = true;
        }
        if (!any) out.println(prefix + "empty");
    }

    private void view(Player p) {
        String prefix = "[view " + p.getName() + "] ";
        InventoryView view = menu(p);
        if (view == null) {
            out.println(prefix + "no menu open");
            return;
        }
        out.println(prefix + plain(view.getTitle()));
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item != null) out.println(prefix + slot + ": " + describe(item));
        }
    }

    private void items(List<World> worlds) {
        int count = 0;
        for (World world : worlds) {
            for (Entity e : world.getEntities()) {
                if (!(e instanceof Item item)) continue;
                Location l = item.getLocation();
                StringBuilder line = new StringBuilder("[items] " + world.getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + ": " + describe(item.getItemStack()));
                if (item.isGlowing()) {
                    Team team = server.getScoreboardManager().getMainScoreboard().getEntryTeam(item.getUniqueId().toString());
                    line.append(" glowing").append(team == null ? "" : " (team " + team.getName() + ", " + team.getColor().name().toLowerCase() + ")");
                }
                out.println(line.append(particlesSeen(world, l)));
                count++;
            }
        }
        if (count == 0) out.println("[items] none");
    }

    private void describeBlock(Block block) {
        StringBuilder line = new StringBuilder("[block] " + block.getWorld().getName() + " " + where(block) + ": " + block.getType());
        if (block.getBlockData() instanceof Rotatable r) line.append(" rotation=").append(r.getRotation());
        if (block.getState() instanceof Skull skull) {
            line.append(owner(skull.getOwnerProfile()));
            PersistentDataContainer pdc = skull.getPersistentDataContainer();
            for (NamespacedKey key : pdc.getKeys()) {
                line.append(' ').append(key).append('=').append(pdc.has(key, PersistentDataType.STRING)
                        ? '"' + plain(pdc.get(key, PersistentDataType.STRING)) + '"' : String.valueOf(pdc.get(key, PersistentDataType.BYTE)));
            }
        }
        out.println(line.append(particlesSeen(block.getWorld(), block.getLocation().add(0.5, 0, 0.5))));
    }

    /** The particles spawned within 7 blocks of the spot in the last 40 ticks, e.g. " particles SMOKE x4". */
    private static String particlesSeen(World world, Location spot) {
        Map<Particle, Integer> seen = new LinkedHashMap<>();
        world.particlesNear(spot, 7).forEach(pt -> seen.merge(pt, 1, Integer::sum));
        return seen.isEmpty() ? "" : " particles " + seen.entrySet().stream()
                .map(x -> x.getKey() + " x" + x.getValue()).collect(Collectors.joining(", "));
    }

    // ---- helpers -------------------------------------------------------------------------

    /** What breaking the block drops: a head drops a PLAYER_HEAD with its owner only. */
    private static ItemStack defaultDrop(Block block) {
        if (block.isEmpty() || block.getType() == Material.WATER || block.getType() == Material.SHORT_GRASS) return null;
        if (!(block.getState() instanceof Skull skull)) return new ItemStack(block.getType());
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwnerProfile(skull.getOwnerProfile());
        head.setItemMeta(meta);
        return head;
    }

    /** MATERIAL xN, then name, lore, enchanted, and a head's owner and skin URL. */
    static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return s.toString();
        if (meta.hasDisplayName()) s.append(" name=\"").append(plain(meta.getDisplayName())).append('"');
        if (meta.hasLore()) s.append(" lore=[").append(meta.getLore().stream().map(StandinServer::plain).collect(Collectors.joining(" | "))).append(']');
        if (meta.hasEnchants()) s.append(" enchanted");
        if (meta instanceof SkullMeta skull) s.append(owner(skull.getOwnerProfile()));
        return s.toString();
    }

    private static String owner(PlayerProfile profile) {
        if (profile == null) return "";
        String s = " owner=" + (profile.getName() != null ? profile.getName() : profile.getUniqueId());
        return profile.getTextures().getSkin() == null ? s : s + " skin=" + profile.getTextures().getSkin();
    }

    private static String plain(String text) {
        return ChatColor.stripColor(text).replace("\u0001", "\\u0001");
    }

    private static String where(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }
}
