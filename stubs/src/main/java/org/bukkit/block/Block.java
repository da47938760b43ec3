// Stand-in for the Minecraft server API (Bukkit): one block of a world, with its data and (for heads) its tile data.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    Material type;
    BlockData data;
    PlayerProfile owner;
    PersistentDataContainer pdc = new PersistentDataContainer();

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(type);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * applyPhysics is ignored and no neighbour updates happen; Bukkit applies physics to nearby
     * blocks when it is true.
     */
    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) throw new IllegalArgumentException("Not a block: " + type);
        this.type = type;
        this.data = isHead(type) ? new Rotatable(type) : new BlockData(type);
        this.owner = null;
        this.pdc = new PersistentDataContainer();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data.getMaterial() != type) setType(data.getMaterial(), applyPhysics);
        this.data = data.clone();
    }

    public BlockState getState() {
        return isHead(type) ? new Skull(this) : new BlockState(this);
    }

    public boolean isEmpty() {
        return type == Material.AIR;
    }

    public boolean isReplaceable() {
        return type == Material.AIR || type == Material.SHORT_GRASS || type == Material.WATER;
    }

    public boolean isSolid() {
        return type.isSolid();
    }

    static boolean isHead(Material m) {
        return m == Material.PLAYER_HEAD || m == Material.PLAYER_WALL_HEAD;
    }
}
