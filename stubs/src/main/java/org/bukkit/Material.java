// Stand-in for the Minecraft server API (Bukkit): the materials the plug-in and the stand-in console use.
package org.bukkit;

public enum Material {
    // flags: s = solid block, b = non-solid block, 1 = stacks to one
    AIR("b"), STONE("s"), DIRT("s"), GRASS_BLOCK("s"), COBBLESTONE("s"), OAK_PLANKS("s"), GLASS("s"), SAND("s"),
    TNT("s"), PISTON("s"), SHORT_GRASS("b"), WATER("b"), TORCH("b"), PLAYER_HEAD("b"), PLAYER_WALL_HEAD("b"),
    ARROW(""), FEATHER(""), CLOCK(""), NAME_TAG(""), PAPER(""), NETHER_STAR(""), DIAMOND(""), APPLE(""),
    BOW("1"), TRIDENT("1"), WOODEN_SWORD("1"), IRON_SWORD("1"), DIAMOND_SWORD("1"), NETHERITE_SWORD("1");

    private final String flags;

    Material(String flags) {
        this.flags = flags;
    }

    public boolean isBlock() {
        return flags.equals("s") || flags.equals("b");
    }

    public boolean isSolid() {
        return flags.equals("s");
    }

    public int getMaxStackSize() {
        return flags.equals("1") ? 1 : 64;
    }
}
