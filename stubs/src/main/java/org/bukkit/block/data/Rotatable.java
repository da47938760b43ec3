// Stand-in for the Minecraft server API (Bukkit): block data with one of 16 rotations (standing heads).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Rotatable extends BlockData {
    private BlockFace rotation = BlockFace.NORTH;

    public Rotatable(Material material) {
        super(material);
    }

    public BlockFace getRotation() {
        return rotation;
    }

    public void setRotation(BlockFace rotation) {
        this.rotation = rotation;
    }
}
