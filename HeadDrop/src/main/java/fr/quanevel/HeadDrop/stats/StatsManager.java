/*
 * Keeps per-player head statistics as a JSON array of objects (name, uuid, heads_dropped,
 * last_drop) in memory, mirrored to stats.json in the plugin data folder. The file is read once,
 * by the constructor; the methods that change stats then rewrite the whole file. Every access
 * holds one shared lock, and lookups scan the array linearly, comparing the uuid as a string, with
 * the first match winning. getPlayerStats and getStatsSortedByName hand out the stored objects
 * themselves, while snapshotStats gives deep copies.
 */
package fr.quanevel.HeadDrop.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import fr.quanevel.HeadDrop.utils.MojangProfileService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

public class StatsManager {

    private final File statsFile;
    private JsonArray statsArray;
    /**
     * Guards statsArray and every write of the file; synchronized is reentrant, so locked methods
     * can call saveStatsFile.
     */
    private final Object lock = new Object();

    public StatsManager(File pluginDataFolder) {
        this.statsFile = new File(pluginDataFolder, "stats.json");
        loadStatsFile();
    }

    private void loadStatsFile() {
        synchronized (lock) {
            // A missing file is created and written as an empty array at once.
            if (!statsFile.exists()) {
                try {
                    statsFile.getParentFile().mkdirs();
                    statsFile.createNewFile();
                    statsArray = new JsonArray();
                    saveStatsFile();
                } catch (IOException ignored) {
                    // If creating the file fails, stats live only in memory until a later save
                    // succeeds.
                    statsArray = new JsonArray();
                }
            } else {
                try (FileReader reader = new FileReader(statsFile)) {
                    // A top-level value that is not an array makes getAsJsonArray throw
                    // IllegalStateException, which is why that exception is caught below.
                    statsArray = JsonParser.parseReader(reader).getAsJsonArray();
                } catch (IOException | JsonParseException | IllegalStateException e) {
                    // Unreadable, malformed or non-array content is kept as stats.json.broken,
                    // and the stats start again from an empty array.
                    statsFile.renameTo(new File(statsFile.getParentFile(), "stats.json.broken"));
                    Logger.getLogger("HeadDrop").warning("Could not read stats.json (" + e.getMessage()
                            + "); it was kept as stats.json.broken and the stats start empty.");
                    statsArray = new JsonArray();
                }
            }
        }
    }

