package fr.quanevel.HeadDrop.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Migrates {@code config.yml} between versions without destroying server-owner data.
 *
 * <p>The merge is <em>template-driven</em>: the bundled default config is the base and
 * the user's values are laid over it. Consequences:
 * <ul>
 *   <li>every new option lands with its default;</li>
 *   <li>every stale option vanishes (it survives in the backup);</li>
 *   <li>the on-disk layout always matches the bundled file, section by section;</li>
 *   <li><b>comments are not preserved</b>: Bukkit's YAML writer cannot round-trip them.
 *       A pre-migration backup therefore always lands in {@code config-backups/} first.</li>
 * </ul>
 *
 * <p>Every migration writes a backup first, logs a diff, and the migrated file is
 * written through a temporary file that is then moved into place.
 */
public final class ConfigMigrator {

    /**
     * This is a static utility and is not instantiable.
     */
    private ConfigMigrator() {}

    /** Schema version for {@code config.yml}. Bump when keys are renamed, removed or re-shaped. */
    public static final int CURRENT_VERSION = 2;

    /**
     * This marker is excluded from every leaf comparison and merge step. merge() writes it last.
     */
    public static final String VERSION_KEY = "config_version";

    /** Folder, inside the plugin data folder, that holds the migration backups. */
    private static final String BACKUP_DIR = "config-backups";

    /** Number of pre-migration backups to keep; older ones are pruned on upgrade. */
    private static final int MAX_BACKUPS = 10;

    /**
     * In-place renames applied before merging: {@code oldKey -> newKey}. A rename is only
     * applied when the new key carries no value of its own, so a user who set both keeps
     * what they wrote and the stale key is simply dropped.
     */
    private static final Map<String, String> RENAMES = new LinkedHashMap<>();

    /**
     * Runs the migration if the on-disk {@code config.yml} is behind {@link #CURRENT_VERSION}
     * or its leaf keys differ from the bundled defaults.
     * Configs newer than this build are left untouched; the plugin logs a warning and
     * ignores unknown options rather than corrupting a file it does not understand.
     *
     * @return {@code true} if the file was migrated on disk, {@code false} otherwise.
     */
    public static boolean migrate(JavaPlugin plugin) {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // On first run the defaults are written and no migration runs, so the method returns
        // false.
        if (!configFile.exists()) {
            // First run: drop the bundled default in place.
            plugin.saveDefaultConfig();
            return false;
        }

        YamlConfiguration bundled = loadBundled(plugin);
        if (bundled == null) {
            // A server running without the bundled defaults cannot migrate; never block startup.
            plugin.getLogger().warning(
                    "Bundled config.yml is missing from the jar; skipping config migration.");
            return false;
        }

        // A file that does not parse is left as it is, not migrated to pure defaults.
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.loadFromString(Files.readString(configFile.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("config.yml could not be read (" + e.getMessage()
                    + "); the migration was skipped and the file is left untouched.");
            return false;
        }
        int onDiskVersion = current.getInt(VERSION_KEY, 1); // no marker = pre-versioning file

        // Equal versions are not enough: a hand-edited file can gain or lose keys while the
        // marker stays correct. True no-op = right version AND exact leaf-key set.
        List<String> missing = leafKeysMissingFrom(bundled, current);
        // These are user keys that the bundled file lacks. merge() drops them, and logOutcome
        // reports them as removed.
        List<String> unknown = leafKeysMissingFrom(current, bundled);

        // A no-op needs all three conditions at once. A right marker with a changed key set still
        // migrates.
        if (onDiskVersion == CURRENT_VERSION && missing.isEmpty() && unknown.isEmpty()) {
            return false;
        }
        // A newer file is never rewritten, even when its keys differ from this build's defaults.
        if (onDiskVersion > CURRENT_VERSION) {
            plugin.getLogger().warning("config.yml declares version " + onDiskVersion
                    + " but this build of HeadDrop only knows version " + CURRENT_VERSION
                    + ". Did you downgrade the plugin? The file is left untouched; unknown options are ignored.");
            return false;
        }

        // Migration rewrites the file wholesale (Bukkit's YAML writer drops comments), so a
        // backup is not optional: without one, the file is not touched.
        File backup = writeBackup(plugin, configFile, onDiskVersion);
        if (backup == null) {
            plugin.getLogger().warning("Could not back up config.yml; the migration was skipped to"
                    + " avoid data loss. New options will fall back to their defaults until this is resolved.");
            return false;
        }

        // Renames must run before the merge. Otherwise the old key, which is absent from the
        // bundled tree, would be dropped and the new key would get its default instead of the
        // user's value.
        applyRenames(plugin, current);
        // merge() mutates the bundled tree and returns it.
        YamlConfiguration merged = merge(bundled, current);

        // On failure the original file stays in place, the backup stays too, and no pruning
        // happens.
        if (!saveAtomically(plugin, merged, configFile)) {
            return false;
        }

        // Reload the in-memory config so callers reading plugin.getConfig() see the new values.
        plugin.reloadConfig();

        logOutcome(plugin, onDiskVersion, backup, missing, unknown);
        // Pruning runs only after a successful migration, so the backup just written counts toward
        // the limit.
        pruneBackups(plugin);
        return true;
    }

    /**
     * Builds the migrated tree: bundled defaults, overlaid with the user's values for every
     * leaf they had set. Stale user keys are therefore dropped. The version marker
     * is stamped last.
     */
    static YamlConfiguration merge(YamlConfiguration bundled, YamlConfiguration current) {
        // Only leaves are overlaid. A user value is copied only where the bundled file has the
        // same leaf path, which is how stale keys disappear.
        for (String path : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(path) || VERSION_KEY.equals(path)) {
                continue;
            }
            if (current.contains(path)) {
                bundled.set(path, current.get(path));
            }
        }
        // The marker is stamped after the overlay, so the user's old marker can never overwrite
        // it.
        bundled.set(VERSION_KEY, CURRENT_VERSION);
        return bundled;
    }

