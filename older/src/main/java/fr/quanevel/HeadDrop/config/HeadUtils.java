/*
 * Builds Paper PlayerProfiles that carry a player's skin textures, for use on skull items. It
 * fetches profile JSON from the session server over HTTP and keeps its textures property. A static
 * map keyed by UUID is shared by every method, and only clearCache removes entries.
 * applySkinTexture and getGameProfile run on the calling thread and block on a network request
 * when the cache misses, while preloadProfiles and loadAndCacheProfileIfAbsent fill the cache from
 * async tasks. Any failure ends in null or leaves the skull meta unchanged.
 */
package fr.quanevel.HeadDrop.config;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.quanevel.HeadDrop.Main;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;

public class HeadUtils {

    private static final String PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";
    /**
     * A concurrent map, because async tasks write to it while other threads read it; failed
     * lookups are never stored, so they are fetched again on every later call.
     */
    private static final Map<UUID, PlayerProfile> cache = new ConcurrentHashMap<>();

    public static void applySkinTexture(SkullMeta skullMeta, UUID uuid) {
        try {
            PlayerProfile profile = cache.get(uuid);
            if (profile == null) {
                profile = getGameProfile(uuid);
            }
            // With no profile the skull meta is left as it was, and exceptions are only printed.
            if (profile == null) return;

            skullMeta.setPlayerProfile(profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PlayerProfile getGameProfile(UUID uuid) {
        PlayerProfile cachedProfile = cache.get(uuid);
        if (cachedProfile != null) return cachedProfile;

        try {
            JsonObject mojangProfile = fetchMojangProfile(uuid);
            if (mojangProfile == null) return null;

            ProfileProperty textureProp = extractTextureProperty(mojangProfile);
            // A profile without a textures property yields null and isn't cached.
            if (textureProp == null) return null;

            String name = mojangProfile.has("name") ? mojangProfile.get("name").getAsString() : null;

            PlayerProfile profile = Bukkit.createProfile(uuid, name);
            profile.setProperty(textureProp);

            // Two threads that miss for the same UUID at once both fetch it, and the later put
            // replaces the earlier profile.
            cache.put(uuid, profile);
            return profile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void preloadProfiles(List<UUID> uuids) {
        // One async task fetches the UUIDs one after another, each uncached one waiting on its own
        // request; the list is read later on that thread, so the caller must not change it in the
        // meantime.
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            for (UUID uuid : uuids) {
                getGameProfile(uuid);
            }
        });
    }

    public static void clearCache() {
        cache.clear();
    }

    private static JsonObject fetchMojangProfile(UUID uuid) {
        HttpURLConnection connection = null;
        try {
            // A UUID's string form has 36 characters with four dashes; removing the dashes leaves
            // the 32 hex digits used in the request path.
            URL url = new URL(PROFILE_URL + uuid.toString().replace("-", ""));
            connection = (HttpURLConnection) url.openConnection();
            // Each fetch waits at most 5000 ms to connect and 5000 ms on each read before failing.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            // Any status other than 200 counts as no profile.
            if (connection.getResponseCode() != 200) return null;

            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is closed on every path, including when a read fails or the status
            // check returns early.
            if (connection != null) connection.disconnect();
        }
    }

    private static ProfileProperty extractTextureProperty(JsonObject profileJson) {
        if (!profileJson.has("properties")) return null;

        for (JsonElement element : profileJson.getAsJsonArray("properties")) {
            JsonObject prop = element.getAsJsonObject();
            // The first property named textures wins, and a missing signature becomes null.
            if ("textures".equals(prop.get("name").getAsString())) {
                String value = prop.get("value").getAsString();
                String signature = prop.has("signature") ? prop.get("signature").getAsString() : null;
                return new ProfileProperty("textures", value, signature);
            }
        }
        return null;
    }

    public static void loadAndCacheProfileIfAbsent(UUID uuid, String name) {
        // A call made before an earlier task has filled the cache schedules a second fetch.
        if (cache.containsKey(uuid)) return;

        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            try {
                PlayerProfile profile = getGameProfile(uuid);
                // The fallback caches a name-only profile with no textures, so later lookups
                // return it and never refetch until clearCache runs.
                if (profile == null && name != null) {
                    profile = Bukkit.createProfile(uuid, name);
                    cache.put(uuid, profile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