    /**
     * Overwrites the whole file with the current array; I/O errors are swallowed, so the disk copy
     * can lag behind memory without notice.
     */
    public void saveStatsFile() {
        synchronized (lock) {
            try {
                if (statsArray == null) {
                    statsArray = new JsonArray();
                }
                try (FileWriter writer = new FileWriter(statsFile)) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    gson.toJson(statsArray, writer);
                }
            } catch (IOException ignored) {
            }
        }
    }
    
    /**
     * An unknown player gives false, and an entry without heads_dropped counts as 0. For example,
     * with maxHeads 3, a stored count of 3 returns true and 2 returns false; with maxHeads 0, any
     * known player returns true.
     */
    public boolean hasReachedHeadLimit(UUID playerUUID, int maxHeads) {
        synchronized (lock) {
            if (statsArray == null) {
                return false;
            }
            
            for (int i = 0; i < statsArray.size(); i++) {
                JsonObject player = statsArray.get(i).getAsJsonObject();
                if (player.has("uuid") && player.get("uuid").getAsString().equals(playerUUID.toString())) {
                    int headsDropped = player.has("heads_dropped") ? player.get("heads_dropped").getAsInt() : 0;
                    return headsDropped >= maxHeads;
                }
            }
            
            return false;
        }
    }

    /**
     * Increments the matching entry, or adds one starting at 1, then saves. Returns the player's
     * new heads_dropped count.
     */
    public int updatePlayerStats(UUID playerUUID, String playerName) {
        int headsDropped = 1;
        synchronized (lock) {
            if (statsArray == null) {
                statsArray = new JsonArray();
            }

            long currentTimestamp = System.currentTimeMillis();
            boolean playerFound = false;

            // Example: an entry with heads_dropped 4 becomes 5, gets the current time as
            // last_drop, and 5 is returned.
            for (int i = 0; i < statsArray.size(); i++) {
                JsonObject player = statsArray.get(i).getAsJsonObject();
                if (player.has("uuid") && player.get("uuid").getAsString().equals(playerUUID.toString())) {
                    int dropped = player.has("heads_dropped") ? player.get("heads_dropped").getAsInt() : 0;
                    headsDropped = dropped + 1;
                    player.addProperty("heads_dropped", headsDropped);
                    player.addProperty("last_drop", currentTimestamp);
                    // The name is refreshed only on entries that already carry a name field.
                    if (player.has("name")) player.addProperty("name", playerName);
                    statsArray.set(i, player);
                    playerFound = true;
                    break;
                }
            }

            if (!playerFound) {
                JsonObject newPlayer = new JsonObject();
                newPlayer.addProperty("name", playerName);
                newPlayer.addProperty("uuid", playerUUID.toString());
                newPlayer.addProperty("heads_dropped", 1);
                newPlayer.addProperty("last_drop", currentTimestamp);
                statsArray.add(newPlayer);
            }

            saveStatsFile();
        }
        // The profile lookup runs after the lock is released, so it does not hold up other stats
        // calls.
        MojangProfileService.loadAndCacheProfileIfAbsent(playerUUID, playerName);
        return headsDropped;
    }

    /**
     * Returns the stored object itself, so changes made by the caller alter the in-memory stats
     * and reach disk at the next save.
     */
    public JsonObject getPlayerStats(UUID playerUUID) {
        synchronized (lock) {
            if (statsArray == null) {
                return null;
            }

            for (int i = 0; i < statsArray.size(); i++) {
                JsonObject player = statsArray.get(i).getAsJsonObject();
                if (player.has("uuid") && player.get("uuid").getAsString().equals(playerUUID.toString())) {
                    return player;
                }
            }
            return null;
        }
    }

    /**
     * A copy of the entries, taken under the lock, so callers can sort and iterate it freely.
     */
    public List<JsonObject> snapshotStats() {
        synchronized (lock) {
            List<JsonObject> snapshot = new ArrayList<>();
            if (statsArray != null) {
                for (int i = 0; i < statsArray.size(); i++) {
                    snapshot.add(statsArray.get(i).getAsJsonObject().deepCopy());
                }
            }
            return snapshot;
        }
    }

    /**
     * Sorts by name, ignoring case; entries with no name count as "" and come first. List.sort is
     * stable, so equal names keep their order from the file.
     */
    public JsonArray getStatsSortedByName() {
        synchronized (lock) {
            JsonArray sortedArray = new JsonArray();

            if (statsArray == null) {
                return sortedArray;
            }

            List<JsonObject> players = new ArrayList<>();
            for (int i = 0; i < statsArray.size(); i++) {
                players.add(statsArray.get(i).getAsJsonObject());
            }

            players.sort((a, b) -> {
                String nameA = a.has("name") ? a.get("name").getAsString() : "";
                String nameB = b.has("name") ? b.get("name").getAsString() : "";
                return nameA.compareToIgnoreCase(nameB);
            });

            players.forEach(sortedArray::add);
            return sortedArray;
        }
    }

    /**
     * Only heads_dropped is zeroed; name, uuid and last_drop stay. An unknown UUID returns false
     * and writes nothing.
     */
    public boolean resetPlayerStats(UUID playerUUID) {
        synchronized (lock) {
            if (statsArray == null) {
                return false;
            }

            for (int i = 0; i < statsArray.size(); i++) {
                JsonObject player = statsArray.get(i).getAsJsonObject();
                if (player.has("uuid") && player.get("uuid").getAsString().equals(playerUUID.toString())) {
                    player.addProperty("heads_dropped", 0);
                    saveStatsFile();
                    return true;
                }
            }
            return false;
        }
    }
}
