package fr.quanevel.HeadDrop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.quanevel.HeadDrop.bstats.bukkit.Metrics;
import fr.quanevel.HeadDrop.commands.CommandManager;
import fr.quanevel.HeadDrop.commands.CommandTabCompleter;
import fr.quanevel.HeadDrop.config.ConfigLoader;
import fr.quanevel.HeadDrop.config.HeadUtils;
import fr.quanevel.HeadDrop.effects.GlowingEffects;
import fr.quanevel.HeadDrop.effects.ParticleEffects;
import fr.quanevel.HeadDrop.managers.Placeholder;
import fr.quanevel.HeadDrop.managers.StatsManager;
import fr.quanevel.HeadDrop.managers.StatsMenu;
import fr.quanevel.HeadDrop.metrics.MetricsManager;
import fr.quanevel.HeadDrop.utils.UpdateChecker;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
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
import org.bukkit.potion.PotionEffectType;

/**
 * Plugin entry point and event listener. It drops a victim's head according to the configured mode
 * and chance, then tracks the dropped item until it is picked up or despawned.
 */
public class Main extends JavaPlugin implements Listener {
    private static Main instance;
    /**
     * Keyed by the dropped item entity's UUID. Entries leave on player pickup or when the despawn
     * task runs, and all remaining entries are cleaned up on disable.
     */
    private final Map<UUID, Item> droppedHeads = new HashMap<>();

    private ConfigLoader configLoader;
    private String dropMode;
    private double headDropChance;
    private boolean preventDropWhenInvisible;
    private String droppedHeadName;
    private List<String> droppedHeadLore;
    private int headDespawnTime;
    private boolean disableHeadRenameInAnvil;

    private boolean broadcastHeadDrop;
    private String broadcastMessage;
    private boolean lightningOnHeadDrop;
    private boolean playSoundOnDrop;
    private String headDropSound;
    private boolean checkForUpdates;

