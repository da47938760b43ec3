// Stand-in for the Minecraft server API (Bukkit): the static facade over the current (replaceable) server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replacing a server that is already set is allowed in this stub, unlike Bukkit, which throws
     * UnsupportedOperationException once a server has been set.
     */
    public static void setServer(Server s) {
        server = s;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    /**
     * With no server set, this stub gives a fallback logger, whereas Bukkit calls the null server
     * and fails.
     */
    public static Logger getLogger() {
        return server != null ? server.getLogger() : Logger.getLogger("Stand-in");
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static PlayerProfile createPlayerProfile(UUID uuid, String name) {
        return server.createPlayerProfile(uuid, name);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    /**
     * These three getters always throw in this stub, while Paper returns working schedulers.
     */
    public static AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("not Folia");
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("not Folia");
    }

    public static RegionScheduler getRegionScheduler() {
        throw new UnsupportedOperationException("not Folia");
    }
}
