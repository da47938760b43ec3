/*
 * Reads the plugin configuration once, in the constructor, and freezes every value into final
 * fields that the getters return. Migrations run first, and each value then comes from
 * ConfigLoader with a default. Out-of-range numbers are clamped and unknown names fall back, with
 * a logged warning instead of a startup failure. Some settings depend on others: BLOCK placement
 * caps an infinite particle duration and adds an info note about glowing. Particle and glowing
 * settings are packed into ParticleEffects and GlowingEffects objects built here.
 * warnMissingBannedWorlds checks the live server's worlds, so its output depends on which worlds
 * are loaded when it is called.
 */
package fr.quanevel.HeadDrop.config;

import fr.quanevel.HeadDrop.effects.GlowingEffects;
import fr.quanevel.HeadDrop.effects.ParticleEffects;

import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Specialized class for managing plugin configuration
 * Provides structured and validated access to all parameters
 */
public class PluginConfig {

    /** Cap, in seconds, on particle emission for placed heads.
     * Applied when {@code effects.particles.duration} is {@code <= 0}
     * (i.e. "infinite") but {@code drop.placement} is {@link Placement#BLOCK},
     * so placed heads stop emitting eventually. */
    private static final int BLOCK_PARTICLE_DURATION_CAP = 300;

    /**
     * How a head drop is filtered by killer type. Parsing never fails: null or unknown text yields
     * ALL.
     */
    public enum DropMode {
        PVP,    // Player vs Player only
        PVE,    // Player vs Entity only
        ALL;    // Everything

        /**
         * Upper-cases with the default locale and asks valueOf, so "pvp" gives PVP while "both" or
         * null gives ALL. The result alone cannot tell a real "all" from a fallback, which is why
         * the constructor checks the raw string again.
         */
        public static DropMode fromString(String mode) {
            if (mode == null) return ALL;
            try {
                return DropMode.valueOf(mode.toUpperCase());
            } catch (IllegalArgumentException e) {
                return ALL;
            }
        }
    }

    public enum Placement {
        ITEM,   // keep the head as an item on the ground (default)
        BLOCK;  // try to place the head as a real block at the death spot

        /**
         * Trims and upper-cases with Locale.ROOT, so " Block " gives BLOCK. Anything unrecognised,
         * and null, gives ITEM.
         */
        public static Placement fromString(String value) {
            if (value == null) return ITEM;
            try {
                return Placement.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return ITEM;
            }
        }
    }

    /**
     * Kept after construction and exposed through getConfigLoader for settings not copied into
     * fields here.
     */
    private final ConfigLoader configLoader;

    // Base configuration
    private final DropMode dropMode;
    /**
     * Always within [0.0, 1.0] because the constructor clamps it.
     */
    private final double headDropChance;

    // — Drop control
    private final boolean preventDropWhenInvisible;
    /**
     * Read as-is with default -1. It is not clamped, so any negative value passes through
     * unchanged.
     */
    private final int maxHeadsPerPlayer;
    /**
     * Unmodifiable, with every entry trimmed and non-blank. isWorldBanned matches entries
     * case-insensitively.
     */
    private final List<String> bannedWorlds;

    // — Placement
    private final Placement placement;
    /**
     * Clamped to [0, 16]. findSpot uses it as the vertical distance it checks above and below the
     * origin.
     */
    private final int placementSearchRadius;
    private final boolean placementFallbackToItem;

    // Head configuration
    private final String droppedHeadName;
    private final List<String> droppedHeadLore;
    /**
     * Seconds, clamped to [1, 300].
     */
    private final int headDespawnTime;
    private final boolean disableHeadRenameInAnvil;
    private final boolean persistLoreOnPlacement;
    private final String datetimeFormat;
    /**
     * Either an id that ZoneId accepted, the fallback "UTC", or a null, empty or "server" value
     * passed through unchanged.
     */
    private final String datetimeTimezone;

    // Broadcast
    private final boolean broadcastHeadDrop;
    private final String broadcastMessage;

    // Effects
    private final boolean lightningOnHeadDrop;
    private final boolean playSoundOnDrop;
    private final String headDropSound;

    // Updates
    private final boolean checkForUpdates;

