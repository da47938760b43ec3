/*
 * Fetches the project's version list from the Modrinth API on an async task and takes the first
 * entry's version_number as the latest. It logs an info line only when isNewer finds that version
 * numerically greater than the one in the plugin description. Any failure, from a bad HTTP status
 * to malformed JSON, ends as a single warning.
 */
package fr.quanevel.HeadDrop.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks Modrinth, off the main thread, for the project's versions and logs when the newest one is
 * newer than the running plugin.
 */
public class UpdateChecker {

    /**
     * The base URL can be overridden with the headdrop.modrinth.api system property, which is read
     * once when the class loads.
     */
    private static final String API_URL = System.getProperty("headdrop.modrinth.api", "https://api.modrinth.com");
    /**
     * In milliseconds, so connecting and reading each give up after ten seconds.
     */
    private static final int REQUEST_TIMEOUT = 10_000;

    private final JavaPlugin plugin;
    private final String projectId;

    public UpdateChecker(JavaPlugin plugin, String projectId) {
        this.plugin = plugin;
        this.projectId = projectId;
    }

    public void checkForUpdates() {
        // The blocking HTTP call and the JSON parsing run off the main server thread.
        SchedulerAdapter.runAsync(plugin, () -> {
            String current = plugin.getDescription().getVersion();
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(
                        API_URL + "/v2/project/" + projectId + "/version").toURL().openConnection();
                connection.setRequestProperty("User-Agent", "HeadDrop/" + current);
                connection.setConnectTimeout(REQUEST_TIMEOUT);
                connection.setReadTimeout(REQUEST_TIMEOUT);
                // getResponseCode sends the request. Any status but 200 is thrown, so it ends in
                // the warning below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + connection.getResponseCode());
                }
                JsonArray versions;
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    versions = JsonParser.parseReader(reader).getAsJsonArray();
                }
                // Modrinth lists the newest version first.
                if (versions.isEmpty()) return;
                // Throws if the first entry has no version_number, and the catch below turns that
                // into a warning.
                String latest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
                if (isNewer(latest, current)) {
                    plugin.getLogger().info("A new version of HeadDrop is available: " + latest
                            + " (you are running " + current + ").");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }

    /** Compares the numbers of two versions part by part, e.g. "1.10" is newer than "1.9". */
    static boolean isNewer(String latest, String current) {
        // Leading non-digits are stripped and the rest is split on runs of non-digits, so
        // "v1.10-beta" gives [1, 10] and "1.9" gives [1, 9].
        String[] a = latest.replaceAll("^\\D+", "").split("\\D+");
        String[] b = current.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing or empty part counts as 0, so "1.0" and "1.0.0" are equal and neither is
            // newer. A part too large for a long throws NumberFormatException.
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            // The first differing part decides. For [1, 10] against [1, 9], i = 1 gives 10 > 9, so
            // the result is true.
            if (x != y) return x > y;
        }
        return false;
    }
}
