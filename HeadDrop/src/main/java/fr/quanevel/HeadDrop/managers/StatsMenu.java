/*
 * Builds and runs a paged chest menu of per-player head-drop statistics read from stats.json in
 * the plugin data folder, plus a one-row view for a single player. Each call to open parses the
 * whole JSON array again, sorts the entries in the viewer's chosen order, totals global figures
 * and fills one page with skulls, sort buttons and page controls. The click listener cancels every
 * click in either menu, which it recognizes by title, and turns clicks on control slots into a new
 * sort or page followed by another call to open. Per-player page and sort choices live in two maps
 * keyed by UUID, while currentSort is a single shared field that open and the click handler load
 * from the acting player's entry before anything reads it.
 */
package fr.quanevel.HeadDrop.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.quanevel.HeadDrop.HeadDropPlugin;
import fr.quanevel.HeadDrop.config.HeadUtils;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatsMenu implements Listener {

    private static final String INVENTORY_TITLE = ChatColor.GOLD.toString() + ChatColor.BOLD + "Head Drop Stats";
    private static final String SINGLE_STATS_TITLE_PREFIX = ChatColor.GOLD.toString() + ChatColor.BOLD + "Stats of ";
    /**
     * 45 fills the top five rows (slots 0-44) and leaves the bottom row for controls; open and the
     * click handler both divide by it to count pages, so both counts stay in step.
     */
    private static final int ITEMS_PER_PAGE = 45;

    private final File statsFile;
    /**
     * Page last shown to each viewer, stored by open after clamping and read by the click handler
     * to step back or forward; an absent entry counts as page 1.
     */
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    /**
     * Shared by all viewers: the sort comparator and createSortButton read it, so open and the
     * click handler must set it from playerSorts for the acting player first.
     */
    private SortType currentSort = SortType.COUNT_DESC;
    /**
     * Chosen sort order per viewer; an absent entry means COUNT_DESC.
     */
    private final Map<UUID, SortType> playerSorts = new HashMap<>();
    /**
     * Both values are captured once in the constructor, so formatDateTime uses whatever the plugin
     * returned at construction time.
     */
    private final String datetimeFormat;
    private final String datetimeTimezone;

    public StatsMenu(HeadDropPlugin plugin) {
        this.statsFile = new File(plugin.getDataFolder(), "stats.json");
        this.datetimeFormat = plugin.getDatetimeFormat();
        this.datetimeTimezone = plugin.getDatetimeTimezone();
    }

    /**
     * Integer division truncates and only the largest whole unit is shown. For example, 90,000 ms
     * gives "1 minute ago" and 172,800,000 ms gives "2 days ago". A gap under one second, or a
     * negative one such as a timestamp ahead of the clock, gives "Just now".
     */
    private static String formatElapsedTime(long millis) {
        if (millis < 1000) {
            return "Just now";
        }
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        // Each unit is derived from the one below it, and the first nonzero one wins: 3,700,000 ms
        // gives 3700 s, 61 min and 1 h, so the result is "1 hour ago".
        if (days > 0) {
            return days + " day" + (days > 1 ? "s" : "") + " ago";
        } else if (hours > 0) {
            return hours + " hour" + (hours > 1 ? "s" : "") + " ago";
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes > 1 ? "s" : "") + " ago";
        } else {
            return seconds + " second" + (seconds > 1 ? "s" : "") + " ago";
        }
    }

    /**
     * Formate un timestamp selon le format et le fuseau horaire configurés
     * 
     * @param timestamp Timestamp en millisecondes
     * @return Date/heure formatée, ou "N/A" si le timestamp vaut 0
     */
    private String formatDateTime(long timestamp) {
        // Callers pass 0 when an entry has no last_drop, so a missing drop prints "N/A" and never
        // a date near the start of the epoch.
        if (timestamp == 0) {
            return "N/A";
        }
        
        try {
            // A null or empty configured pattern falls back to day-first order; a malformed
            // pattern makes this constructor throw IllegalArgumentException, which the outer catch
            // handles.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                datetimeFormat != null && !datetimeFormat.isEmpty() 
                    ? datetimeFormat 
                    : "dd/MM/yyyy HH:mm:ss"
            );
            
            // The word "server" in any case, a null value or an empty value all select the JVM
            // default zone.
            if (datetimeTimezone != null && !datetimeTimezone.isEmpty() && !datetimeTimezone.equalsIgnoreCase("server")) {
                try {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognize instead of
                    // throwing, so an unknown zone name prints GMT times.
                    dateFormat.setTimeZone(TimeZone.getTimeZone(datetimeTimezone));
                } catch (Exception e) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
            } else {
                dateFormat.setTimeZone(TimeZone.getDefault());
            }
            
            return dateFormat.format(new Date(timestamp));
        } catch (IllegalArgumentException e) {
            // The fallback uses the same default pattern but pins the zone to UTC, whatever
            // timezone was configured.
            SimpleDateFormat defaultFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            defaultFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return defaultFormat.format(new Date(timestamp));
        }
    }

    public void open(Player viewer, int page) {
        // This is a 54-slot menu. Slots 0-44 hold one page of heads, slot 45 holds global stats,
        // slots 48-50 hold the sort buttons, 51-52 previous and next, and 53 the page indicator.
        Inventory inv = Bukkit.createInventory(null, 54, INVENTORY_TITLE);
        // Loads this viewer's order into the shared field before the comparator and the sort
        // buttons read it.
        currentSort = playerSorts.getOrDefault(viewer.getUniqueId(), SortType.COUNT_DESC);

        // With no stats file the viewer gets an empty menu, and no page is recorded for them.
        if (!statsFile.exists()) {
            viewer.openInventory(inv);
            return;
        }

        JsonArray statsArray;
        try (FileReader reader = new FileReader(statsFile)) {
            statsArray = JsonParser.parseReader(reader).getAsJsonArray();
        } catch (Exception e) {
            viewer.sendMessage(ChatColor.RED + "Error loading stats");
            e.printStackTrace();
            return;
        }

        // Returning here also means totalPages below is always at least 1.
        if (statsArray.size() == 0) {
            viewer.sendMessage(ChatColor.RED + "No statistics to display");
            return;
        }

        List<JsonObject> statsList = new ArrayList<>();
        for (int i = 0; i < statsArray.size(); i++) {
            statsList.add(statsArray.get(i).getAsJsonObject());
        }

        // A missing heads_dropped compares as 0 and a missing name as an empty string. Count
        // orders break ties by name, case-insensitively and ascending in both directions: two
        // players with 5 heads named "alex" and "Bob" list alex first under COUNT_DESC and under
        // COUNT_ASC.
        statsList.sort((a, b) -> {
            switch (currentSort) {
                case COUNT_DESC:
                    int result = Integer.compare(
                            b.has("heads_dropped") ? b.get("heads_dropped").getAsInt() : 0,
                            a.has("heads_dropped") ? a.get("heads_dropped").getAsInt() : 0
                    );
                    if (result == 0) {
                        String nameA = a.has("name") ? a.get("name").getAsString() : "";
                        String nameB = b.has("name") ? b.get("name").getAsString() : "";
                        result = nameA.compareToIgnoreCase(nameB);
                    }
                    return result;
                case COUNT_ASC:
                    result = Integer.compare(
                            a.has("heads_dropped") ? a.get("heads_dropped").getAsInt() : 0,
                            b.has("heads_dropped") ? b.get("heads_dropped").getAsInt() : 0
                    );
                    if (result == 0) {
                        String nameA = a.has("name") ? a.get("name").getAsString() : "";
                        String nameB = b.has("name") ? b.get("name").getAsString() : "";
                        result = nameA.compareToIgnoreCase(nameB);
                    }
                    return result;
                // Date and name orders have no tiebreak; List.sort is stable, so ties keep their
                // order in the file. Entries with no drop (0) come last under DATE_DESC and first
                // under DATE_ASC.
                case DATE_DESC:
                    return Long.compare(
                            b.has("last_drop") ? b.get("last_drop").getAsLong() : 0,
                            a.has("last_drop") ? a.get("last_drop").getAsLong() : 0
                    );
                case DATE_ASC:
                    return Long.compare(
                            a.has("last_drop") ? a.get("last_drop").getAsLong() : 0,
                            b.has("last_drop") ? b.get("last_drop").getAsLong() : 0
                    );
                case NAME_ASC:
                    return (a.has("name") ? a.get("name").getAsString() : "")
                            .compareToIgnoreCase(b.has("name") ? b.get("name").getAsString() : "");
                case NAME_DESC:
                    return (b.has("name") ? b.get("name").getAsString() : "")
                            .compareToIgnoreCase(a.has("name") ? a.get("name").getAsString() : "");
                default:
                    return 0;
            }
        });

        // Global figures cover every entry, not just the current page.
        int totalPlayers = statsList.size();
        int totalHeadsDropped = 0;
        long latestDrop = 0;
        long oldestDrop = Long.MAX_VALUE;
        String latestDropName = "N/A";
        String oldestDropName = "N/A";

        for (JsonObject obj : statsList) {
            int count = obj.has("heads_dropped") ? obj.get("heads_dropped").getAsInt() : 0;
            long lastDropMillis = obj.has("last_drop") ? obj.get("last_drop").getAsLong() : 0;
            String name = obj.has("name") ? obj.get("name").getAsString() : "Unknown";

            totalHeadsDropped += count;
            
            // latestDrop starts at 0, so entries with no drop can never become the latest; the
            // strict comparison keeps the first entry in sorted order when timestamps are equal.
            if (lastDropMillis > latestDrop) {
                latestDrop = lastDropMillis;
                latestDropName = name;
            }
            // Zero is skipped so players who never dropped a head are not named oldest; if no
            // entry has a drop, both names stay "N/A".
            if (lastDropMillis < oldestDrop && lastDropMillis != 0) {
                oldestDrop = lastDropMillis;
                oldestDropName = name;
            }
        }

        ItemStack globalStatsItem = new ItemStack(Material.NETHER_STAR, 1);
        ItemMeta globalMeta = globalStatsItem.getItemMeta();
        if (globalMeta != null) {
            globalMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Global Stats");
            globalMeta.setLore(Arrays.asList(
                    ChatColor.AQUA + "» " + ChatColor.WHITE + "Total Heads Dropped : " + ChatColor.GREEN + totalHeadsDropped,
                    ChatColor.AQUA + "» " + ChatColor.WHITE + "Unique Players : " + ChatColor.YELLOW + totalPlayers,
                    ChatColor.AQUA + "» " + ChatColor.WHITE + "Most Recent Drop : " + ChatColor.GOLD + latestDropName,
                    ChatColor.AQUA + "» " + ChatColor.WHITE + "Oldest Drop : " + ChatColor.GOLD + oldestDropName
            ));
            globalStatsItem.setItemMeta(globalMeta);
        }
        inv.setItem(45, globalStatsItem);

        // For example, 100 entries give ceil(100 / 45) = 3 pages, and page 3 covers indexes 90-99.
        // A requested page outside 1..totalPages is clamped, so a page that is too high shows the
        // last page.
        int totalPages = (int) Math.ceil((double) totalPlayers / ITEMS_PER_PAGE);
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, totalPlayers);

        // Kept separate from i so that every page fills slots from 0, whatever its start index.
        int index = 0;
        for (int i = startIndex; i < endIndex; i++) {
            JsonObject obj = statsList.get(i);
            // uuid is read without a default, so each entry shown must carry a string that
            // UUID.fromString accepts, or it throws.
            String uuidStr = obj.get("uuid").getAsString();
            String name = obj.has("name") ? obj.get("name").getAsString() : "Unknown";
            int count = obj.has("heads_dropped") ? obj.get("heads_dropped").getAsInt() : 0;
            long lastDropMillis = obj.has("last_drop") ? obj.get("last_drop").getAsLong() : 0;

            Bukkit.getOfflinePlayer(UUID.fromString(uuidStr));
            // Elapsed time is measured once, when the menu opens, and the lore does not change
            // while the menu stays open.
            String elapsedTime = lastDropMillis == 0 ? "Never" : formatElapsedTime(System.currentTimeMillis() - lastDropMillis);
            String lastDropFormatted = formatDateTime(lastDropMillis);

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD, 1);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            if (meta != null) {
                HeadUtils.applySkinTexture(meta, UUID.fromString(uuidStr));
                meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + name);
                
                meta.setLore(Arrays.asList(
                        ChatColor.AQUA + "» " + ChatColor.WHITE + "Heads Dropped : " + ChatColor.GREEN + count,
                        ChatColor.AQUA + "» " + ChatColor.WHITE + "Last Drop : " + ChatColor.YELLOW + elapsedTime,
                        ChatColor.GRAY + "  " + lastDropFormatted
                ));
                skull.setItemMeta(meta);
            }
            inv.setItem(index++, skull);
        }

        // Slots 46 and 47 stay empty between the global stats item and the sort buttons.
        inv.setItem(46, null);
        inv.setItem(47, null);

        // Each button gets its ascending and descending pair and shows as active when currentSort
        // is either one.
        inv.setItem(48, createSortButton(Material.FEATHER, "Heads Count",
                SortType.COUNT_ASC, SortType.COUNT_DESC));
        inv.setItem(49, createSortButton(Material.CLOCK, "Last Drop",
                SortType.DATE_ASC, SortType.DATE_DESC));
        inv.setItem(50, createSortButton(Material.NAME_TAG, "Name",
                SortType.NAME_ASC, SortType.NAME_DESC));
        // Arrows appear only when a page exists in that direction, so at the first and last pages
        // those slots stay empty and clicks on them are ignored.
        if (page > 1) inv.setItem(51, createNavButton(Material.ARROW, ChatColor.GREEN + "« Previous page"));
        if (page < totalPages) inv.setItem(52, createNavButton(Material.ARROW, ChatColor.GREEN + "Next page »"));

        ItemStack pageIndicator = new ItemStack(Material.PAPER);
        ItemMeta pageMeta = pageIndicator.getItemMeta();
        if (pageMeta != null) {
            pageMeta.setDisplayName(ChatColor.GREEN + "Page " + page + "/" + totalPages);
            pageIndicator.setItemMeta(pageMeta);
        }
        inv.setItem(53, pageIndicator);

        // Stores the clamped page, so the click handler steps from the page actually shown.
        playerPages.put(viewer.getUniqueId(), page);
        viewer.openInventory(inv);
    }

    /**
     * Builds one sort button from the shared currentSort, which means it is only meaningful after
     * open has set that field. An up or down arrow in the name shows the active direction,
     * inactive buttons get a plain white name, and the lore tells which order a click will choose.
     */
    private ItemStack createSortButton(Material material, String baseName,
                                       SortType asc, SortType desc) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        boolean isActive = (currentSort == asc || currentSort == desc);
        String displayName;
        List<String> lore;

        if (currentSort == asc) {
            displayName = ChatColor.GREEN + "" + ChatColor.BOLD + baseName + " ⬆";
            lore = Arrays.asList(
                    ChatColor.AQUA + "» " + ChatColor.WHITE + "Sort players by " + ChatColor.YELLOW + baseName.toLowerCase() + ChatColor.WHITE + " ascending",
                    ChatColor.GRAY + "" + ChatColor.ITALIC + "Click to toggle descending order"
            );
        } else if (currentSort == desc) {
            displayName = ChatColor.GREEN + "" + ChatColor.BOLD + baseName + " ⬇";
            lore = Arrays.asList(
                    ChatColor.AQUA + "» " + ChatColor.WHITE + "Sort players by " + ChatColor.YELLOW + baseName.toLowerCase() + ChatColor.WHITE + " descending",
                    ChatColor.GRAY + "" + ChatColor.ITALIC + "Click to toggle ascending order"
            );
        } else {
            displayName = ChatColor.WHITE + baseName;
            lore = Collections.singletonList(ChatColor.GRAY + "Click to sort by " + baseName.toLowerCase());
        }

        meta.setDisplayName(displayName);
        meta.setLore(lore);

        // The hidden Unbreaking enchant gives the active button the enchanted glint, and
        // HIDE_ENCHANTS keeps its line out of the tooltip.
        if (isActive) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        } else {
            meta.removeEnchant(Enchantment.UNBREAKING);
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createNavButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Both menus are recognized only by their title strings, so any other inventory with the
        // same title or prefix is locked as well.
        if (!event.getView().getTitle().equals(INVENTORY_TITLE) &&
                !event.getView().getTitle().startsWith(SINGLE_STATS_TITLE_PREFIX)) return;

        // Cancelled before any other check, so no item can be taken or placed, even in empty slots
        // or the player's own inventory.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();

        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        if (event.getView().getTitle().equals(INVENTORY_TITLE)) {
            // Raw slots 0-53 are the menu itself; clicks in the player's inventory have higher raw
            // numbers and match no branch.
            int slot = event.getRawSlot();
            int currentPage = playerPages.getOrDefault(player.getUniqueId(), 1);
            currentSort = playerSorts.getOrDefault(player.getUniqueId(), SortType.COUNT_DESC);

            // From COUNT_DESC the order flips to COUNT_ASC, and from any other order, including
            // the date and name orders, it goes to COUNT_DESC, so the first click on an inactive
            // button sorts descending. Every sort change returns to page 1.
            if (slot == 48) {
                if (currentSort == SortType.COUNT_DESC) currentSort = SortType.COUNT_ASC;
                else currentSort = SortType.COUNT_DESC;
                playerSorts.put(player.getUniqueId(), currentSort);
                open(player, 1);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
            else if (slot == 49) {
                if (currentSort == SortType.DATE_DESC) currentSort = SortType.DATE_ASC;
                else currentSort = SortType.DATE_DESC;
                playerSorts.put(player.getUniqueId(), currentSort);
                open(player, 1);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
            else if (slot == 50) {
                if (currentSort == SortType.NAME_DESC) currentSort = SortType.NAME_ASC;
                else currentSort = SortType.NAME_DESC;
                playerSorts.put(player.getUniqueId(), currentSort);
                open(player, 1);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
            else if (slot == 51) {
                // Moves back only from page 2 or later.
                if (currentPage > 1) {
                    open(player, currentPage - 1);
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                }
            }
            else if (slot == 52) {
                // The page count is not stored, so the file is read again to find it. If it cannot
                // be read, the player gets a message and the page stays as it is.
                int totalPlayers = 0;
                try (FileReader reader = new FileReader(statsFile)) {
                    JsonArray statsArray = JsonParser.parseReader(reader).getAsJsonArray();
                    totalPlayers = statsArray.size();
                } catch (Exception e) {
                    player.sendMessage(ChatColor.RED + "Error reading stats");
                    return;
                }
                int totalPages = (int) Math.ceil((double) totalPlayers / ITEMS_PER_PAGE);
                if (currentPage < totalPages) {
                    open(player, currentPage + 1);
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                }
            }
            else if (slot == 53) {
                // Clicking the page indicator does the same as the next-page arrow.
                int totalPlayers = 0;
                try (FileReader reader = new FileReader(statsFile)) {
                    JsonArray statsArray = JsonParser.parseReader(reader).getAsJsonArray();
                    totalPlayers = statsArray.size();
                } catch (Exception e) {
                    player.sendMessage(ChatColor.RED + "Error reading stats");
                    return;
                }
                int totalPages = (int) Math.ceil((double) totalPlayers / ITEMS_PER_PAGE);
                if (currentPage < totalPages) {
                    open(player, currentPage + 1);
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                }
            }
            else if (slot >= 0 && slot < ITEMS_PER_PAGE) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked.getType() == Material.PLAYER_HEAD) {
                    return;
                }
            }
        }
        else if (event.getView().getTitle().startsWith(SINGLE_STATS_TITLE_PREFIX)) {
        }
    }

    /**
     * Drags fire their own event instead of a click event, so both menus cancel them here too.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (e.getView().getTitle().equals(INVENTORY_TITLE) ||
                e.getView().getTitle().startsWith(SINGLE_STATS_TITLE_PREFIX)) {
            e.setCancelled(true);
        }
    }

    /**
     * Shows one player's figures in a single 9-slot row, with the head in the centre slot 4; the
     * title uses the server's name for that UUID.
     */
    public void openSingleStats(Player viewer, UUID uuid) {
        Inventory inv = Bukkit.createInventory(null, 9,
                SINGLE_STATS_TITLE_PREFIX + Bukkit.getOfflinePlayer(uuid).getName());

        if (!statsFile.exists()) {
            viewer.openInventory(inv);
            return;
        }

        JsonArray statsArray;
        try (FileReader reader = new FileReader(statsFile)) {
            statsArray = JsonParser.parseReader(reader).getAsJsonArray();
        } catch (Exception e) {
            viewer.sendMessage(ChatColor.RED + "Error loading stats");
            e.printStackTrace();
            return;
        }

        JsonObject targetStats = null;
        // Linear search by UUID string, so the first matching entry wins.
        for (int i = 0; i < statsArray.size(); i++) {
            JsonObject obj = statsArray.get(i).getAsJsonObject();
            if (obj.has("uuid") && obj.get("uuid").getAsString().equals(uuid.toString())) {
                targetStats = obj;
                break;
            }
        }

        // The single-player menu has not been opened at this point, so this closes whatever
        // inventory the viewer already has open.
        if (targetStats == null) {
            viewer.sendMessage(ChatColor.RED + "No stats found for this player");
            viewer.closeInventory();
            return;
        }

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            HeadUtils.applySkinTexture(skullMeta, uuid);
            skullMeta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + Bukkit.getOfflinePlayer(uuid).getName());

            List<String> lore = new ArrayList<>();
            int count = targetStats.has("heads_dropped") ? targetStats.get("heads_dropped").getAsInt() : 0;
            long lastDrop = targetStats.has("last_drop") ? targetStats.get("last_drop").getAsLong() : 0;
            // Unlike the paged list, this view shows the full date on the Last Drop line and the
            // elapsed time on a separate line.
            String lastDropFormatted = formatDateTime(lastDrop);
            String elapsedTime = lastDrop == 0 ? "Never" : formatElapsedTime(System.currentTimeMillis() - lastDrop);

            lore.add(ChatColor.AQUA + "» " + ChatColor.WHITE + "Heads Dropped : " + ChatColor.GREEN + count);
            lore.add(ChatColor.AQUA + "» " + ChatColor.WHITE + "Last Drop : " + ChatColor.YELLOW + lastDropFormatted);
            lore.add(ChatColor.GRAY + "" + ChatColor.ITALIC + "Time since last drop : " + elapsedTime);

            skullMeta.setLore(lore);
            head.setItemMeta(skullMeta);
        }

        inv.setItem(4, head);

        viewer.openInventory(inv);
    }

    /**
     * Six orders, each pairing a field with a direction; the sort buttons and the click handler
     * switch within a pair (count, date or name) by matching these constants.
     */
    private enum SortType {
        COUNT_DESC("Heads ⬇", Material.FEATHER),
        COUNT_ASC("Heads ⬆", Material.FEATHER),
        DATE_DESC("Last Drop ⬇", Material.CLOCK),
        DATE_ASC("Last Drop ⬆", Material.CLOCK),
        NAME_ASC("Name A→Z", Material.NAME_TAG),
        NAME_DESC("Name Z→A", Material.NAME_TAG);

        private final String displayName;
        private final Material icon;

        SortType(String displayName, Material icon) {
            this.displayName = displayName;
            this.icon = icon;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Material getIcon() {
            return icon;
        }

        public SortType toggle() {
            switch (this) {
                case COUNT_DESC: return COUNT_ASC;
                case COUNT_ASC: return COUNT_DESC;
                case DATE_DESC: return DATE_ASC;
                case DATE_ASC: return DATE_DESC;
                case NAME_ASC: return NAME_DESC;
                case NAME_DESC: return NAME_ASC;
                default: return COUNT_DESC;
            }
        }
    }
}