    private static void applyRenames(JavaPlugin plugin, YamlConfiguration current) {
        for (Map.Entry<String, String> rename : RENAMES.entrySet()) {
            String from = rename.getKey();
            String to = rename.getValue();
            if (!current.contains(from)) {
                continue;
            }
            if (!current.contains(to)) {
                current.set(to, current.get(from));
                plugin.getLogger().info("config.yml: moved '" + from + "' to '" + to + "'.");
            }
            // Remove the stale key whether or not it was carried over.
            current.set(from, null);
        }
    }

    /** Leaf keys of {@code expected} that {@code actual} lacks. */
    private static List<String> leafKeysMissingFrom(FileConfiguration expected, FileConfiguration actual) {
        // This is used in both directions. (bundled, current) lists options to add, and (current,
        // bundled) lists options to drop. The version marker never appears in either list.
        List<String> missing = new ArrayList<>();
        for (String path : expected.getKeys(true)) {
            if (expected.isConfigurationSection(path) || VERSION_KEY.equals(path)) {
                continue;
            }
            if (!actual.contains(path)) {
                missing.add(path);
            }
        }
        return missing;
    }

    private static File writeBackup(JavaPlugin plugin, File configFile, int fromVersion) {
        try {
            File backupDir = new File(plugin.getDataFolder(), BACKUP_DIR);
            // A plain file sitting at the folder's name makes mkdirs fail. The method then returns
            // null, which skips the migration.
            if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
                return null;
            }
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // The name follows config-v<fromVersion>-<yyyyMMdd-HHmmss>.yml. Two migrations from
            // the same version within one second share a name, and REPLACE_EXISTING keeps only the
            // later one.
            File backup = new File(backupDir, "config-v" + fromVersion + "-" + stamp + ".yml");
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return backup;
        } catch (IOException | SecurityException e) {
            plugin.getLogger().warning("Failed to back up config.yml: " + e.getMessage());
            return null;
        }
    }

    private static boolean saveAtomically(JavaPlugin plugin, YamlConfiguration merged, File configFile) {
        // The temp file lives beside config.yml so the move stays on one filesystem, which an
        // atomic move needs.
        File temp = new File(configFile.getParentFile(), configFile.getName() + ".migrating");
        try {
            merged.save(temp);
            Path tempPath = temp.toPath();
            Path configPath = configFile.toPath();
            try {
                // An atomic replace is tried first. Where the filesystem cannot do it, a plain
                // replacing move is used.
                Files.move(tempPath, configPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempPath, configPath, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | SecurityException e) {
            plugin.getLogger().warning("Failed to write the migrated config.yml: " + e.getMessage()
                    + ". The existing file was left untouched.");
            // The leftover temp file is removed. Its result is ignored because the failure is
            // already reported.
            temp.delete();
            return false;
        }
    }

    private static void logOutcome(JavaPlugin plugin, int fromVersion, File backup, List<String> added, List<String> dropped) {
        plugin.getLogger().info("config.yml migrated from version " + fromVersion + " to " + CURRENT_VERSION
                + " (backup: " + BACKUP_DIR + "/" + backup.getName() + ").");
        if (!added.isEmpty()) {
            plugin.getLogger().info("Added " + added.size() + " new option(s) with their default value: "
                    + String.join(", ", added));
        }
        if (!dropped.isEmpty()) {
            // A warning rather than an info: a no-longer-used option means the server owner may
            // have been relying on a setting that silently stopped existing.
            plugin.getLogger().warning("Removed " + dropped.size() + " option(s) this version no longer uses: "
                    + String.join(", ", dropped) + ". Their values are still readable in the backup.");
        }
    }

    /** Keep only the {@link #MAX_BACKUPS} most recent backups. Best-effort housekeeping. */
    private static void pruneBackups(JavaPlugin plugin) {
        File backupDir = new File(plugin.getDataFolder(), BACKUP_DIR);
        // The filter matches only names this class writes, so other files in the folder are never
        // deleted.
        File[] backups = backupDir.listFiles((dir, name) -> name.startsWith("config-v") && name.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, and pruning then does
        // nothing.
        if (backups == null || backups.length <= MAX_BACKUPS) {
            return;
        }
        // The newest files come first, so indices from MAX_BACKUPS up are the oldest. With 13
        // backups, the 3 oldest are deleted.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = MAX_BACKUPS; i < backups.length; i++) {
            // A failed delete is logged at fine level only. Housekeeping never fails the
            // migration.
            if (!backups[i].delete()) {
                plugin.getLogger().fine("Could not delete old config backup " + backups[i].getName());
            }
        }
    }

    /** The defaults shipped inside the jar. */
    private static YamlConfiguration loadBundled(JavaPlugin plugin) {
        // A missing resource and a read failure both return null. migrate() treats null as "skip
        // migration".
        try (InputStream stream = plugin.getResource("config.yml")) {
            if (stream == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the bundled config.yml: " + e.getMessage());
            return null;
        }
    }
}
