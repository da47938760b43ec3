/*
 * Drives the /head command through console lines and checks the printed replies. It covers help,
 * giving a head found by name, the paged and sortable stats menu, the single-player stats view,
 * admin words behind the permission, reload, and tab completion. Commands are issued "as" a
 * player, and the lines that player receives come back prefixed with their name in brackets.
 */
package fr.quanevel.HeadDrop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    /**
     * The usage line printed for an unknown word and for words the console may not run.
     */
    private static final String USAGE = "/head <give|reload|help|stats|listworlds|reset>";

    /** Joins Steve as an op and Alex as a plain player. */
    private void enableWithPlayers() {
        enable();
        // Steve is made op so he holds the admin permission, while Alex has none.
        run("join Steve", "op Steve", "join Alex");
    }

    @Test
    void helpShowsTheClickableCommunityLink() {
        enableWithPlayers();
        String help = run("as Alex head help");
        assertTrue(help.contains("[Alex] Need help with the plugin?"));
        assertTrue(help.contains("[Alex] Join our community on Discord : [Discord] (click: open_url "));
    }

    @Test
    void giveResolvesTheNameThroughMojang() {
        enableWithPlayers();
        // The account line makes the name resolvable. The give finishes later, so its reply is
        // awaited rather than read from run.
        run("account Notch", "as Steve head give Notch Alex");
        assertTrue(awaitOutput("[Steve] You gave the head of Notch to Alex"));
        assertTrue(run("inv Alex").contains("PLAYER_HEAD x1 name=\"Notch's Head\" owner=Notch skin=http://textures.minecraft.net/texture/"));

        // An invalid name and an offline target are rejected before any lookup, so their replies
        // come within the same run.
        assertTrue(run("as Steve head give bad-name! Alex").contains("'bad-name!' is not a valid Minecraft name"));
        assertTrue(run("as Steve head give Notch Ghost").contains("Target player is not online"));
        // A well-formed but unknown name fails only after the lookup, so this reply is awaited
        // too.
        run("as Steve head give Nobody_here Alex");
        assertTrue(awaitOutput("[Steve] Unable to retrieve the head of Nobody_here."));
    }

    @Test
    void statsMenuPagesSortsAndKeepsItsItems() throws Exception {
        // 50 players whose counts rise with their names and whose last drops fall, plus Steve.
        StringJoiner stats = new StringJoiner(",", "[", "]");
        // Counts rise with the index while last_drop falls, so P49 leads by drops and P00 has the
        // largest last_drop of the fifty.
        for (int i = 0; i < 50; i++) {
            String name = String.format("P%02d", i);
            // The name-based UUID an offline-mode server gives a player.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            stats.add("{\"name\":\"" + name + "\",\"uuid\":\"" + uuid + "\",\"heads_dropped\":" + i
                    + ",\"last_drop\":" + (1_000_000 - i) + "}");
        }
        // The data folder does not exist before the first enable, so it is created here to place
        // stats.json ahead of time.
        dataFile("").mkdirs();
        Files.writeString(dataFile("stats.json").toPath(), stats.toString());
        enableWithPlayers();
        // Steve's death gives him one drop, which makes 51 players in the menu.
        run("kill Steve");

        run("as Steve head stats");
        String view = run("view Steve");
        assertTrue(view.contains("[view Steve] 0: PLAYER_HEAD x1 name=\"P49\""), view);
        // 51 entries need two pages. P00, the lowest count, sits at slot 5 of page 2, so a page
        // holds 45 heads.
        assertTrue(view.contains("name=\"Page 1/2\""));
        assertTrue(view.contains("Unique Players : 51"));
        // Slot 47 turns to the next page, and slot 46 goes back to the previous one.
        run("click Steve 47");
        view = run("view Steve");
        assertTrue(view.contains("name=\"Page 2/2\""));
        assertTrue(view.contains("[view Steve] 5: PLAYER_HEAD x1 name=\"P00\""), view);
        run("click Steve 46");
        assertTrue(run("view Steve").contains("name=\"Page 1/2\""));
        run("as Steve head stats 2");
        assertTrue(run("view Steve").contains("name=\"Page 2/2\""));

        // Each click on slot 50 changes the order: the first brings P00 to the top, the second
        // brings Steve, whose drop is the newest.
        run("click Steve 50");
        assertTrue(run("view Steve").contains("[view Steve] 0: PLAYER_HEAD x1 name=\"P00\""));
        run("click Steve 50");
        assertTrue(run("view Steve").contains("[view Steve] 0: PLAYER_HEAD x1 name=\"Steve\""));
        // Steve's head gets its owner and skin only after his profile loads, so this polls for up
        // to ten seconds.
        assertTrue(server.tickUntil(() -> run("view Steve").contains("owner=Steve skin=http://textures.minecraft.net/"), 10_000));
        // Slot 49 also changes the order, and two clicks from the Steve-first order bring P49 back
        // to the top.
        run("click Steve 49");
        assertTrue(run("view Steve").contains("[view Steve] 0: PLAYER_HEAD x1 name=\"Steve\""));
        run("click Steve 49");
        assertTrue(run("view Steve").contains("[view Steve] 0: PLAYER_HEAD x1 name=\"P49\""));
        // Clicks on menu items are cancelled, so no head lands in the inventory.
        assertTrue(run("click Steve 0").contains("cancelled"));
        assertTrue(run("inv Steve").contains("empty"));

        // Newest first again; the sort outlives the menu, not the player's session.
        run("click Steve 49", "close Steve", "as Steve head stats");
        assertTrue(run("view Steve").contains("[view Steve] 0: PLAYER_HEAD x1 name=\"Steve\""));
        run("quit Steve", "join Steve", "as Steve head stats");
        assertTrue(run("view Steve").contains("[view Steve] 0: PLAYER_HEAD x1 name=\"P49\""));
    }

    @Test
    void statsWordsAnswerEachCase() throws Exception {
        enableWithPlayers();
        run("kill Steve");
        // Naming a player opens that player's own stats instead of the ranking.
        run("as Alex head stats Steve");
        String single = run("view Alex");
        assertTrue(single.contains("[view Alex] Stats of Steve"));
        assertTrue(single.contains("» Heads Dropped : 1"));
        assertTrue(run("as Alex head stats Nobody").contains("[Alex] No stats found for this player"));
        // With two extra words, the reply is the page-number error.
        assertTrue(run("as Alex head stats x y").contains("[Alex] Page number must be a valid integer"));
        assertTrue(run("head stats").contains("Only players can use this command"));

        // configure also reloads the running plugin, so the switch applies at once.
        configure("commands.stats.enabled", false);
        assertTrue(run("as Alex head stats").contains("[Alex] The stats command is disabled."));
    }

    @Test
    void adminWordsNeedThePermission() throws Exception {
        enableWithPlayers();
        run("kill Steve");
        assertTrue(run("as Alex head listworlds").contains("[Alex] You do not have permission to use this command."));
        // An unknown word answers with the usage line.
        assertTrue(run("as Steve head foo").contains(USAGE));
        assertTrue(run("as Steve head reset Steve").contains("[Steve] Successfully reset head drop count for Steve"));
        // Alex is online but has never dropped a head, unlike Steve, who was just killed.
        assertTrue(run("as Steve head reset Alex").contains("[Steve] No stats found for Alex"));
        assertTrue(run("as Steve head reset Ghost").contains("[Steve] Player not found or not online"));

        String console = run("head reload");
        // The console is refused reload and is also shown the usage line.
        assertTrue(console.contains("This command can only be executed by a player") && console.contains(USAGE));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("head.name", "Head of %head_player%");
        // The file is edited on disk directly, so only the reload below can bring in the new name.
        config.save(dataFile("config.yml"));
        assertTrue(run("as Steve head reload").contains("[Steve] Configuration reloaded successfully !"));
        run("kill Alex");
        assertTrue(run("items").contains("name=\"Head of Alex\""));
    }

    @Test
    void tabCompletionOffersAdminWordsOnlyWithThePermission() {
        enableWithPlayers();
        // Steve, who has the permission, gets all six words, while Alex gets only help and stats.
        assertTrue(run("tab Steve head ").contains("[help, stats, give, reload, reset, listworlds]"));
        assertTrue(run("tab Alex head ").contains("[help, stats]"));
        // The third argument of give completes online player names, here Alex for the prefix "a",
        // but only for a player allowed to give.
        assertTrue(run("tab Steve head give Notch a").contains("[Alex]"));
        assertFalse(run("tab Alex head give Notch a").contains("[Alex]"));
    }
}
