// Stand-in for the Minecraft server API (Bukkit): the textures (skin) of a player profile.
package org.bukkit.profile;

import java.net.URL;
import java.util.Objects;

/**
 * Holds only the skin URL. Bukkit's interface also has a skin model, a cape and a timestamp.
 */
public class PlayerTextures implements Cloneable {
    private URL skin;

    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skin) {
        this.skin = skin;
    }

    @Override
    public PlayerTextures clone() {
        PlayerTextures copy = new PlayerTextures();
        copy.skin = skin;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerTextures t && Objects.equals(String.valueOf(t.skin), String.valueOf(skin));
    }

    @Override
    public int hashCode() {
        return String.valueOf(skin).hashCode();
    }
}
