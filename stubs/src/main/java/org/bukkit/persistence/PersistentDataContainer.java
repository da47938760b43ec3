// Stand-in for the Minecraft server API (Bukkit): typed values under namespaced keys, kept by items and head blocks.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Stores each value as the object it was given, in insertion order. Bukkit's container is an
 * interface that stores primitive forms through the type's converter.
 */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key), type.getComplexType().cast(Objects.requireNonNull(value)));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((k, v) -> {
            if (replace || !other.values.containsKey(k)) other.values.put(k, v);
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
