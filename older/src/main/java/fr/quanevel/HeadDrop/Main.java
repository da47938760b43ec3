/*
 * Drops a dead player's head as an item, styled from config.yml, and tracks it until it is picked
 * up or despawns. A death passes world, PvP/PvE, per-player limit and chance checks in turn. A
 * surviving drop builds the skull, records stats, counts a metric, starts glow and particles, and
 * schedules despawn. The droppedHeads map is shared by the pickup handler and the despawn task.
 * The plugin also preloads profiles listed in stats.json and can block anvil renames of player
 * heads.
 */
package fr.quanevel.HeadDrop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.quanevel.HeadDrop.commands.CommandManager;
import fr.quanevel.HeadDrop.commands.CommandTabCompleter;
import fr.quanevel.HeadDrop.config.HeadUtils;
import fr.quanevel.HeadDrop.config.WorldConfig;
import fr.quanevel.HeadDrop.effects.GlowingEffects;
import fr.quanevel.HeadDrop.effects.ParticleEffects;
import fr.quanevel.HeadDrop.managers.PlaceholderManager;
import fr.quanevel.HeadDrop.managers.StatsManager;
import fr.quanevel.HeadDrop.managers.StatsMenu;
import fr.quanevel.HeadDrop.metrics.Metrics;
import fr.quanevel.HeadDrop.metrics.MetricsManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
    /**
     * Set in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static Main instance;

    private final Random random = new Random();
    private boolean dropPvp;
    private boolean dropPve;
    private WorldConfig worldConfig;
    private boolean lightningOnHeadDrop;
    /**
     * Compared against Random.nextDouble(), so 1.0 makes every passing death drop a head.
     */
    private double headDropChance;
    private boolean limitHeadDropsEnabled;
    private int maxHeadsPerPlayer;
    /**
     * Seconds; multiplied by 20 when the despawn task is scheduled.
     */
    private int headDespawnTime;
    private boolean broadcastHeadDrop;
    private String broadcastMessage;
    private String droppedHeadName;
    private List<String> droppedHeadLore;
    private boolean playSoundOnDrop;
    private String headDropSound;
    private boolean particlesEnabled;
    /**
     * -1 stands for "infinite"; the value is passed on to ParticleEffects unchanged.
     */
    private int particlesDuration;
    private ParticleEffects particleEffects;
    private boolean glowingEnabled;
    private int glowingDuration;
    private GlowingEffects glowingEffect;
    /**
     * The dropped heads keyed by item UUID; each leaves on pickup or when its own despawn task runs.
     */
    private final Map<UUID, Item> droppedHeads = new HashMap<>();
    private File statsFile;
    private JsonObject statsJson;
    private MetricsManager headDropMetrics;
    private StatsManager statsManager;
    private boolean disableHeadRenameInAnvil;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        // Runs before the listener is registered because the handlers read the fields loadConfig
        // fills.
        loadConfig();

        getServer().getPluginManager().registerEvents(this, this);

        int pluginId = 24050;
        Metrics metrics = new Metrics(this, pluginId);
        boolean configModified = isConfigModified();
        // The metrics helper is told whether the live config differs from the bundled default.
        headDropMetrics = new MetricsManager(metrics, configModified);

        getCommand("head").setExecutor(new CommandManager(this));
        getCommand("head").setTabCompleter(new CommandTabCompleter());
        getServer().getPluginManager().registerEvents(new StatsMenu(this), this);

        // dropPlayerHead and the limit check call statsManager, so it is assigned here in
        // onEnable.
        statsManager = new StatsManager(getDataFolder());

        getLogger().info("HeadDrop plugin has been enabled");
        // Called last, after statsManager exists.
        preloadAllStatsProfiles();
    }

    @Override
    public void onDisable() {
        saveStatsFile();
        getLogger().info("HeadDrop plugin has been disabled");
    }

    /**
     * Each setting falls back to its default when the key is absent; every call also rebuilds
     * WorldConfig and both effect objects.
     */
    public void loadConfig() {
        FileConfiguration config = getConfig();
        dropPvp = config.getBoolean("drop_pvp", true);
        dropPve = config.getBoolean("drop_pve", true);
        
        worldConfig = new WorldConfig(config);
        lightningOnHeadDrop = config.getBoolean("lightning_on_head_drop", false);
        headDropChance = config.getDouble("head_drop_chance", 1.0);
        limitHeadDropsEnabled = config.getBoolean("limit_head_drops_enabled", false);
        maxHeadsPerPlayer = config.getInt("max_heads_per_player", 5);
        headDespawnTime = config.getInt("head_despawn_time", 300);
        disableHeadRenameInAnvil = config.getBoolean("disable_head_rename_in_anvil", true);

        broadcastHeadDrop = config.getBoolean("broadcast_head_drop", false);
        broadcastMessage = config.getString("broadcast_message", "§6[HeadDrop]§r §c%player%'s§r§6 head has been dropped !§r");

        // '&' colour codes are translated once here; %player% and other placeholders stay for
        // PlaceholderManager at drop time.
        droppedHeadName = ChatColor.translateAlternateColorCodes('&', config.getString("head_name", "%player%'s Head"));

        // head_lore may be a YAML list or a single string; either way droppedHeadLore ends up a
        // list, empty when the string is empty.
        if (config.isList("head_lore")) {
            droppedHeadLore = new ArrayList<>();
            List<String> loreLines = config.getStringList("head_lore");
            
            for (String line : loreLines) {
                droppedHeadLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
        } else {
            String singleLore = config.getString("head_lore", "");
            droppedHeadLore = new ArrayList<>();
            if (!singleLore.isEmpty()) {
                droppedHeadLore.add(ChatColor.translateAlternateColorCodes('&', singleLore));
            }
        }

        playSoundOnDrop = config.getBoolean("play_sound_on_drop", false);
        headDropSound = config.getString("head_drop_sound", "entity.player.levelup");
        particlesEnabled = config.getBoolean("particles_enabled", false);
        
        // Read as a string so the word "infinite" is accepted; "infinite" maps to -1, a number is
        // parsed, and anything else such as "abc" logs a warning and becomes 10.
        String particlesDurationValue = config.getString("particles_duration", "10");
        if ("infinite".equalsIgnoreCase(particlesDurationValue)) {
            particlesDuration = -1;
        } else {
            try {
                particlesDuration = Integer.parseInt(particlesDurationValue);
            } catch (NumberFormatException e) {
                getLogger().warning("Invalid value for particles_duration. Resetting to default (10 seconds)");
                particlesDuration = 10;
            }
        }
        String particleType = config.getString("particle_type", "smoke");
        glowingEnabled = config.getBoolean("glowing_enabled", false);
        
        String glowingDurationValue = config.getString("glowing_duration", "10");
        if ("infinite".equalsIgnoreCase(glowingDurationValue)) {
            glowingDuration = -1;
        } else {
            try {
                glowingDuration = Integer.parseInt(glowingDurationValue);
            } catch (NumberFormatException e) {
                getLogger().warning("Invalid value for glowing_duration. Resetting to default (10 seconds)");
                glowingDuration = 10;
            }
        }
        
        String glowingColor = config.getString("glowing_color", "white");
        String particleShape = config.getString("particle_shape", "upward");

        particleEffects = new ParticleEffects(this, particlesEnabled, particlesDuration, particleType, particleShape);
        glowingEffect = new GlowingEffects(this, glowingEnabled, glowingColor, glowingDuration);
    }

    /**
     * Writes nothing when statsFile is unset or the file does not exist; a null statsJson is
     * written as an empty object.
     */
    private void saveStatsFile() {
        if (statsFile == null || !statsFile.exists()) {
            return;
        }

        if (statsJson == null) {
            statsJson = new JsonObject();
        }

        try (FileWriter writer = new FileWriter(statsFile)) {
            new Gson().toJson(statsJson, writer);
        } catch (IOException e) {
            getLogger().warning("Failed to save stats file : " + e.getMessage());
        }
    }

    /**
     * Checks run in order: world enabled, PvP or PvE allowed, per-player limit, then the chance
     * roll. The limit is checked before the roll, so a player at the limit is told so even if the
     * roll would have failed.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Player killer = player.getKiller();
        World world = player.getWorld();

        if (!worldConfig.isWorldEnabled(world)) {
            return;
        }

        // A non-null killer means the death is treated as PvP; otherwise it is PvE.
        if (killer != null && !dropPvp) {
            return;
        }

        if (killer == null && !dropPve) {
            return;
        }

        if (limitHeadDropsEnabled && hasReachedHeadLimit(player)) {
            player.sendMessage(ChatColor.RED + "You have reached the head drop limit (" + maxHeadsPerPlayer + ")");

            if (broadcastHeadDrop) {
                String limitBroadcastMessage = ChatColor.RED + player.getName() + "'s head could not drop because they reached the limit (" + maxHeadsPerPlayer + ")";
                getServer().broadcastMessage(limitBroadcastMessage);
            }

            return;
        }

        if (shouldDropHead()) {
            PlaceholderManager placeholders = new PlaceholderManager(player, killer, player.getLocation());
            dropPlayerHead(player, placeholders);

            if (broadcastHeadDrop) {
                // Placeholders are replaced before '&' codes are translated, so codes inside
                // substituted values are translated too.
                String message = placeholders.replace(broadcastMessage);
                getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    /**
     * Builds the skull, drops it with a random offset and registers it in droppedHeads, then runs
     * the side effects and schedules despawn.
     */
    private void dropPlayerHead(Player player, PlaceholderManager placeholders) {
        Location dropLocation = player.getLocation();
        ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD, 1);
        SkullMeta meta = (SkullMeta) playerHead.getItemMeta();

        if (meta != null) {
            meta.setOwningPlayer(player);
            String headName = placeholders.replace(droppedHeadName);
            // The leading reset code stops the client's default styling for custom item names,
            // such as italics, from showing.
            meta.setDisplayName(ChatColor.RESET + headName);

            if (!droppedHeadLore.isEmpty()) {
                List<String> loreWithReset = new ArrayList<>();
                for (String loreLine : droppedHeadLore) {
                    String processedLine = placeholders.replace(loreLine);
                    loreWithReset.add(ChatColor.RESET + processedLine);
                }
                meta.setLore(loreWithReset);
            } else {
                // With no lore lines configured, any existing lore is cleared.
                meta.setLore(null);
            }

            playerHead.setItemMeta(meta);
        }

        Item droppedHeadItem = player.getWorld().dropItemNaturally(dropLocation, playerHead);
        // Registered right after dropping so pickup and the despawn task can both find the entity
        // by UUID.
        droppedHeads.put(droppedHeadItem.getUniqueId(), droppedHeadItem);

        if (lightningOnHeadDrop) {
            player.getWorld().strikeLightningEffect(dropLocation);
        }

        // Stats are recorded on each actual drop, so the limit counts drops that happened, not
        // deaths.
        updatePlayerStats(player);

        headDropMetrics.incrementHeadsDropped();
        glowingEffect.startGlowing(droppedHeadItem);
        particleEffects.startEffect(droppedHeadItem);

        if (playSoundOnDrop) {
            playHeadDropSound(dropLocation);
        }

        // Delay is in ticks: the default 300 seconds gives 6000 ticks. The remove()!=null check
        // means whichever of pickup or this task runs first handles the head; the other finds no
        // entry and does nothing.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (droppedHeads.remove(droppedHeadItem.getUniqueId()) != null && !droppedHeadItem.isDead() && droppedHeadItem.isValid()) {
                particleEffects.stopEffect();
                droppedHeadItem.remove();
            }
        }, headDespawnTime * 20L);
    }

    /**
     * nextDouble() is in [0, 1), so a chance of 0.25 drops about one time in four and 1.0 always
     * drops.
     */
    private boolean shouldDropHead() {
        double randomValue = random.nextDouble();
        return randomValue <= headDropChance;
    }

    private void playHeadDropSound(Location dropLocation) {
        World world = dropLocation.getWorld();
        if (world != null) {
            // The sound key string is passed as-is, with volume 10 and pitch 1.
            world.playSound(dropLocation, headDropSound, 10f, 1f);
        }
    }

    private boolean hasReachedHeadLimit(Player player) {
        // The stats manager decides the limit by the player's UUID, so renamed players keep their
        // count.
        return statsManager.hasReachedHeadLimit(player.getUniqueId(), maxHeadsPerPlayer);
    }

    private void updatePlayerStats(Player player) {
        statsManager.updatePlayerStats(player.getUniqueId(), player.getName());
    }

    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Only player pickups end the tracking; other entities picking up the item leave the map
        // unchanged.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Item pickedItem = event.getItem();

        // Removing the entry here makes the later despawn task skip this item.
        if (pickedItem != null && droppedHeads.remove(pickedItem.getUniqueId()) != null) {
            glowingEffect.stopGlowing(pickedItem);
            particleEffects.stopEffect();
        }
    }

    /**
     * Serializes the bundled default config and the live config and compares the two strings.
     */
    private boolean isConfigModified() {
        try (InputStreamReader defaultReader = new InputStreamReader(getResource("config.yml"))) {
            FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(defaultReader);
            return !defaultConfig.saveToString().equals(getConfig().saveToString());
        } catch (Exception e) {
            getLogger().warning("An error occurred while comparing configs : " + e.getMessage());
            // Any failure, including a missing bundled resource, is reported as modified.
            return true;
        }
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    /**
     * stats.json is read on an async task to keep file I/O off the main thread; each valid UUID is
     * then handed back to the main thread for HeadUtils.getGameProfile.
     */
    private void preloadAllStatsProfiles() {
        File statsFile = new File(getDataFolder(), "stats.json");
        if (!statsFile.exists()) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try (FileReader reader = new FileReader(statsFile)) {
                // The file must hold a JSON array of objects; any read or parse error ends the
                // preload without a message.
                JsonArray statsArray = JsonParser.parseReader(reader).getAsJsonArray();

                for (int i = 0; i < statsArray.size(); i++) {
                    JsonObject obj = statsArray.get(i).getAsJsonObject();
                    if (obj.has("uuid")) {
                        try {
                            UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
                            // Entries whose uuid is not a valid UUID string are skipped, and the
                            // rest of the array is still processed.
                            Bukkit.getScheduler().runTask(this, () -> HeadUtils.getGameProfile(uuid));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Applies to any player-head result in an anvil, not only heads this plugin dropped.
     */
    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent event) {
        if (!disableHeadRenameInAnvil) {
            return;
        }

        // A null result means the anvil has no output yet, so there is nothing to check.
        ItemStack result = event.getResult();
        if (result == null || result.getType() != Material.PLAYER_HEAD) {
            return;
        }

        ItemMeta meta = result.getItemMeta();
        if (!(meta instanceof SkullMeta)) {
            return;
        }

        // Block renames that no longer contain the fixed part of the configured head name
        String originalName = ChatColor.stripColor(droppedHeadName.replace("%player%", ""));
        // Example: head_name "&e%player%'s Head" reduces to "'s Head"; renaming to "Bob's Head" is
        // kept, while "Trophy" clears the result.
        String resultName = ChatColor.stripColor(meta.getDisplayName());

        // Setting the result to null leaves the anvil with no output item.
        if (resultName != null && !resultName.contains(originalName)) {
            event.setResult(null);
        }
    }
}
