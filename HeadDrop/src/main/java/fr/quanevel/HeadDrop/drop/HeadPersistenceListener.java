/*
 * Carries the name and lore that HeadDropHandler.decorateHead saves on a dropped head item over to
 * the skull block when it is placed. When that block leaves the world by a player break, an
 * explosion or a piston, readSavedHead spots it by the dropped marker and buildItem rebuilds a
 * head item with the same owner, name, lore and tags. Every handler looks up the config and
 * handler on the plugin at event time and does nothing unless lore persistence on placement is
 * enabled. Player breaks drop the item one tick later, while explosions and pistons drop it at
 * once and clear the block themselves.
 */
package fr.quanevel.HeadDrop.drop;

import fr.quanevel.HeadDrop.HeadDropPlugin;
import fr.quanevel.HeadDrop.config.PluginConfig;
import fr.quanevel.HeadDrop.utils.SchedulerAdapter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Preserves a dropped head's custom display name and lore when it is
 * placed as a block, and converts it back into an item when the block is
 * broken, blown up or moved by a piston so the lore is not lost.
 */
public class HeadPersistenceListener implements Listener {

    private final HeadDropPlugin plugin;

    public HeadPersistenceListener(HeadDropPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Placement : copy the item's properties onto the new block ─────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        PluginConfig    config  = plugin.getPluginConfig();
        HeadDropHandler handler = plugin.getHeadDropHandler();
        if (!config.isPersistLoreOnPlacement()) return;

        ItemStack inHand = event.getItemInHand();
        if (inHand == null || inHand.getType() != Material.PLAYER_HEAD) return;
        if (!(inHand.getItemMeta() instanceof SkullMeta meta)) return;

        PersistentDataContainer itemPdc = meta.getPersistentDataContainer();
        // Only heads tagged by decorateHead go further; ordinary player heads keep vanilla
        // behaviour.
        if (!itemPdc.has(handler.getDroppedKey(), PersistentDataType.BYTE)) return;

        String savedName = itemPdc.get(handler.getSavedNameKey(), PersistentDataType.STRING);
        String savedLore = itemPdc.get(handler.getSavedLoreKey(), PersistentDataType.STRING);
        // A tagged head with neither a saved name nor saved lore gives the block no tags, so its
        // later removal falls back to the default drop.
        if (savedName == null && savedLore == null) return;

        Block block = event.getBlockPlaced();
        // getState returns a snapshot, so writes to its container take effect only through the
        // update call below.
        if (!(block.getState() instanceof Skull skull)) return;

        PersistentDataContainer blockPdc = skull.getPersistentDataContainer();
        blockPdc.set(handler.getDroppedKey(), PersistentDataType.BYTE, (byte) 1);
        if (savedName != null) blockPdc.set(handler.getSavedNameKey(), PersistentDataType.STRING, savedName);
        if (savedLore != null) blockPdc.set(handler.getSavedLoreKey(), PersistentDataType.STRING, savedLore);
        // Forces the snapshot onto the block even if the type check would fail, without triggering
        // physics.
        skull.update(true, false);
    }

    // ── Removal : re-create the item when the block is removed ────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        PluginConfig    config  = plugin.getPluginConfig();
        HeadDropHandler handler = plugin.getHeadDropHandler();
        if (!config.isPersistLoreOnPlacement()) return;

        Block     block = event.getBlock();
        // Null for non-skull blocks and for untagged skulls, which leaves the break untouched.
        SavedHead saved = readSavedHead(block, handler);
        if (saved == null) return;

        Player player = event.getPlayer();
        // Creative breaks return before drops are suppressed, so they behave as in vanilla and
        // yield no item.
        if (player.getGameMode() == GameMode.CREATIVE) return;

        // handle the drop ourselves to restore the persisted lore
        event.setDropItems(false);

        Location loc      = block.getLocation();
        // Kept so the delayed task can compare; for a normal break PLAYER_HEAD becomes AIR and the
        // item is dropped.
        Material original = block.getType();
        // Built now from the skull snapshot, while the owner and tags are still readable.
        ItemStack item    = buildItem(handler, saved);

