// Stand-in for the Minecraft server API (Bukkit): a snapshot of a block, written back by update.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    final Block block;
    private Material type;
    private BlockData data;

    BlockState(Block block) {
        this.block = block;
        this.type = block.type;
        this.data = block.data.clone();
    }

    public Block getBlock() {
        return block;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        this.data = new BlockData(type);
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.type = data.getMaterial();
        this.data = data.clone();
    }

    public boolean update() {
        return update(false, true);
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes the snapshot back; unless forced, only while the block still has the snapshot's type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.type != type) return false;
        if (block.type != type) block.setType(type, applyPhysics);
        block.data = data.clone();
        writeTile();
        return true;
    }

    void writeTile() {
    }
}