    // Commands
    private final boolean statsCommandEnabled;

    // Visual effects
    private final ParticleEffects particleEffects;
    private final GlowingEffects glowingEffect;

    /**
     * Constructor that reads and validates all configuration
     */
    public PluginConfig(JavaPlugin plugin) {
        // Run migrations before anything reads the config.
        ConfigMigrator.migrate(plugin);

        // The migration above runs first, so every read below sees the migrated values.
        this.configLoader = new ConfigLoader(plugin.getConfig(), plugin);

        // Loading configuration
        String modeStr = configLoader.getNestedString("drop", "mode", "all").toLowerCase();
        this.dropMode = DropMode.fromString(modeStr);
        // fromString returns ALL for both "all" and garbage, so the raw string decides whether to
        // warn. The mode is not trimmed: "pvp " fails valueOf, becomes ALL, and differs from
        // "pvp", so it logs a warning.
        if (this.dropMode == DropMode.ALL && !modeStr.equals("all") && !modeStr.equals("pvp")
                && !modeStr.equals("pve")) {
            plugin.getLogger().warning("Invalid drop mode '" + modeStr + "'. Using 'all' as default.");
        }

        double rawChance = configLoader.getNestedDouble("drop", "chance", 1.0);
        // Warns before clamping: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (rawChance < 0.0 || rawChance > 1.0) {
            plugin.getLogger().warning("drop.chance " + rawChance
                    + " is outside [0.0, 1.0]; clamping.");
        }
        this.headDropChance = Math.min(1.0, Math.max(0.0, rawChance));

        this.preventDropWhenInvisible = configLoader.getNestedBoolean(
                "drop", "prevent_when_invisible", false);
        this.maxHeadsPerPlayer = configLoader.getNestedInt(
                "drop", "max_per_player", -1);

        // Drops null entries, trims whitespace and removes blanks, so [" world_nether ", "", null]
        // becomes ["world_nether"].
        List<String> rawBannedWorlds = configLoader.getNestedStringList("drop", "banned_worlds")
                .stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        this.bannedWorlds = Collections.unmodifiableList(rawBannedWorlds);

        String placementStr = configLoader.getNestedString("drop", "placement", "item");
        this.placement = Placement.fromString(placementStr);
        // Same approach as the drop mode: ITEM is also the fallback, so warn only when the trimmed
        // raw text is not "item" in any case.
        if (this.placement == Placement.ITEM && !"item".equalsIgnoreCase(placementStr.trim())) {
            plugin.getLogger().warning("Invalid drop.placement '" + placementStr
                    + "'. Expected \"item\" or \"block\"; using \"item\".");
        }

        int rawRadius = configLoader.getNestedInt(
                "drop", "placement_search_radius", 4);
        // For example, 20 is logged and becomes 16, and -1 becomes 0.
        if (rawRadius < 0 || rawRadius > 16) {
            plugin.getLogger().warning("drop.placement_search_radius " + rawRadius
                    + " is outside [0, 16]; clamping.");
        }
        this.placementSearchRadius = Math.min(16, Math.max(0, rawRadius));
        this.placementFallbackToItem = configLoader.getNestedBoolean(
                "drop", "placement_fallback_to_item", true);

        this.droppedHeadName = configLoader.getNestedColoredString("head", "name", "%head_player%'s Head");
        this.droppedHeadLore = configLoader.getNestedColoredStringList("head", "lore");
        int rawDespawn = configLoader.getNestedInt("head", "despawn_time", 300);
        // For example, 600 becomes 300 and 0 becomes 1.
        if (rawDespawn < 1 || rawDespawn > 300) {
            plugin.getLogger().warning("head.despawn_time " + rawDespawn
                    + " is outside [1, 300] (vanilla items despawn after 300s); clamping.");
        }
        this.headDespawnTime = Math.min(300, Math.max(1, rawDespawn));
        this.disableHeadRenameInAnvil = configLoader.getNestedBoolean(
                "head", "disable_rename_in_anvil", false);
        this.persistLoreOnPlacement = configLoader.getNestedBoolean(
                "head", "persist_lore_on_placement", true);

