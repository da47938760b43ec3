package fr.quanevel.HeadDrop.drop;

import fr.quanevel.HeadDrop.HeadDropPlugin;
import fr.quanevel.HeadDrop.config.PluginConfig;
import fr.quanevel.HeadDrop.effects.GlowingEffects;
import fr.quanevel.HeadDrop.effects.ParticleEffects;
import fr.quanevel.HeadDrop.metrics.MetricsManager;
import fr.quanevel.HeadDrop.model.PlaceholderContext;
import fr.quanevel.HeadDrop.stats.StatsManager;
import fr.quanevel.HeadDrop.utils.SchedulerAdapter;
import fr.quanevel.HeadDrop.utils.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class HeadDropHandler {

    public static final String DROPPED_KEY  = "dropped";
    /** Custom display name, persisted so it survives ground placement. */
    public static final String SAVED_NAME_KEY = "saved_name";
    /** Lore lines joined by {@link #LORE_SEPARATOR}, persisted to survive placement. */
    public static final String SAVED_LORE_KEY = "saved_lore";
    public static final String LORE_SEPARATOR = "\u0001";

    private final HeadDropPlugin      plugin;
    private final PluginConfig        config;
    private final StatsManager        statsManager;
    private final MetricsManager      metricsManager;
    private final Map<UUID, Item>     droppedHeads;
    private final ParticleEffects     particleEffects;
    private final GlowingEffects      glowingEffect;
    private final NamespacedKey       droppedKey;
    private final NamespacedKey       savedNameKey;
    private final NamespacedKey       savedLoreKey;
    private final GroundPlacer        groundPlacer;

    public HeadDropHandler(HeadDropPlugin plugin, PluginConfig config,
                           StatsManager statsManager, MetricsManager metricsManager,
                           Map<UUID, Item> droppedHeads) {
        this.plugin          = plugin;
        this.config          = config;
        this.statsManager    = statsManager;
        this.metricsManager  = metricsManager;
        this.droppedHeads    = droppedHeads;
        this.particleEffects = config.getParticleEffects();
        this.glowingEffect   = config.getGlowingEffect();
        this.droppedKey      = new NamespacedKey(plugin, DROPPED_KEY);
        this.savedNameKey    = new NamespacedKey(plugin, SAVED_NAME_KEY);
        this.savedLoreKey    = new NamespacedKey(plugin, SAVED_LORE_KEY);
        this.groundPlacer    = new GroundPlacer(droppedKey, savedNameKey, savedLoreKey);
    }

    public NamespacedKey getDroppedKey()  { return droppedKey; }
    public NamespacedKey getSavedNameKey() { return savedNameKey; }
    public NamespacedKey getSavedLoreKey() { return savedLoreKey; }

    // ── Eligibility ──────────────────────────────────────────────────────────

    /**
     * Returns true if this death should be evaluated by the plugin.
     * A player death with no killer is always a PvE death.
     */
    public boolean shouldProcessDeath(Player killer) {
        boolean isPvp = killer != null;
        PluginConfig.DropMode mode = config.getDropMode();
        return switch (mode) {
            case PVP -> isPvp;
            case PVE -> !isPvp;
            case ALL -> true;
            default -> false;
        };
    }

    /** Rolls the configured head drop chance. */
    public boolean shouldDropHead() {
        return ThreadLocalRandom.current().nextDouble() < config.getHeadDropChance();
    }

    /**
     * Processes a player death. Returns true if a head was dropped.
     */
    public boolean processDeath(Player player, Player killer) {
        if (!shouldProcessDeath(killer)) return false;
        if (config.isWorldBanned(player.getWorld().getName())) return false;
        if (config.isPreventDropWhenInvisible()
                && player.hasPotionEffect(PotionEffectType.INVISIBILITY)) return false;

        int maxPerPlayer = config.getMaxHeadsPerPlayer();
        if (maxPerPlayer == 0) return false;
        if (maxPerPlayer > 0 && statsManager.hasReachedHeadLimit(player.getUniqueId(), maxPerPlayer)) return false;

        if (!shouldDropHead()) return false;

        int    playerXp = totalExperience(player);
        DeathContext context = resolveDeathContext(player, killer);

        int headId = statsManager.updatePlayerStats(player.getUniqueId(), player.getName());

        PlaceholderContext placeholders = new PlaceholderContext(
                player, killer, player.getLocation(),
                playerXp, context.weapon, headId,
                config.getDatetimeFormat(), config.getDatetimeTimezone(),
                context.killer, context.deathCause);

        if (!dropPlayerHead(player, placeholders)) return false;

        if (config.isBroadcastHeadDrop()) {
            broadcastHeadDropMessage(placeholders);
        }
        return true;
    }

    /**
     * Drops a custom-decorated player head at the player's death location.
     * Returns true if the head was delivered.
     */
    public boolean dropPlayerHead(Player player, PlaceholderContext placeholders) {
        ItemStack playerHead = createPlayerHead(player, placeholders);
        Location  dropLocation = player.getLocation();

        boolean delivered;
        if (config.getPlacement() == PluginConfig.Placement.BLOCK) {
            delivered = placeHeadOnGround(player, playerHead, dropLocation);
        } else {
            delivered = dropHeadAsItem(player, playerHead, dropLocation);
        }

        if (!delivered) return false;

        if (config.isLightningOnHeadDrop()) {
            player.getWorld().strikeLightningEffect(dropLocation);
        }
        if (config.isPlaySoundOnDrop()) {
            player.getWorld().playSound(dropLocation, config.getHeadDropSound(), 10, 1);
        }

        metricsManager.incrementHeadsDropped();
        return true;
    }

    /** Drops the skull as a despawning {@link Item} (default placement). */
    private boolean dropHeadAsItem(Player player, ItemStack playerHead, Location dropLocation) {
        Item droppedItem = player.getWorld().dropItemNaturally(dropLocation, playerHead);
        droppedHeads.put(droppedItem.getUniqueId(), droppedItem);
        glowingEffect.startGlowing(droppedItem);
        particleEffects.startEffect(droppedItem);
        scheduleDespawn(droppedItem);
        return true;
    }

    /**
     * Tries to place the head as a skull block at the death location (or a
     * nearby spot within the configured search radius). If no spot is found
     * and fallback is enabled, the head is dropped as an item instead;
     * otherwise nothing is delivered.
     */
    private boolean placeHeadOnGround(Player player, ItemStack playerHead, Location dropLocation) {
        Location placed = groundPlacer.place(dropLocation,
                config.getPlacementSearchRadius(), playerHead);
        if (placed == null) {
            if (!config.isPlacementFallbackToItem()) return false;
            return dropHeadAsItem(player, playerHead, dropLocation);
        }
        particleEffects.startEffect(placed, UUID.randomUUID());
        return true;
    }

    // ── Head Item Builder ─────────────────────────────────────────────────────

    private ItemStack createPlayerHead(Player player, PlaceholderContext placeholders) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            head.setItemMeta(meta);
        }
        return decorateHead(head, placeholders);
    }

    /**
     * Decorates a player-owned skull with the configured display name/lore
     * and tags it as a dropped head. Used both for dropped heads and as the
     * source of block-placed heads.
     */
    public ItemStack decorateHead(ItemStack head, PlaceholderContext placeholders) {
        ItemMeta meta = head.getItemMeta();
        if (meta == null) return head;

        // RESET prevents inheriting italic from Minecraft's default item name rendering
        String  configuredName = config.getDroppedHeadName();
        String  resolvedName   = null;
        if (configuredName != null && !configuredName.isEmpty()) {
            resolvedName = ChatColor.RESET + placeholders.replace(configuredName);
            meta.setDisplayName(resolvedName);
        }

        List<String> lore = config.getDroppedHeadLore();
        List<String> processedLore = Collections.emptyList();
        if (!lore.isEmpty()) {
            processedLore = new ArrayList<>(lore.size());
            for (String line : lore) {
                processedLore.add(ChatColor.RESET + placeholders.replace(line));
            }
            meta.setLore(processedLore);
        }

        // Tag the item so it can be recognised as a dropped head
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(droppedKey, PersistentDataType.BYTE, (byte) 1);
        // Persist the rendered lore/name so they survive placing the head as a
        // block: skull blocks store no display name or lore, and a tile entity
        // created from a head item drops only the owner skin.
        if (config.isPersistLoreOnPlacement()) {
            if (resolvedName != null) {
                pdc.set(savedNameKey, PersistentDataType.STRING, resolvedName);
            }
            if (!processedLore.isEmpty()) {
                pdc.set(savedLoreKey, PersistentDataType.STRING,
                        String.join(LORE_SEPARATOR, processedLore));
            }
        }

        head.setItemMeta(meta);
        return head;
    }

    // ── Despawn ───────────────────────────────────────────────────────────────

    private void scheduleDespawn(Item item) {
        UUID itemId = item.getUniqueId();
        // Run on the entity's own (region) thread; if the entity was already
        // removed, clean up our tracking maps instead.
        SchedulerAdapter.runEntityDelayed(plugin, item,
                () -> {
                    particleEffects.stopEffect(itemId);
                    glowingEffect.stopGlowing(item);
                    if (item.isValid() && !item.isDead()) item.remove();
                    droppedHeads.remove(itemId);
                },
                () -> {
                    particleEffects.stopEffect(itemId);
                    glowingEffect.removeTeamEntry(itemId);
                    droppedHeads.remove(itemId);
                },
                config.getHeadDespawnTime() * 20L);
    }

    private void broadcastHeadDropMessage(PlaceholderContext placeholders) {
        String message = placeholders.replace(config.getBroadcastMessage());
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            p.sendMessage(message);
        }
    }

    // ── Death context ─────────────────────────────────────────────────────────

    /** Resolved strings describing what killed the player and how. */
    private static final class DeathContext {
        final String killer;
        final String weapon;
        final String deathCause;

        DeathContext(String killer, String weapon, String deathCause) {
            this.killer     = killer;
            this.weapon     = weapon;
            this.deathCause = deathCause;
        }
    }

    private DeathContext resolveDeathContext(Player player, Player killer) {
        if (killer != null) {
            return new DeathContext(killer.getName(), getWeaponName(killer), "PLAYER");
        }

        EntityDamageEvent last = player.getLastDamageCause();
        if (last == null) {
            return new DeathContext("Environment", "Environment", "UNKNOWN");
        }

        EntityDamageEvent.DamageCause cause = last.getCause();
        String causeName = cause.name();

        if (last instanceof EntityDamageByEntityEvent byEntity) {
            return resolveEntityDeath(byEntity.getDamager(), causeName);
        }

        // Environmental death (fire, lava, void, fall, drowning, suffocation…)
        String label = friendlyCauseName(cause);
        return new DeathContext(label, label, causeName);
    }

    private DeathContext resolveEntityDeath(Entity damager, String causeName) {
        if (damager instanceof Projectile proj) {
            ProjectileSource shooter = proj.getShooter();
            String projName = formatMaterialName(proj.getType().name().toLowerCase());
            if (shooter instanceof Entity shooterEntity) {
                return new DeathContext(entityDisplayName(shooterEntity), projName, causeName);
            }
            // Shooter is not an entity (e.g. a dispenser)
            return new DeathContext(projName, projName, causeName);
        }

        String killerName = entityDisplayName(damager);
        String weapon     = killerName;
        if (damager instanceof LivingEntity living) {
            EntityEquipment eq = living.getEquipment();
            if (eq != null) {
                ItemStack mainHand = eq.getItemInMainHand();
                if (mainHand != null && mainHand.getType() != Material.AIR) {
                    weapon = mainHand.hasItemMeta() && mainHand.getItemMeta().hasDisplayName()
                            ? TextFormatter.strip(mainHand.getItemMeta().getDisplayName())
                            : formatMaterialName(mainHand.getType().name().toLowerCase());
                }
            }
        }
        return new DeathContext(killerName, weapon, causeName);
    }

    private String entityDisplayName(Entity entity) {
        if (entity == null) return "Environment";
        if (entity.getCustomName() != null && !entity.getCustomName().isEmpty()) {
            return TextFormatter.strip(entity.getCustomName());
        }
        if (entity instanceof Tameable t
                && t.isTamed() && t.getOwner() != null
                && t.getOwner().getName() != null) {
            return t.getOwner().getName() + "'s "
                    + formatMaterialName(entity.getType().name().toLowerCase());
        }
        return formatMaterialName(entity.getType().name().toLowerCase());
    }

    private String friendlyCauseName(EntityDamageEvent.DamageCause cause) {
        return switch (cause) {
            case LAVA              -> "Lava";
            case FIRE, FIRE_TICK   -> "Fire";
            case DROWNING          -> "Drowning";
            case SUFFOCATION       -> "Suffocation";
            case FALL              -> "Fall";
            case VOID              -> "Void";
            case STARVATION        -> "Starvation";
            case POISON            -> "Poison";
            case WITHER            -> "Wither Effect";
            case MAGIC             -> "Magic";
            case CONTACT           -> "Cactus";
            case CRAMMING          -> "Cramming";
            case DRAGON_BREATH     -> "Dragon Breath";
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> "Explosion";
            case FALLING_BLOCK     -> "Falling Block";
            case FLY_INTO_WALL     -> "Kinetic Energy";
            case FREEZE            -> "Freezing";
            case HOT_FLOOR         -> "Magma Block";
            case LIGHTNING         -> "Lightning";
            case SONIC_BOOM        -> "Sonic Boom";
            case THORNS            -> "Thorns";
            case WORLD_BORDER      -> "World Border";
            default                -> formatMaterialName(cause.name().toLowerCase());
        };
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private String getWeaponName(Player killer) {
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() == Material.AIR) {
            weapon = killer.getInventory().getItemInOffHand();
            if (weapon == null || weapon.getType() == Material.AIR) return "Fist";
        }
        ItemMeta meta = weapon.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return TextFormatter.strip(meta.getDisplayName());
        }
        return formatMaterialName(weapon.getType().name().toLowerCase());
    }

    private static int totalExperience(Player player) {
        int level = player.getLevel();
        int xpAtLevelStart;
        if      (level <= 16) xpAtLevelStart = level * level + 6 * level;
        else if (level <= 31) xpAtLevelStart = (int) (2.5  * level * level - 40.5  * level + 360);
        else                  xpAtLevelStart = (int) (4.5  * level * level - 162.5 * level + 2220);
        return xpAtLevelStart + Math.round(player.getExp() * player.getExpToLevel());
    }

    private String formatMaterialName(String snakeCase) {
        String[] words = snakeCase.replace("_", " ").split(" ");
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                if (out.length() > 0) out.append(" ");
                out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return out.toString();
    }
}
