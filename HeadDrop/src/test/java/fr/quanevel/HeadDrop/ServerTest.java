package fr.quanevel.HeadDrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;
import standin.web.ModrinthApi;

/** Runs the stand-in server, enables the plug-in as its loader does, and drives it by console lines. */
abstract class ServerTest {

    @TempDir
    File folder;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    StandinServer server;
    HeadDropPlugin plugin;

    @BeforeEach
    void startServer() {
        ModrinthApi.get().clear();
        server = StandinServer.start(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void enable() {
        plugin = (HeadDropPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    File dataFile(String name) {
        return new File(folder, "plugins/HeadDrop/" + name);
    }

    /** Runs the console lines, then one tick, and returns what was printed meanwhile. */
    String run(String... lines) {
        int mark = printed().length();
        for (String line : lines) {
            server.run(line);
        }
        server.tick(1);
        return printed().substring(mark);
    }

    String printed() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Ticks until the output holds the text, within ten seconds. */
    boolean awaitOutput(String text) {
        return server.tickUntil(() -> printed().contains(text), 10_000);
    }

    /**
     * Sets config.yml values (the bundled file before the first enable) and, once enabled, reloads
     * them as /head reload does.
     */
    void configure(Object... pathsAndValues) throws Exception {
        File file = dataFile("config.yml");
        YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        file.getParentFile().mkdirs();
        config.save(file);
        if (plugin != null) {
            plugin.reloadConfig();
            plugin.loadConfig();
        }
    }
}