        // The break may still be cancelled by a later listener; dropping
        // immediately could duplicate the head. Only drop once the block
        // has actually changed.
        SchedulerAdapter.runAtLocationDelayed(plugin, loc, () -> {
            Block now = loc.getBlock();
            // An unchanged type means the break was cancelled and the block is still there, so
            // dropping would add a second head.
            if (now.getType() != original) {
                now.getWorld().dropItemNaturally(loc, item);
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same handling for explosions from blocks and from entities.
        handleExplosion(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        handleExplosion(event.blockList());
    }

    private void handleExplosion(List<Block> blockList) {
        PluginConfig    config  = plugin.getPluginConfig();
        HeadDropHandler handler = plugin.getHeadDropHandler();
        if (!config.isPersistLoreOnPlacement()) return;

        Iterator<Block> it = blockList.iterator();
        while (it.hasNext()) {
            Block     block = it.next();
            // Blocks that are not tagged heads stay in the list and explode normally.
            SavedHead saved = readSavedHead(block, handler);
            if (saved == null) continue;
            // drop the item and suppress the default (nameless, loreless) drop
            block.getWorld().dropItemNaturally(block.getLocation(), buildItem(handler, saved));
            block.setType(Material.AIR);
            // Removing the block from the explosion list keeps the explosion from dropping its own
            // nameless head as well.
            it.remove();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Extend and retract both pass the blocks the piston moves.
        convertMovedHeads(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        convertMovedHeads(event.getBlocks());
    }

    private void convertMovedHeads(List<Block> blocks) {
        PluginConfig    config  = plugin.getPluginConfig();
        HeadDropHandler handler = plugin.getHeadDropHandler();
        if (!config.isPersistLoreOnPlacement()) return;

        for (Block block : blocks) {
            SavedHead saved = readSavedHead(block, handler);
            if (saved == null) continue;
            // Give the item back and remove the block so the piston does
            // not produce its own drop
            block.getWorld().dropItemNaturally(block.getLocation(), buildItem(handler, saved));
            // The event is not cancelled; the piston still moves, but the head is already air and
            // leaves no vanilla drop.
            block.setType(Material.AIR);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private record SavedHead(Skull skull, String name, String lore) {}

    /**
     * Reads the persisted drop markers from a placed head block, or returns
     * {@code null} if the block is not a tagged drop head.
     */
    private SavedHead readSavedHead(Block block, HeadDropHandler handler) {
        if (!(block.getState() instanceof Skull skull)) return null;
        PersistentDataContainer pdc = skull.getPersistentDataContainer();
        // Only the dropped marker is needed; the name and lore below may each be null.
        if (!pdc.has(handler.getDroppedKey(), PersistentDataType.BYTE)) return null;
        return new SavedHead(skull,
                pdc.get(handler.getSavedNameKey(), PersistentDataType.STRING),
                pdc.get(handler.getSavedLoreKey(), PersistentDataType.STRING));
    }

    private ItemStack buildItem(HeadDropHandler handler, SavedHead saved) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // Without SkullMeta a bare, untagged head is returned.
        if (!(head.getItemMeta() instanceof SkullMeta meta)) return head;

        // The owner is copied only when the block has one, otherwise the head keeps the default
        // skin.
        if (saved.skull.getOwningPlayer() != null) {
            meta.setOwningPlayer(saved.skull.getOwningPlayer());
        }
        if (saved.name != null) meta.setDisplayName(saved.name);
        // An empty saved lore leaves the item without lore, although the raw string is still
        // stored in the container further down.
        if (saved.lore != null && !saved.lore.isEmpty()) {
            // A limit of -1 keeps trailing empty lines, so "A" + separator splits into ["A", ""],
            // matching the line count joined in decorateHead.
            List<String> loreLines = Arrays.asList(saved.lore.split(HeadDropHandler.LORE_SEPARATOR, -1));
            meta.setLore(loreLines);
        }

        PersistentDataContainer itemPdc = meta.getPersistentDataContainer();
        // Tagging again keeps the rebuilt item recognisable, so placing it later repeats the same
        // cycle.
        itemPdc.set(handler.getDroppedKey(), PersistentDataType.BYTE, (byte) 1);
        if (saved.name != null) itemPdc.set(handler.getSavedNameKey(), PersistentDataType.STRING, saved.name);
        if (saved.lore != null) itemPdc.set(handler.getSavedLoreKey(), PersistentDataType.STRING, saved.lore);

        head.setItemMeta(meta);
        return head;
    }
}
