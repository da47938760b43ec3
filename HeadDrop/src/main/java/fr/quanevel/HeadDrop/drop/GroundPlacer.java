/*
 * Turns a head item into a PLAYER_HEAD block. findSpot scans only the vertical column through the
 * death location for an empty or replaceable block that sits on a solid one. place then sets the
 * block, rotates it to face the origin's yaw, and calls transfer. transfer copies the owner
 * profile, or else the owning player, and three persistent-data keys from the item meta onto the
 * Skull state. A null result means nothing in the world was changed.
 */
package fr.quanevel.HeadDrop.drop;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Places a head as a real {@link Material#PLAYER_HEAD} block at (or near) the
 * death location and transfers the owner profile and the head's persistent
 * data onto the block's {@link Skull} state.
 */
public final class GroundPlacer {

    /** Yaw-snapped rotation order (16 entries, starting at south). */
    private static final BlockFace[] ROTATIONS = new BlockFace[]{
            BlockFace.SOUTH,
            BlockFace.SOUTH_SOUTH_WEST,
            BlockFace.SOUTH_WEST,
            BlockFace.WEST_SOUTH_WEST,
            BlockFace.WEST,
            BlockFace.WEST_NORTH_WEST,
            BlockFace.NORTH_WEST,
            BlockFace.NORTH_NORTH_WEST,
            BlockFace.NORTH,
            BlockFace.NORTH_NORTH_EAST,
            BlockFace.NORTH_EAST,
            BlockFace.EAST_NORTH_EAST,
            BlockFace.EAST,
            BlockFace.EAST_SOUTH_EAST,
            BlockFace.SOUTH_EAST,
            BlockFace.SOUTH_SOUTH_EAST
    };

    /**
     * Stored as a BYTE marker; the other two keys carry STRING values. All three are supplied by
     * the caller, and only values under them are copied.
     */
    private final NamespacedKey droppedKey;
    private final NamespacedKey savedNameKey;
    private final NamespacedKey savedLoreKey;

    public GroundPlacer(NamespacedKey droppedKey, NamespacedKey savedNameKey, NamespacedKey savedLoreKey) {
        this.droppedKey = droppedKey;
        this.savedNameKey = savedNameKey;
        this.savedLoreKey = savedLoreKey;
    }

    /**
     * Place {@code head} as a head block near {@code origin}.
     *
     * @return the placed block location, or {@code null} if no free/valid spot
     *         was found within {@code searchRadius}.
     */
    public Location place(Location origin, int searchRadius, ItemStack head) {
        // With no spot found, return before touching any block.
        Location spot = findSpot(origin, searchRadius);
        if (spot == null) {
            return null;
        }
        Block block = spot.getBlock();
        // The false argument skips physics updates, so neighbouring blocks are not updated by the
        // placement.
        block.setType(Material.PLAYER_HEAD, false);

        BlockData data = block.getBlockData();
        // A floor PLAYER_HEAD is Rotatable. The rotation comes from the origin's yaw through
        // rotationFor.
        if (data instanceof Rotatable rotatable) {
            rotatable.setRotation(rotationFor(origin.getYaw()));
            block.setBlockData(rotatable, false);
        }

        // The state is read after the block data has been set. Changes to the skull stay on this
        // snapshot until update writes them.
        BlockState state = block.getState();
        if (state instanceof Skull skull) {
            transfer(head, skull);
            // Forced update without physics, which writes the profile and persistent data back to
            // the placed block.
            skull.update(true, false);
        }
        return spot;
    }

    private void transfer(ItemStack head, Skull skull) {
        // A non-skull item still leaves a placed head block, but one with no owner and no copied
        // data.
        if (!(head.getItemMeta() instanceof SkullMeta meta)) {
            return;
        }
        // The profile is preferred; the owning player is used only when no profile exists.
        if (meta.getOwnerProfile() != null) {
            skull.setOwnerProfile(meta.getOwnerProfile());
        } else if (meta.getOwningPlayer() != null) {
            skull.setOwningPlayer(meta.getOwningPlayer());
        }

        PersistentDataContainer from = meta.getPersistentDataContainer();
        PersistentDataContainer to = skull.getPersistentDataContainer();
        // The marker is rewritten as 1 whatever byte value the item stored.
        if (from.has(droppedKey, PersistentDataType.BYTE)) {
            to.set(droppedKey, PersistentDataType.BYTE, (byte) 1);
        }
        copyString(from, to, savedNameKey);
        copyString(from, to, savedLoreKey);
    }

    private static void copyString(PersistentDataContainer from, PersistentDataContainer to,
                                   NamespacedKey key) {
        // A missing key is skipped, so the target keeps any value it already had.
        String value = from.get(key, PersistentDataType.STRING);
        if (value != null) {
            to.set(key, PersistentDataType.STRING, value);
        }
    }

    private Location findSpot(Location origin, int radius) {
        World world = origin.getWorld();
        if (world == null) return null;
        int x = origin.getBlockX();
        int z = origin.getBlockZ();
        int baseY = origin.getBlockY();
        int minY = world.getMinHeight();
        // getMaxHeight is exclusive, so the highest usable block is one below it.
        int maxY = world.getMaxHeight() - 1;

        // Search the death column, alternating below then above at each offset.
        for (int offset = 0; offset <= radius; offset++) {
            // The order alternates around the origin: with radius 2 and baseY 64, it checks 64,
            // 63, 65, 62, 66. x and z never change, and radius 0 checks only baseY.
            if (offset == 0) {
                if (canHoldHead(world, x, baseY, z, minY, maxY)) {
                    return new Location(world, x, baseY, z);
                }
                continue;
            }
            int down = baseY - offset;
            if (canHoldHead(world, x, down, z, minY, maxY)) {
                return new Location(world, x, down, z);
            }
            int up = baseY + offset;
            if (canHoldHead(world, x, up, z, minY, maxY)) {
                return new Location(world, x, up, z);
            }
        }
        return null;
    }

    private boolean canHoldHead(World world, int x, int y, int z, int minY, int maxY) {
        // y equal to minY is rejected because the supporting block below would be outside the
        // world.
        if (y <= minY || y > maxY) return false;
        Block target = world.getBlockAt(x, y, z);
        // Air or a replaceable block such as grass can be overwritten; anything else blocks the
        // spot.
        if (!target.isEmpty() && !target.isReplaceable()) return false;
        // The head needs a solid block directly beneath it.
        return world.getBlockAt(x, y - 1, z).isSolid();
    }

    private static BlockFace rotationFor(float yaw) {
        // Divides the yaw into 16 sectors of 22.5 degrees. The mask wraps negatives and full
        // turns: yaw 0 gives 0 (SOUTH), 90 gives 4 (WEST), -90 gives -4, which masks to 12 (EAST),
        // and 360 gives 16, which masks to 0.
        int index = Math.round(yaw / 22.5f) & 15;
        return ROTATIONS[index];
    }
}
