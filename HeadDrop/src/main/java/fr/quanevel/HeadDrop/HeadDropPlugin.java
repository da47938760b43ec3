/*
 * Acts as the plug-in's entry point. onEnable builds the stats store, the configuration, the
 * metrics and the drop handler, in an order where the metrics and the handler get pieces already
 * built above them, then registers listeners, the /head command and the profile service. Deaths
 * are passed to HeadDropHandler, which is given this class's droppedHeads map; pickups and
 * onDisable take entries out of it and stop their glow and particles. loadConfig swaps in a new
 * configuration and handler but keeps the same stats, metrics and map. Player UUIDs stored in
 * stats.json are read on a background task so their profiles are cached before use.
 */
package fr.quanevel.HeadDrop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bstats.bukkit.Metrics;
import fr.quanevel.HeadDrop.commands.CommandManager;
import fr.quanevel.HeadDrop.commands.CommandTabCompleter;
import fr.quanevel.HeadDrop.config.PluginConfig;
import fr.quanevel.HeadDrop.drop.HeadDropHandler;
import fr.quanevel.HeadDrop.drop.HeadPersistenceListener;
import fr.quanevel.HeadDrop.effects.GlowingEffects;
import fr.quanevel.HeadDrop.effects.ParticleEffects;
import fr.quanevel.HeadDrop.stats.StatsManager;
import fr.quanevel.HeadDrop.stats.StatsMenu;
import fr.quanevel.HeadDrop.metrics.MetricsManager;
import fr.quanevel.HeadDrop.utils.MojangProfileService;
import fr.quanevel.HeadDrop.utils.SchedulerAdapter;
import fr.quanevel.HeadDrop.utils.UpdateChecker;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class HeadDropPlugin extends JavaPlugin implements Listener {
    /**
     * Set at the start of onEnable, so it stays null until the plugin is enabled.
     */
    private static HeadDropPlugin instance;
    /**
     * Keyed by the dropped item entity's UUID. The same map instance goes to every HeadDropHandler
     * built here, so tracked heads are still known after loadConfig.
     */
    private final Map<UUID, Item> droppedHeads = new HashMap<>();

    private PluginConfig pluginConfig;
    private HeadDropHandler headDropHandler;
    private StatsManager statsManager;
    private StatsMenu statsMenu;
    private MetricsManager headDropMetrics;

    public static HeadDropPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only when none exists yet, and does so before PluginConfig
        // is built from this plugin.
        saveDefaultConfig();
        statsManager = new StatsManager(getDataFolder());
        pluginConfig = new PluginConfig(this);
        pluginConfig.warnMissingBannedWorlds(this);

        Metrics metrics = new Metrics(this, 24050);
        // Needs pluginConfig built first, because the modified flag comes from its config loader.
        headDropMetrics = new MetricsManager(metrics, pluginConfig.getConfigLoader().isModified());
        // All four dependencies must already exist here; a null one would reach the handler's
        // constructor.
        headDropHandler = new HeadDropHandler(this, pluginConfig, statsManager, headDropMetrics, droppedHeads);

        // Registers this class's own handlers for death, pickup and anvil events.
        getServer().getPluginManager().registerEvents(this, this);
        statsMenu = new StatsMenu(this);
        getServer().getPluginManager().registerEvents(statsMenu, this);
        getServer().getPluginManager().registerEvents(new HeadPersistenceListener(this), this);

        CommandManager commandManager = new CommandManager(this);
        // Bukkit's getCommand gives null when plugin.yml does not declare "head", which would
        // throw here.
        getCommand("head").setExecutor(commandManager);
        getCommand("head").setTabCompleter(new CommandTabCompleter());

        // Must run before preloadAllStatsProfiles, whose task calls into MojangProfileService.
        MojangProfileService.init(this);

        getLogger().info("HeadDrop plugin has been enabled");
        preloadAllStatsProfiles();

        if (pluginConfig.isCheckForUpdates()) {
            UpdateChecker updateChecker = new UpdateChecker(this, "mT6OgveE");
            updateChecker.checkForUpdates();
        }
    }

    @Override
    public void onDisable() {
        // The effects are null-checked because they stay null if the config was never loaded.
        ParticleEffects particleEffects = pluginConfig != null ? pluginConfig.getParticleEffects() : null;
        GlowingEffects glowingEffect = pluginConfig != null ? pluginConfig.getGlowingEffect() : null;
        // Stops the effects only on items still in a world, then clears the whole map, including
        // invalid entries.
        droppedHeads.values().forEach(item -> {
            if (item != null && item.isValid()) {
                if (particleEffects != null) particleEffects.stopEffect(item);
                if (glowingEffect != null) glowingEffect.stopGlowing(item);
            }
        });
        droppedHeads.clear();
        if (particleEffects != null) particleEffects.stopAllEffects();
        MojangProfileService.shutdown();
        getLogger().info("HeadDrop plugin has been disabled");
    }

    /**
     * Builds a fresh PluginConfig and HeadDropHandler over the same stats, metrics and
     * dropped-heads map. It does not re-read config.yml itself, so callers run reloadConfig first,
     * as ServerTest's configure does.
     */
    public void loadConfig() {
        pluginConfig = new PluginConfig(this);
        headDropHandler = new HeadDropHandler(this, pluginConfig, statsManager, headDropMetrics, droppedHeads);
    }

    /**
     * HIGH priority runs after LOW and NORMAL listeners for the same death.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Bukkit gives null when no player caused the death, and the handler receives that null as
        // it is.
        Player killer = player.getKiller();

        headDropHandler.processDeath(player, killer);
    }

    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Mobs that pick up items are ignored, so their heads stay tracked.
        if (!(event.getEntity() instanceof Player)) return;

        Item pickedItem = event.getItem();
        UUID itemId = pickedItem.getUniqueId();
        
        // Only heads this plugin tracks are touched; their glow and particles stop before the
        // entry is removed.
        if (droppedHeads.containsKey(itemId)) {
            pluginConfig.getGlowingEffect().stopGlowing(pickedItem);
            pluginConfig.getParticleEffects().stopEffect(pickedItem);
            droppedHeads.remove(itemId);
        }
    }

    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent event) {
        if (!pluginConfig.isDisableHeadRenameInAnvil()) return;
        
        ItemStack result = event.getResult();
        if (result != null && result.getType() == Material.PLAYER_HEAD) {
            ItemMeta meta = result.getItemMeta();
            if (!(meta instanceof SkullMeta)) return;
    
            // Strips the placeholder and colour codes, e.g. "§e%head_player%'s Head" becomes "'s
            // Head". A result named "X's Head" contains it and is kept; "Trophy" does not, so the
            // anvil output is cleared.
            String originalName = ChatColor.stripColor(pluginConfig.getDroppedHeadName().replace("%head_player%", ""));
            String resultName = ChatColor.stripColor(meta.getDisplayName());
    
            if (resultName != null && !resultName.contains(originalName)) {
                event.setResult(null);
            }
        }
    }

    private void preloadAllStatsProfiles() {
        File statsFile = new File(getDataFolder(), "stats.json");
        // Without a stats file nothing is preloaded.
        if (!statsFile.exists()) return;
        
        // Reads the file and loads profiles off the main thread so enabling does not wait on them.
        SchedulerAdapter.runAsync(this, () -> {
            try (FileReader reader = new FileReader(statsFile)) {
                JsonArray statsArray = JsonParser.parseReader(reader).getAsJsonArray();
                List<UUID> uuidsToPreload = new ArrayList<>();
                
                for (int i = 0; i < statsArray.size(); i++) {
                    JsonObject obj = statsArray.get(i).getAsJsonObject();
                    // Entries without "uuid" are skipped, and a malformed UUID string is dropped
                    // by the catch below.
                    if (obj.has("uuid")) {
                        try {
                            UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
                            uuidsToPreload.add(uuid);
                        } catch (IllegalArgumentException e) {
                            // ignore
                        }
                    }
                }
                
                if (!uuidsToPreload.isEmpty()) {
                    getLogger().info("Preloading " + uuidsToPreload.size() + " player profiles...");
                    uuidsToPreload.forEach(uuid -> MojangProfileService.loadAndCacheProfileIfAbsent(uuid, null));
                }
            } catch (Exception e) {
                getLogger().warning("Failed to preload stats profiles: " + e.getMessage());
            }
        });
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public HeadDropHandler getHeadDropHandler() {
        return headDropHandler;
    }

    public StatsMenu getStatsMenu() {
        return statsMenu;
    }

    public String getDatetimeFormat() {
        return pluginConfig.getDatetimeFormat();
    }

    public String getDatetimeTimezone() {
        return pluginConfig.getDatetimeTimezone();
    }
}
