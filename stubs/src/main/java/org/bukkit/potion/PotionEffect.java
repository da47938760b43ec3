// Stand-in for the Minecraft server API (Bukkit): an active potion effect.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    /** Duration and amplifier play no part here. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