        this.datetimeFormat = configLoader.getNestedString("head", "datetime_format", "dd/MM/yyyy HH:mm:ss");
        // validateTimezone replaces an unparseable id with "UTC", so the stored value is always
        // usable or one of the pass-through values.
        this.datetimeTimezone = validateTimezone(plugin,
                configLoader.getNestedString("head", "datetime_timezone", "UTC"));

        this.broadcastHeadDrop = configLoader.getNestedBoolean("broadcast", "enabled", false);
        this.broadcastMessage = configLoader.getNestedColoredString("broadcast", "message",
                "&c%head_player%'s &r&6head has been dropped !&r");

        this.lightningOnHeadDrop = configLoader.getNestedBoolean("effects.lightning", "enabled", false);
        this.playSoundOnDrop = configLoader.getNestedBoolean("effects.sound", "enabled", false);
        this.headDropSound = configLoader.getNestedString("effects.sound", "type", "entity.player.levelup");
        // The sound is only checked when sound is enabled, so a misspelt name under a disabled
        // sound logs nothing.
        if (this.playSoundOnDrop) {
            validateSound(plugin, this.headDropSound);
        }

        // Block-placed heads need a *finite* particle duration;
        // `effects.particles.duration <= 0` means "infinite".
        int particleDuration = configLoader.getNestedDuration(
                "effects.particles", "duration", 10);
        // The cap applies whenever placement is BLOCK, even with particles disabled. For example,
        // a duration of 0 becomes 300. The info message only appears when particles are enabled.
        if (this.placement == Placement.BLOCK && particleDuration <= 0) {
            particleDuration = BLOCK_PARTICLE_DURATION_CAP;
            if (configLoader.getNestedBoolean("effects.particles", "enabled", false)) {
                plugin.getLogger().info("effects.particles.duration is infinite but drop.placement is "
                        + "\"block\"; capping it at " + BLOCK_PARTICLE_DURATION_CAP
                        + "s so placed heads stop emitting eventually.");
            }
        }
        this.particleEffects = new ParticleEffects(plugin,
                configLoader.getNestedBoolean("effects.particles", "enabled", false),
                particleDuration,
                configLoader.getNestedString("effects.particles", "type", "smoke"),
                configLoader.getNestedString("effects.particles", "shape", "upward")
        );
        // Blocks cannot glow, so warn when glowing is combined with BLOCK
        // placement; the flag itself is kept as configured.
        boolean glowingEnabled = configLoader.getNestedBoolean("effects.glowing", "enabled", false);
        // Only a note: glowingEnabled is still passed unchanged to GlowingEffects below.
        if (glowingEnabled && this.placement == Placement.BLOCK) {
            plugin.getLogger().info("effects.glowing is enabled but drop.placement is "
                    + "\"block\"; blocks cannot glow, so the outline will not be applied.");
        }
        this.glowingEffect = new GlowingEffects(plugin,
                glowingEnabled,
                configLoader.getNestedString("effects.glowing", "color", "white"),
                configLoader.getNestedDuration("effects.glowing", "duration", 10)
        );

