// Stand-in for the Minecraft server API (Bukkit): key lookups, here only for sounds.
package org.bukkit;

import java.util.Arrays;

public interface Registry<T> {
    T get(NamespacedKey key);

    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values()).filter(s -> s.getKey().equals(key)).findFirst().orElse(null);
}
