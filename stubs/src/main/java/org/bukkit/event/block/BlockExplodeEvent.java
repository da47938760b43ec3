// Stand-in for the Minecraft server API (Bukkit): a block explodes.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;

    public BlockExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    /** The blocks that will be destroyed; listeners may remove some. */
    public List<Block> blockList() {
        return blocks;
    }
}