        // A top-level key, read with getBoolean instead of a nested lookup.
        this.checkForUpdates = configLoader.getBoolean("check_for_updates", true);
        this.statsCommandEnabled = configLoader.getNestedBoolean("commands.stats", "enabled", true);
    }

    /**
     * Validate a non-empty IANA timezone id. Bad configs fall back to UTC
     * with a warning; null, empty and "server" are returned unchanged.
     */
    private static String validateTimezone(JavaPlugin plugin, String timezone) {
        // Null, empty and "server" in any case are returned without parsing, so callers must
        // handle those values themselves.
        if (timezone == null || timezone.isEmpty() || timezone.equalsIgnoreCase("server")) {
            return timezone;
        }
        try {
            // ZoneId.of throws for ids it cannot resolve, so "Europe/Paris" passes while "Paris"
            // falls back to "UTC". Fixed offsets such as "+02:00" are also accepted.
            ZoneId.of(timezone);
            return timezone;
        } catch (Exception e) {
            plugin.getLogger().warning("Unknown datetime_timezone '" + timezone
                    + "'; falling back to UTC. Use an IANA id like \"Europe/Paris\", \"UTC\", or \"server\".");
            return "UTC";
        }
    }

    /**
     * Resolve {@code effects.sound.type} against Bukkit's sound registry and warn
     * on unknown names. The value itself is still sent to clients (a resource
     * pack may legitimately ship the sound).
     */
    @SuppressWarnings("deprecation")
    private static void validateSound(JavaPlugin plugin, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return;
        }
        try {
            // Lower-cases the name and places it in the minecraft namespace, so
            // "ENTITY.PLAYER.LEVELUP" is looked up as minecraft:entity.player.levelup. Text that
            // NamespacedKey rejects throws and ends up in the catch below.
            NamespacedKey key = NamespacedKey.minecraft(
                    soundName.toLowerCase(Locale.ROOT));
            // An unknown but well-formed key returns null from the registry and only logs a
            // warning. Neither path changes the stored sound name.
            if (key == null || Registry.SOUNDS.get(key) == null) {
                plugin.getLogger().warning("effects.sound.type '" + soundName
                        + "' is not a known vanilla sound. It will still be sent "
                        + "(fine if it comes from a resource pack).");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("effects.sound.type '" + soundName
                    + "' is not a valid sound key: " + e.getMessage());
        }
    }

    /**
     * Warn on each entry of {@code drop.banned_worlds} that does not match a loaded
     * world name.
     */
    public void warnMissingBannedWorlds(JavaPlugin plugin) {
        // Only logs a warning. The list is not changed, so unmatched entries still count in
        // isWorldBanned.
        for (String worldName : bannedWorlds) {
            if (Bukkit.getWorld(worldName) == null) {
                plugin.getLogger().warning("Banned world '" + worldName
                        + "' is not loaded on this server. Check the spelling "
                        + "(use the folder name, not an alias).");
            }
        }
    }

    /**
     * Check if the stats command is enabled
     */
    public boolean isStatsCommandEnabled() {
        return statsCommandEnabled;
    }

    // Getters for all configuration parameters

    public DropMode getDropMode() {
        return dropMode;
    }

    public double getHeadDropChance() {
        return headDropChance;
    }

    public boolean isPreventDropWhenInvisible() {
        return preventDropWhenInvisible;
    }

    /**
     * May be negative; the default is -1.
     */
    public int getMaxHeadsPerPlayer() {
        return maxHeadsPerPlayer;
    }

    /**
     * Case-insensitive check whether a player killed in the given world should
     * skip head drop.
     */
    public boolean isWorldBanned(String worldName) {
        // A null world name is never banned.
        if (worldName == null) {
            return false;
        }
        // Linear scan with equalsIgnoreCase, so "World_Nether" matches the entry "world_nether".
        for (String banned : bannedWorlds) {
            if (banned.equalsIgnoreCase(worldName)) {
                return true;
            }
        }
        return false;
    }

    public Placement getPlacement() {
        return placement;
    }

    public int getPlacementSearchRadius() {
        return placementSearchRadius;
    }

    public boolean isPlacementFallbackToItem() {
        return placementFallbackToItem;
    }

    public String getDroppedHeadName() {
        return droppedHeadName;
    }

    public List<String> getDroppedHeadLore() {
        return droppedHeadLore;
    }

    public int getHeadDespawnTime() {
        return headDespawnTime;
    }

    public boolean isDisableHeadRenameInAnvil() {
        return disableHeadRenameInAnvil;
    }

    public boolean isPersistLoreOnPlacement() {
        return persistLoreOnPlacement;
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    public String getDatetimeTimezone() {
        return datetimeTimezone;
    }

    public boolean isBroadcastHeadDrop() {
        return broadcastHeadDrop;
    }

    public String getBroadcastMessage() {
        return broadcastMessage;
    }

    public boolean isLightningOnHeadDrop() {
        return lightningOnHeadDrop;
    }

    public boolean isPlaySoundOnDrop() {
        return playSoundOnDrop;
    }

    public String getHeadDropSound() {
        return headDropSound;
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public ParticleEffects getParticleEffects() {
        return particleEffects;
    }

    public GlowingEffects getGlowingEffect() {
        return glowingEffect;
    }

    /**
     * Get access to the underlying configuration loader
     */
    public ConfigLoader getConfigLoader() {
        return configLoader;
    }
}
