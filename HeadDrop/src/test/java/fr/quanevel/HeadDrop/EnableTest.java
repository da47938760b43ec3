/*
 * Checks what enabling and stopping the plugin do. It covers writing a versioned config, keeping
 * an unreadable stats file aside, and migrating an old config with a backup. It also checks
 * warnings for banned worlds that are not loaded, logging an update only for a newer release, and
 * ending item effects on shutdown.
 */
package fr.quanevel.HeadDrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fr.quanevel.HeadDrop.config.PluginConfig;
import fr.quanevel.HeadDrop.utils.UpdateChecker;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.web.ModrinthApi;

class EnableTest extends ServerTest {

    @Test
    void enableWritesConfigAndRegistersHead() {
        enable();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(2, config.getInt("config_version"));
        // listworlds, run here from the console, lists each loaded world in this two-space dash
        // form.
        assertTrue(run("head listworlds").contains("  - world_the_end"));
    }

    @Test
    void unreadableStatsAreKeptAside() throws Exception {
        dataFile("").mkdirs();
        // A lone object is not readable stats. It must survive byte for byte in stats.json.broken
        // while a fresh stats.json counts the new drop.
        Files.writeString(dataFile("stats.json").toPath(), "{\"name\":\"Steve\"}");
        enable();
        run("join Steve", "kill Steve");
        assertEquals("{\"name\":\"Steve\"}", Files.readString(dataFile("stats.json.broken").toPath()));
        assertTrue(Files.readString(dataFile("stats.json").toPath()).contains("\"heads_dropped\": 1"));
    }

    @Test
    void oldConfigIsMigratedWithBackup() throws Exception {
        dataFile("").mkdirs();
        Files.writeString(dataFile("config.yml").toPath(),
                "drop:\n  mode: pvp\n  chance: 0.5\nhead:\n  name: '&eHead of %head_player%'\nold_option: true\n");
        enable();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(2, config.getInt("config_version"));
        assertEquals("pvp", config.getString("drop.mode"));
        assertEquals("&eHead of %head_player%", config.getString("head.name"));
        assertTrue(config.getBoolean("commands.stats.enabled"));
        assertFalse(config.contains("old_option"));
        File[] backups = dataFile("config-backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(Files.readString(backups[0].toPath()).contains("old_option: true"));
        assertEquals(PluginConfig.DropMode.PVP, plugin.getPluginConfig().getDropMode());
    }

    @Test
    void bannedWorldsThatAreNotLoadedAreWarned() throws Exception {
        // Only the name missing from the loaded worlds should be warned about.
        configure("drop.banned_worlds", List.of("world_nether", "nowhere"));
        enable();
        String log = printed();
        assertTrue(log.contains("Banned world 'nowhere' is not loaded"));
        assertFalse(log.contains("Banned world 'world_nether'"));
    }

    @Test
    void updateCheckLogsOnlyANewerRelease() {
        // The list is newest first, and 1.0 equals the running version, so nothing is logged.
        ModrinthApi.get().setReleases("mT6OgveE", List.of("1.0", "0.9"));
        enable();
        // The condition never holds, so this just ticks for the full 1500 ms to let the async
        // check finish.
        server.tickUntil(() -> false, 1500);
        assertFalse(printed().contains("A new version"));

        ModrinthApi.get().setReleases("mT6OgveE", List.of("1.10", "1.0"));
        // A fresh checker is run directly because the one started by enable has already finished.
        new UpdateChecker(plugin, "mT6OgveE").checkForUpdates();
        // 1.10 beats 1.0 because the parts compare as numbers, and 10 > 0.
        assertTrue(awaitOutput("A new version of HeadDrop is available: 1.10 (you are running 1.0)."));
    }

    @Test
    void disableStopsTheEffects() throws Exception {
        configure("effects.glowing.enabled", true, "effects.particles.enabled", true);
        enable();
        run("join Steve", "kill Steve");
        server.tick(10);
        assertTrue(run("items").contains("glowing (team glowingHead, white) particles SMOKE"));
        // Stopping the server disables the plugin, and the dropped head stays but loses its glow.
        server.stop();
        String items = run("items");
        assertTrue(items.contains("name=\"Steve's Head\""));
        assertFalse(items.contains("glowing"), items);
    }
}
