/*
 * Checks what a player's death does while the plugin is enabled. It covers whether a head drops
 * under each rule and the name and lore its placeholders produce. It also covers the lightning,
 * sound, broadcast, glowing and particle effects, despawning, and block placement with its
 * fallback. Anvil renaming and the head keeping its name and lore when placed and removed are
 * tested as well. Each test starts with Steve and Alex online and adjusts the config through
 * configure, which reloads the plugin.
 */
package fr.quanevel.HeadDrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fr.quanevel.HeadDrop.metrics.MetricsManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HeadDropTest extends ServerTest {

    @BeforeEach
    void joinPlayers() {
        enable();
        run("join Steve", "join Alex");
    }

    /** Kills Steve with the given words and returns what Steve then picks up at his death spot. */
    private String killAndPickUp(String how) {
        // how is appended straight after "kill Steve", so it begins with a space, as in " by
        // Alex". pickup then reports what Steve collects where he died.
        run("kill Steve" + how);
        return run("pickup Steve");
    }

    @Test
    void deathDropsDecoratedHeadWithEffects() throws Exception {
        // Each placeholder is used once, so one lore check covers them all. yyyy makes the
        // datetime the year alone.
        configure("head.lore", List.of("%head_player_uuid%", "%head_killer% %head_weapon% %head_death_cause%",
                        "%head_world% %head_coordinates% xp %head_xp% #%head_id% %head_datetime%"),
                "head.datetime_format", "yyyy", "broadcast.enabled", true,
                "effects.lightning.enabled", true, "effects.sound.enabled", true,
                "effects.glowing.enabled", true, "effects.glowing.color", "red",
                "effects.particles.enabled", true, "effects.particles.type", "flame");
        String uuid = Bukkit.getPlayerExact("Steve").getUniqueId().toString();
        // The weapon placeholder takes the held item's name, which is printed without its colour
        // as Excalibur.
        run("hold Alex DIAMOND_SWORD &bExcalibur");

        String died = run("kill Steve by Alex");
        assertTrue(died.contains("[world] lightning at"));
        assertTrue(died.contains("[world] sound entity.player.levelup at"));
        assertTrue(died.contains("[Alex] Steve's head has been dropped !"));
        server.tick(10);
        String items = run("items");
        // Lore lines are printed joined by " | ". The first head gets id 1, the death spot is 0,
        // 64, 0, and the year is taken in UTC.
        assertTrue(items.contains("name=\"Steve's Head\" lore=[" + uuid + " | Alex Excalibur PLAYER | world 0, 64, 0 xp 0 #1 "
                + java.time.Year.now(java.time.ZoneOffset.UTC) + "] owner=Steve"), items);
        assertTrue(items.contains("glowing (team glowingHead, red) particles FLAME"), items);
        assertTrue(Files.readString(dataFile("stats.json").toPath()).contains("\"heads_dropped\": 1"));
        // headDropMetrics is private, so reflection is used to read the counter the drop
        // incremented.
        Field metrics = HeadDropPlugin.class.getDeclaredField("headDropMetrics");
        metrics.setAccessible(true);
        assertEquals(1, ((MetricsManager) metrics.get(plugin)).getTotalHeadsDropped());

        // A one-second despawn means the head is there at once and gone after 25 ticks, a little
        // over the 20 ticks in a second.
        configure("head.despawn_time", 1);
        run("kill Alex");
        assertTrue(run("items").contains("Alex's Head"));
        server.tick(25);
        assertFalse(run("items").contains("Alex's Head"));
    }

    @Test
    void killerWeaponAndCauseFollowTheDeath() throws Exception {
        configure("head.lore", List.of("%head_killer%/%head_weapon%/%head_death_cause%/%head_id%"));
        // The id rises by one per drop, from 1 to 5. An unarmed player killer gives Fist, and a
        // mob gives its name as both killer and weapon.
        assertTrue(killAndPickUp(" by Alex").contains("lore=[Alex/Fist/PLAYER/1]"));
        assertTrue(killAndPickUp(" by ZOMBIE").contains("lore=[Zombie/Zombie/ENTITY_ATTACK/2]"));
        // A shot gives the projectile as the weapon and PROJECTILE as the cause.
        assertTrue(killAndPickUp(" by SKELETON with ARROW").contains("lore=[Skeleton/Arrow/PROJECTILE/3]"));
        assertTrue(killAndPickUp(" LAVA").contains("lore=[Lava/Lava/LAVA/4]"));
        // A death with no killer or cause named falls back to Environment and UNKNOWN.
        assertTrue(killAndPickUp("").contains("lore=[Environment/Environment/UNKNOWN/5]"));
    }

    @Test
    void dropRulesDecideWhetherAHeadDrops() throws Exception {
        String none = "Steve picked up nothing";
        configure("drop.mode", "pvp");
        // pvp mode drops only for a player killer, and pve drops only for other deaths.
        assertTrue(killAndPickUp("").contains(none));
        assertFalse(killAndPickUp(" by Alex").contains(none));
        configure("drop.mode", "pve");
        assertTrue(killAndPickUp(" by Alex").contains(none));
        assertFalse(killAndPickUp(" by ZOMBIE").contains(none));
        configure("drop.mode", "all", "drop.chance", 0.0);
        assertTrue(killAndPickUp("").contains(none));
        // The banned entry is upper-case, yet it still stops drops in world_nether.
        configure("drop.chance", 1.0, "drop.banned_worlds", List.of("WORLD_NETHER"));
        run("tp Steve world_nether 0 64 0");
        assertTrue(killAndPickUp("").contains(none));
        run("tp Steve world 0 64 0", "effect Steve invisibility");
        configure("drop.prevent_when_invisible", true);
        // Invisibility blocks the drop once prevent_when_invisible is on.
        assertTrue(killAndPickUp("").contains(none));
        configure("drop.prevent_when_invisible", false, "drop.max_per_player", 0);
        assertTrue(killAndPickUp("").contains(none));
        // Two heads have dropped so far.
        configure("drop.max_per_player", 3);
        // With a limit of 3 after two drops, one more head drops and the next death is refused.
        assertFalse(killAndPickUp("").contains(none));
        assertTrue(killAndPickUp("").contains(none));
    }

    @Test
    void blockPlacementPutsSkullAtDeathSpotOrFallsBack() throws Exception {
        // Block placement puts the skull at the death spot facing south and keeps its name. The
        // particles go on the block, and no item is dropped.
        configure("drop.placement", "block", "effects.particles.enabled", true);
        run("kill Steve");
        server.tick(10);
        String block = run("block world 0 64 0");
        assertTrue(block.contains("PLAYER_HEAD rotation=SOUTH owner=Steve"), block);
        assertTrue(block.contains("saved_name=\"Steve's Head\""), block);
        assertTrue(block.contains("particles SMOKE"), block);
        assertTrue(run("items").contains("[items] none"));

        // With no search radius and Steve at height 100, placement fails and the head falls back
        // to an item.
        configure("drop.placement_search_radius", 0);
        run("tp Steve world 0 100 0");
        assertTrue(killAndPickUp("").contains("Steve picked up PLAYER_HEAD"));
        // Without the fallback, nothing drops and nothing is broadcast, even though broadcast is
        // on.
        configure("drop.placement_fallback_to_item", false, "broadcast.enabled", true);
        assertFalse(run("kill Steve").contains("has been dropped"));
        assertTrue(run("pickup Steve").contains("Steve picked up nothing"));
    }

    @Test
    void pickupStopsGlowAndParticles() throws Exception {
        configure("effects.glowing.enabled", true, "effects.particles.enabled", true);
        List<Item> picked = new ArrayList<>();
        // A MONITOR listener records the picked-up entity after the other handlers, so its glow
        // can be checked afterwards.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onPickup(EntityPickupItemEvent event) {
                picked.add(event.getItem());
            }
        }, plugin);
        run("kill Steve");
        server.tick(10);
        assertTrue(run("items").contains("glowing (team glowingHead, white) particles SMOKE"));
        run("pickup Steve");
        assertFalse(picked.get(0).isGlowing());
        // Pickup also takes the entity out of the glowingHead team.
        assertTrue(Bukkit.getScoreboardManager().getMainScoreboard().getTeam("glowingHead").getEntries().isEmpty());
    }

    @Test
    void anvilRenameIsBlockedAwayFromTheHeadName() throws Exception {
        configure("head.disable_rename_in_anvil", true);
        killAndPickUp("");
        // A rename that drops the fixed "'s Head" part of the name is blocked, while one that
        // keeps it is allowed.
        assertTrue(run("anvil Steve Bobby").contains("[anvil] no result"));
        assertTrue(run("anvil Steve Bob's Head").contains("[anvil] result: Bob's Head"));
    }

    @Test
    void placedHeadGivesBackNameAndLoreWhenRemoved() throws Exception {
        // The &7 code colours the first line, and the restored item prints it without the code.
        configure("head.lore", List.of("&7Killed at %head_coordinates%", "second"));
        String restored = "PLAYER_HEAD x1 name=\"Steve's Head\" lore=[Killed at 0, 64, 0 | second] owner=Steve";
        killAndPickUp("");
        // Breaking, an explosion and a piston push each give back the item with the same name and
        // lore.
        run("place Steve 2 64 2", "break Steve 2 64 2");
        assertTrue(run("pickup Steve").contains(restored));
        run("place Steve 2 64 2", "explode world 2 64 2");
        assertTrue(run("pickup Steve").contains(restored));
        run("place Steve 2 64 2", "push world 2 64 2");
        assertTrue(run("pickup Steve").contains(restored));

        // A creative-mode break drops nothing.
        run("place Steve 2 64 2", "gamemode creative Steve", "break Steve 2 64 2");
        assertTrue(run("pickup Steve").contains("Steve picked up nothing"));
    }
}