    private ParticleEffects particleEffects;
    private GlowingEffects glowingEffect;
    private StatsManager statsManager;
    private MetricsManager headDropMetrics;
    private String datetimeFormat;
    private String datetimeTimezone;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        // Config is loaded before the listeners are registered, because every handler reads these
        // fields.
        loadConfig();
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new StatsMenu(this), this);

        CommandManager commandManager = new CommandManager(this);
        getCommand("head").setExecutor(commandManager);
        getCommand("head").setTabCompleter(new CommandTabCompleter());

        statsManager = new StatsManager(getDataFolder());

        Metrics metrics = new Metrics(this, 24050);
        headDropMetrics = new MetricsManager(metrics, configLoader.isModified());

        getLogger().info("HeadDrop plugin has been enabled");
        preloadAllStatsProfiles();

        if (checkForUpdates) {
            UpdateChecker updateChecker = new UpdateChecker(this, "mT6OgveE");
            updateChecker.checkForUpdates();
        }
    }

    @Override
    public void onDisable() {
        // The effect fields are null-checked because they stay null if loadConfig never ran.
        droppedHeads.values().forEach(item -> {
            if (item != null && item.isValid()) {
                if (particleEffects != null) particleEffects.stopEffect(item);
                if (glowingEffect != null) glowingEffect.stopGlowing(item);
            }
        });
        droppedHeads.clear();
        if (particleEffects != null) particleEffects.stopAllEffects();
        HeadUtils.shutdown();
        getLogger().info("HeadDrop plugin has been disabled");
    }

    public void loadConfig() {
        configLoader = new ConfigLoader(getConfig(), this);

        // The mode is lowercased so any casing matches. Unknown values fall back to "all", which
        // leaves only the three cases below reachable.
        dropMode = configLoader.getNestedString("drop", "mode", "all").toLowerCase();
        if (!dropMode.equals("pvp") && !dropMode.equals("pve") && !dropMode.equals("all")) {
            getLogger().warning("Invalid drop mode '" + dropMode + "'. Using 'all' as default.");
            dropMode = "all";
        }

        headDropChance = configLoader.getNestedDouble("drop", "chance", 1.0);
        preventDropWhenInvisible = configLoader.getNestedBoolean("drop", "prevent_when_invisible", false);
        droppedHeadName = configLoader.getNestedColoredString("head", "name", "%head_player%'s Head");
        droppedHeadLore = configLoader.getNestedColoredStringList("head", "lore");
        headDespawnTime = configLoader.getNestedInt("head", "despawn_time", 300);
        disableHeadRenameInAnvil = configLoader.getNestedBoolean("head", "disable_rename_in_anvil", false);
        datetimeFormat = configLoader.getNestedString("head", "datetime_format", "dd/MM/yyyy HH:mm:ss");
        datetimeTimezone = configLoader.getNestedString("head", "datetime_timezone", "UTC");   
        broadcastHeadDrop = configLoader.getNestedBoolean("broadcast", "enabled", false);
        broadcastMessage = configLoader.getNestedColoredString("broadcast", "message", 
            "§6[HeadDrop]§r §c%head_player%'s§r§6 head has been dropped !§r");
        lightningOnHeadDrop = configLoader.getNestedBoolean("effects.lightning", "enabled", false);
        playSoundOnDrop = configLoader.getNestedBoolean("effects.sound", "enabled", false);
        headDropSound = configLoader.getNestedString("effects.sound", "type", "entity.player.levelup");
    
        particleEffects = new ParticleEffects(
            this,
            configLoader.getNestedBoolean("effects.particles", "enabled", false),
            configLoader.getNestedDuration("effects.particles", "duration", 10),
            configLoader.getNestedString("effects.particles", "type", "smoke"),
            configLoader.getNestedString("effects.particles", "shape", "upward")
        );

        glowingEffect = new GlowingEffects(
            this,
            configLoader.getNestedBoolean("effects.glowing", "enabled", false),
            configLoader.getNestedString("effects.glowing", "color", "white"),
            configLoader.getNestedDuration("effects.glowing", "duration", 10)
        );

        checkForUpdates = configLoader.getBoolean("check_for_updates", true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Player killer = player.getKiller();

        // getKiller is null unless a player dealt the killing blow, so any non-player death counts
        // as PvE.
        if (!shouldProcessDeath(killer)) {
            return;
        }

        if (preventDropWhenInvisible && player.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
            return;
        }

        if (shouldDropHead()) {
            int playerXp = player.getTotalExperience();
            String weapon = getWeaponName(killer);
            // The number is computed before dropPlayerHead, which updates the stats, so it is the
            // count so far plus one. For example, a player with 4 recorded heads gets head #5.
            int headId = getCurrentHeadCount(player.getUniqueId()) + 1;
            // One Placeholder set is shared by the head item and the broadcast, so both show the
            // same values.
            Placeholder placeholders = new Placeholder(player, killer, player.getLocation(), playerXp, weapon, headId, datetimeFormat, datetimeTimezone);
            dropPlayerHead(player, placeholders);
            if (broadcastHeadDrop) {
                broadcastHeadDropMessage(placeholders);
            }
        }
    }

    private boolean shouldProcessDeath(Player killer) {
        boolean isPvp = killer != null;
        boolean isPve = killer == null;

        switch (dropMode) {
            case "pvp": return isPvp;
            case "pve": return isPve;
            case "all": return true;
            default: return false;
        }
    }

    private void broadcastHeadDropMessage(Placeholder placeholders) {
        String message = placeholders.replace(broadcastMessage);
        // The '&' codes are translated after substitution, so codes coming from placeholder values
        // take effect too.
        getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    private void dropPlayerHead(Player player, Placeholder placeholders) {
        ItemStack playerHead = createPlayerHead(player, placeholders);
        Location dropLocation = player.getLocation();
        
        Item droppedItem = player.getWorld().dropItemNaturally(dropLocation, playerHead);
        
        // The item is registered before its effects and despawn task start, so the pickup handler
        // can find it and stop them.
        droppedHeads.put(droppedItem.getUniqueId(), droppedItem);

        if (lightningOnHeadDrop) {
            player.getWorld().strikeLightningEffect(dropLocation);
        }

        if (playSoundOnDrop) {
            // A volume above 1.0 makes the sound heard from farther away.
            player.getWorld().playSound(dropLocation, headDropSound, 10.0f, 1.0f);
        }

        glowingEffect.startGlowing(droppedItem);
        particleEffects.startEffect(droppedItem);

        statsManager.updatePlayerStats(player.getUniqueId(), player.getName());
        headDropMetrics.incrementHeadsDropped();

        scheduleDespawn(droppedItem);
    }

    private ItemStack createPlayerHead(Player player, Placeholder placeholders) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            // The RESET prefix overrides the italic style the client applies to custom item names.
            // The same is done for each lore line.
            meta.setDisplayName(ChatColor.RESET + placeholders.replace(droppedHeadName));
            // An empty lore list leaves the item with no lore at all.
            if (!droppedHeadLore.isEmpty()) {
                List<String> processedLore = new ArrayList<>(droppedHeadLore.size());
                for (String line : droppedHeadLore) {
                    processedLore.add(ChatColor.RESET + placeholders.replace(line));
                }
                meta.setLore(processedLore);
            }
            head.setItemMeta(meta);
        }
        return head;
    }

    private void scheduleDespawn(Item item) {
        getServer().getScheduler().runTaskLater(this, () -> {
            // The item may already have been picked up or otherwise removed. In that case there is
            // nothing to stop, and pickup has already dropped it from the map.
            if (item != null && item.isValid() && !item.isDead()) {
                particleEffects.stopEffect(item);
                glowingEffect.stopGlowing(item);
                item.remove();
                droppedHeads.remove(item.getUniqueId());
            }
        }, headDespawnTime * 20L);
    }

    private boolean shouldDropHead() {
        // nextDouble returns a value in [0, 1), so a chance of 1.0 or more always drops. 0.25
        // drops roughly one death in four.
        return ThreadLocalRandom.current().nextDouble() <= headDropChance;
    }

    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Only player pickups stop the effects. Other entities leave the entry in place until the
        // despawn task runs.
        if (!(event.getEntity() instanceof Player)) return;

        Item pickedItem = event.getItem();
        UUID itemId = pickedItem.getUniqueId();
        
        if (droppedHeads.containsKey(itemId)) {
            glowingEffect.stopGlowing(pickedItem);
            particleEffects.stopEffect(pickedItem);
            droppedHeads.remove(itemId);
        }
    }

    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent event) {
        if (!disableHeadRenameInAnvil) return;
        
        ItemStack result = event.getResult();
        if (result != null && result.getType() == Material.PLAYER_HEAD) {
            ItemMeta meta = result.getItemMeta();
            if (!(meta instanceof SkullMeta)) return;
    
            // The configured name with the player placeholder removed and colours stripped, e.g.
            // "%head_player%'s Head" becomes "'s Head". An anvil result for any player head whose
            // name no longer contains this text is cancelled.
            String originalName = ChatColor.stripColor(droppedHeadName.replace("%head_player%", ""));
            String resultName = ChatColor.stripColor(meta.getDisplayName());
    
            if (resultName != null && !resultName.contains(originalName)) {
                event.setResult(null);
            }
        }
    }

    private void preloadAllStatsProfiles() {
        File statsFile = new File(getDataFolder(), "stats.json");
        if (!statsFile.exists()) return;
        
        // The file read and profile preloading run off the main thread. UUID strings that fail to
        // parse are skipped, and any other failure is logged and abandons the preload.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try (FileReader reader = new FileReader(statsFile)) {
                // Expects a top-level JSON array of objects, each optionally holding a "uuid"
                // string.
                JsonArray statsArray = JsonParser.parseReader(reader).getAsJsonArray();
                List<UUID> uuidsToPreload = new ArrayList<>();
                
                for (int i = 0; i < statsArray.size(); i++) {
                    JsonObject obj = statsArray.get(i).getAsJsonObject();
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
                    HeadUtils.preloadProfiles(uuidsToPreload);
                }
            } catch (Exception e) {
                getLogger().warning("Failed to preload stats profiles: " + e.getMessage());
            }
        });
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    public String getDatetimeTimezone() {
        return datetimeTimezone;
    }

    private String getWeaponName(Player killer) {
        if (killer == null) return "Environment";
        
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        // An empty main hand falls back to the off hand, and only when both are empty is the kill
        // "Fist".
        if (weapon == null || weapon.getType() == Material.AIR) {
            weapon = killer.getInventory().getItemInOffHand();
            if (weapon == null || weapon.getType() == Material.AIR) {
                return "Fist";
            }
        }
    
        ItemMeta meta = weapon.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // A custom item name wins over the material name, with colour codes removed.
            return ChatColor.stripColor(meta.getDisplayName());
        }
        
        return formatMaterialName(weapon.getType());
    }

    private String formatMaterialName(Material material) {
        // Turns a material constant into title case, e.g. DIAMOND_SWORD becomes "Diamond Sword".
        String name = material.name().toLowerCase().replace("_", " ");
        String[] words = name.split(" ");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (formatted.length() > 0) formatted.append(" ");
            formatted.append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1));
        }
        
        return formatted.toString();
    }

    private int getCurrentHeadCount(UUID playerUUID) {
        JsonObject stats = statsManager.getPlayerStats(playerUUID);
        // Returns 0 when the player has no stats entry or no "heads_dropped" field.
        if (stats != null && stats.has("heads_dropped")) {
            return stats.get("heads_dropped").getAsInt();
        }
        return 0;
    }
}
