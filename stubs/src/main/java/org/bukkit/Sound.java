// Stand-in for the Minecraft server API (Bukkit): a few sounds, each with its vanilla key.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"), BLOCK_ANVIL_USE("block.anvil.use"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"), ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"), ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
