// Stand-in for the Minecraft server API (Bukkit): a game profile (UUID, name, textures).
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;

/**
 * A plain class built with its own constructor. Bukkit's PlayerProfile is an interface made
 * through Bukkit.createPlayerProfile, and the constructor here keeps its checks on the UUID and
 * the name.
 */
public class PlayerProfile implements Cloneable {
    private final UUID uuid;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uuid, String name) {
        if (uuid == null && (name == null || name.isBlank())) throw new IllegalArgumentException("A profile needs a UUID or a name");
        if (name != null && name.length() > 16) throw new IllegalArgumentException("Name longer than 16 characters: " + name);
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public PlayerTextures getTextures() {
        return textures.clone();
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures == null ? new PlayerTextures() : textures.clone();
    }

    @Override
    public PlayerProfile clone() {
        PlayerProfile copy = new PlayerProfile(uuid, name);
        copy.textures = textures.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerProfile p && Objects.equals(p.uuid, uuid) && Objects.equals(p.name, name) && p.textures.equals(textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, textures);
    }
}
