package fr.quanevel.HeadDrop.stats;

import com.google.gson.JsonObject;

/**
 * Reads the fields of one stats.json entry, with the defaults the stats menu expects when a field
 * is absent.
 */
public final class StatsJson {

    private StatsJson() {}

    /** The "uuid" string, or null when absent. */
    public static String uuid(JsonObject obj) {
        return obj != null && obj.has("uuid") ? obj.get("uuid").getAsString() : null;
    }

    /** The "name" string, or "" when absent or when obj is null. */
    public static String name(JsonObject obj) {
        return obj != null && obj.has("name") ? obj.get("name").getAsString() : "";
    }

    /** The "heads_dropped" count, or 0 when absent. */
    public static int dropped(JsonObject obj) {
        return obj != null && obj.has("heads_dropped") ? obj.get("heads_dropped").getAsInt() : 0;
    }

    /** The "last_drop" time in milliseconds, or 0 when absent. */
    public static long lastDrop(JsonObject obj) {
        return obj != null && obj.has("last_drop") ? obj.get("last_drop").getAsLong() : 0L;
    }
}
