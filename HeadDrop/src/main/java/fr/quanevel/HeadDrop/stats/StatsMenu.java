/*
 * Builds and drives a chest GUI that shows every stats entry with a UUID as a player head, sorted
 * and paged per viewer, plus a nine-slot view of one player's stats. open takes a fresh snapshot
 * from StatsManager, filters and sorts it with the viewer's SortType, fills up to 45 head slots
 * for the requested page and the control row, then records the page. Clicks on menus marked by
 * Holder are cancelled and routed to cycleSort or open, which rebuild the whole inventory.
 * playerPages is cleared when such a menu closes or the player quits; playerSorts is cleared only
 * on quit, so a chosen sort survives reopening the menu.
 */
package fr.quanevel.HeadDrop.stats;

import com.google.gson.JsonObject;

import fr.quanevel.HeadDrop.HeadDropPlugin;
import fr.quanevel.HeadDrop.utils.DateFormatter;
import fr.quanevel.HeadDrop.utils.MojangProfileService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Paginated stats GUI.
 *
 * <p>Layout: 45 slots of player heads + a bottom row with Global Stats (45),
 * Previous (46), Next (47), plus count sort (48), date sort (49), name sort (50),
 * and a page indicator (53).
 *
 * <p>Page and sort state is tracked per viewer.
 */
public class StatsMenu implements Listener {

    private static final String LIST_TITLE = ChatColor.GOLD.toString() + ChatColor.BOLD + "Head Drop Stats";
    private static final String SINGLE_TITLE_PREFIX = ChatColor.GOLD.toString() + ChatColor.BOLD + "Stats of ";
    /**
     * Equals the number of slots above the control row (0 to 44), so the page count is the entry
     * count divided by 45, rounded up.
     */
    private static final int ITEMS_PER_PAGE = 45;

    /**
     * These are raw top-inventory indexes compared against getRawSlot in onInventoryClick; slots
     * 51 and 52 are left empty.
     */
    private static final int SLOT_GLOBAL_INFO = 45;
    private static final int SLOT_PREV_PAGE = 46;
    private static final int SLOT_NEXT_PAGE = 47;
    private static final int SLOT_SORT_COUNT = 48;
    private static final int SLOT_SORT_DATE = 49;
    private static final int SLOT_SORT_NAME = 50;
    private static final int SLOT_PAGE_INDICATOR = 53;

    /**
     * InventoryHolder used to identify our menus. Two flavours: list view and
     * single-player stats view.
     */
    private static final class Holder implements InventoryHolder {
        enum Kind { LIST, SINGLE }
        final Kind kind;
        Holder(Kind kind) { this.kind = kind; }

        /**
         * The menus are recognised only by an instanceof check on getHolder, so nothing calls this
         * method and it throws rather than return a value.
         */
        @Override public Inventory getInventory() {
            throw new UnsupportedOperationException("Holder is a marker only");
        }
    }

    private enum SortType {
        COUNT_DESC, COUNT_ASC, DATE_DESC, DATE_ASC, NAME_ASC, NAME_DESC
    }

    private final HeadDropPlugin plugin;
    private final StatsManager statsManager;
    /**
     * Last page opened by each viewer, read by the click handler to work out previous and next; a
     * missing entry is treated as page 1.
     */
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();
    /**
     * Chosen sort per viewer; a missing entry means COUNT_DESC both here in open and in cycleSort.
     */
    private final Map<UUID, SortType> playerSorts = new ConcurrentHashMap<>();

    public StatsMenu(HeadDropPlugin plugin) {
        this.plugin = plugin;
        this.statsManager = plugin.getStatsManager();
    }

    private String datetimeFormat() { return plugin.getDatetimeFormat(); }
    private String datetimeTimezone() { return plugin.getDatetimeTimezone(); }

    public void open(Player viewer, int page) {
        UUID viewerId = viewer.getUniqueId();
        SortType sort = playerSorts.getOrDefault(viewerId, SortType.COUNT_DESC);

        Inventory inv = Bukkit.createInventory(new Holder(Holder.Kind.LIST), 54, LIST_TITLE);

        // Each call takes a new snapshot, so counts and page totals reflect the data at the moment
        // the menu is rebuilt.
        List<JsonObject> statsList = collectStats(statsManager.snapshotStats());
        statsList.sort(comparatorFor(sort));

        // Global totals are computed over the whole filtered list, not just the entries on the
        // current page.
        renderGlobalStats(inv, statsList);

        int totalPlayers = statsList.size();
        // For 46 entries, ceil(46 / 45.0) gives 2 pages; with no entries the ceiling is 0 and
        // Math.max keeps it at 1 so page 1 still renders.
        int totalPages = Math.max(1, (int) Math.ceil(totalPlayers / (double) ITEMS_PER_PAGE));

        // Clamps out-of-range requests, so asking for page 5 when only 2 exist shows page 2 and
        // stores 2.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // On page 2 with 46 entries, startIndex is 45 and endIndex is min(90, 46) = 46, so one
        // head is drawn.
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, totalPlayers);

        // The slot counter restarts at 0 on every page while i walks the sorted list, so each page
        // fills from the top-left.
        for (int i = startIndex, slot = 0; i < endIndex; i++, slot++) {
            renderPlayerHead(inv, slot, statsList.get(i), viewer);
        }

        // The arrows are omitted on the first and last page; the click handler ignores clicks on
        // empty slots, so those positions do nothing.
        if (page > 1) {
            inv.setItem(SLOT_PREV_PAGE, navButton(Material.ARROW, ChatColor.GREEN + "« Previous page"));
        }
        if (page < totalPages) {
            inv.setItem(SLOT_NEXT_PAGE, navButton(Material.ARROW, ChatColor.GREEN + "Next page »"));
        }

        // sortButton takes the ascending type before the descending one, unlike cycleSort, which
        // takes the type to switch to first.
        inv.setItem(SLOT_SORT_COUNT, sortButton(Material.FEATHER, "Heads Count",
            SortType.COUNT_ASC, SortType.COUNT_DESC, sort));
        inv.setItem(SLOT_SORT_DATE, sortButton(Material.CLOCK, "Last Drop",
            SortType.DATE_ASC, SortType.DATE_DESC, sort));
        inv.setItem(SLOT_SORT_NAME, sortButton(Material.NAME_TAG, "Name",
            SortType.NAME_ASC, SortType.NAME_DESC, sort));

        ItemStack pageIndicator = new ItemStack(Material.PAPER);
        ItemMeta pageMeta = pageIndicator.getItemMeta();
        if (pageMeta != null) {
            pageMeta.setDisplayName(ChatColor.GREEN + "Page " + page + "/" + totalPages);
            pageIndicator.setItemMeta(pageMeta);
        }
        inv.setItem(SLOT_PAGE_INDICATOR, pageIndicator);

        // Opening fires a close event for the previous menu, which clears the page; store it afterwards.
        viewer.openInventory(inv);
        playerPages.put(viewerId, page);
    }

    public void openSingleStats(Player viewer, UUID uuid) {
        // When there is no record, the viewer gets a chat message and no inventory is opened.
        JsonObject targetStats = statsManager.getPlayerStats(uuid);
        if (targetStats == null) {
            viewer.sendMessage(ChatColor.RED + "No stats found for this player");
            return;
        }

        // The resolved name is used in both the title and the head, so they always match.
        String resolvedName = displayNameOf(uuid);
        Inventory inv = Bukkit.createInventory(new Holder(Holder.Kind.SINGLE),
            9, SINGLE_TITLE_PREFIX + resolvedName);

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + resolvedName);

            int count = StatsJson.dropped(targetStats);
            long lastDrop = StatsJson.lastDrop(targetStats);

            String lastDropFormatted = DateFormatter.formatDateTime(
                lastDrop, datetimeFormat(), datetimeTimezone());
            // A lastDrop of 0 is read as no drop ever recorded; the elapsed text becomes "Never",
            // but the formatted date is still built from 0.
            String elapsedTime = lastDrop == 0
                ? "Never"
                : DateFormatter.formatElapsedTime(System.currentTimeMillis() - lastDrop);

            skullMeta.setLore(Arrays.asList(
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Heads Dropped : " + ChatColor.GREEN + count,
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Last Drop : " + ChatColor.YELLOW + lastDropFormatted,
                ChatColor.GRAY + "" + ChatColor.ITALIC + "Time since last drop : " + elapsedTime
            ));
            head.setItemMeta(skullMeta);
        }
        // Slot 4 is the middle of the nine-slot row; the same slot and item go to the skin service
        // so it can target the placed head.
        inv.setItem(4, head);
        MojangProfileService.applySkinToInventory(inv, 4, head, uuid, viewer);
        viewer.openInventory(inv);
    }

    /**
     * Keeps only entries whose uuid is non-null; the order of the snapshot is preserved until open
     * sorts the copy.
     */
    private List<JsonObject> collectStats(List<JsonObject> snapshot) {
        List<JsonObject> list = new ArrayList<>(snapshot.size());
        for (JsonObject obj : snapshot) {
            if (StatsJson.uuid(obj) != null) list.add(obj);
        }
        return list;
    }

    private void renderGlobalStats(Inventory inv, List<JsonObject> statsList) {
        int totalPlayers = statsList.size();
        int totalHeadsDropped = 0;
        // latestDrop starts at 0 and oldestDrop at Long.MAX_VALUE, so the first real timestamp
        // replaces each; if no entry has a drop, both names stay "N/A".
        long latestDrop = 0;
        long oldestDrop = Long.MAX_VALUE;
        String latestDropName = "N/A";
        String oldestDropName = "N/A";

        for (JsonObject obj : statsList) {
            int count = StatsJson.dropped(obj);
            long lastDropMillis = StatsJson.lastDrop(obj);
            String name = StatsJson.name(obj).isEmpty() ? "Unknown" : StatsJson.name(obj);

            totalHeadsDropped += count;
            // Strict comparison means that on equal timestamps the first entry in sorted order
            // keeps the "Most Recent" title.
            if (lastDropMillis > latestDrop) {
                latestDrop = lastDropMillis;
                latestDropName = name;
            }
            // Zero timestamps are excluded here, otherwise a player who never dropped a head would
            // always count as the oldest drop.
            if (lastDropMillis < oldestDrop && lastDropMillis != 0) {
                oldestDrop = lastDropMillis;
                oldestDropName = name;
            }
        }

        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "Global Stats");
            meta.setLore(Arrays.asList(
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Total Heads Dropped : " + ChatColor.GREEN + totalHeadsDropped,
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Unique Players : " + ChatColor.YELLOW + totalPlayers,
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Most Recent Drop : " + ChatColor.GOLD + latestDropName,
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Oldest Drop : " + ChatColor.GOLD + oldestDropName
            ));
            item.setItemMeta(meta);
        }
        inv.setItem(SLOT_GLOBAL_INFO, item);
    }

    private void renderPlayerHead(Inventory inv, int slot, JsonObject obj, Player viewer) {
        String rawUuid = StatsJson.uuid(obj);
        // collectStats already removed null UUIDs; a string that does not parse as a UUID returns
        // early, so that head's slot stays empty.
        if (rawUuid == null) return;
        UUID uuid;
        try { uuid = UUID.fromString(rawUuid); }
        catch (IllegalArgumentException e) { return; }

        String storedName = StatsJson.name(obj);
        String name = storedName.isEmpty() ? "Unknown" : storedName;
        int count = StatsJson.dropped(obj);
        long lastDropMillis = StatsJson.lastDrop(obj);
        // Here the lore shows the elapsed time first and the absolute date on a second, indented
        // line, the reverse of the single-player view.
        String elapsedTime = lastDropMillis == 0
            ? "Never"
            : DateFormatter.formatElapsedTime(System.currentTimeMillis() - lastDropMillis);
        String lastDropFormatted = DateFormatter.formatDateTime(
            lastDropMillis, datetimeFormat(), datetimeTimezone());

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + name);
            meta.setLore(Arrays.asList(
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Heads Dropped : " + ChatColor.GREEN + count,
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Last Drop : " + ChatColor.YELLOW + elapsedTime,
                ChatColor.GRAY + "  " + lastDropFormatted
            ));
            skull.setItemMeta(meta);
        }
        inv.setItem(slot, skull);
        MojangProfileService.applySkinToInventory(inv, slot, skull, uuid, viewer);
    }

    private ItemStack sortButton(Material material, String baseName, SortType asc, SortType desc, SortType current) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        // A button counts as active when the current sort is either direction of its own category,
        // which decides the arrow, the lore and the glint.
        boolean isActive = current == asc || current == desc;
        String displayName;
        List<String> lore;
        if (current == asc) {
            displayName = ChatColor.GREEN + "" + ChatColor.BOLD + baseName + " ⬆";
            lore = Arrays.asList(
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Sort by " + ChatColor.YELLOW + baseName.toLowerCase() + ChatColor.WHITE + " ascending",
                ChatColor.GRAY + "" + ChatColor.ITALIC + "Click to toggle descending order"
            );
        } else if (current == desc) {
            displayName = ChatColor.GREEN + "" + ChatColor.BOLD + baseName + " ⬇";
            lore = Arrays.asList(
                ChatColor.AQUA + "» " + ChatColor.WHITE + "Sort by " + ChatColor.YELLOW + baseName.toLowerCase() + ChatColor.WHITE + " descending",
                ChatColor.GRAY + "" + ChatColor.ITALIC + "Click to toggle ascending order"
            );
        } else {
            displayName = ChatColor.WHITE + baseName;
            lore = Collections.singletonList(ChatColor.GRAY + "Click to sort by " + baseName.toLowerCase());
        }

        meta.setDisplayName(displayName);
        meta.setLore(lore);
        if (isActive) {
            // The enchantment only adds the glint effect; HIDE_ENCHANTS keeps its name off the
            // tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack navButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String displayNameOf(UUID uuid) {
        // The server's known name for the UUID takes priority; the name stored in the stats JSON
        // is used only when the server returns null.
        String bukkitName = Bukkit.getOfflinePlayer(uuid).getName();
        if (bukkitName != null) return bukkitName;
        String stored = StatsJson.name(statsManager.getPlayerStats(uuid));
        return stored.isEmpty() ? "Unknown" : stored;
    }

    private Comparator<JsonObject> comparatorFor(SortType sort) {
        return (a, b) -> {
            switch (sort) {
                case COUNT_DESC: {
                    // Arguments are swapped for descending order; equal counts fall back to a
                    // case-insensitive name order, so ties read A to Z in both directions.
                    int byCount = Integer.compare(StatsJson.dropped(b), StatsJson.dropped(a));
                    return byCount != 0 ? byCount : StatsJson.name(a).compareToIgnoreCase(StatsJson.name(b));
                }
                case COUNT_ASC: {
                    int byCount = Integer.compare(StatsJson.dropped(a), StatsJson.dropped(b));
                    return byCount != 0 ? byCount : StatsJson.name(a).compareToIgnoreCase(StatsJson.name(b));
                }
                // Date sorts have no tie-break; List.sort is stable, so entries with equal
                // timestamps, such as all zeros, keep their snapshot order.
                case DATE_DESC:
                    return Long.compare(StatsJson.lastDrop(b), StatsJson.lastDrop(a));
                case DATE_ASC:
                    return Long.compare(StatsJson.lastDrop(a), StatsJson.lastDrop(b));
                case NAME_ASC:
                    return StatsJson.name(a).compareToIgnoreCase(StatsJson.name(b));
                case NAME_DESC:
                    return StatsJson.name(b).compareToIgnoreCase(StatsJson.name(a));
                default:
                    return 0;
            }
        };
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof Holder h)) return;
        // Every click is cancelled before the kind check, so items cannot be taken from the
        // single-player view even though it has no buttons.
        event.setCancelled(true);
        if (h.kind != Holder.Kind.LIST) return;
        // Empty slots, including absent arrows and unused control slots, end handling here.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Raw slots count the top inventory as 0 to 53, so clicks in the player's own inventory
        // never match a control slot.
        int slot = event.getRawSlot();
        int currentPage = playerPages.getOrDefault(player.getUniqueId(), 1);

        if (slot == SLOT_SORT_COUNT) {
            cycleSort(player, SortType.COUNT_DESC, SortType.COUNT_ASC);
            return;
        }
        if (slot == SLOT_SORT_DATE) {
            cycleSort(player, SortType.DATE_DESC, SortType.DATE_ASC);
            return;
        }
        if (slot == SLOT_SORT_NAME) {
            cycleSort(player, SortType.NAME_ASC, SortType.NAME_DESC);
            return;
        }

        // A click on the previous slot when currentPage is 1 finds no arrow there and has already
        // returned above.
        if (slot == SLOT_PREV_PAGE && currentPage > 1) {
            open(player, currentPage - 1);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            return;
        }

        // The page total is recomputed from a new snapshot, so a list that shrank since the menu
        // opened does not step past the last page; clicking the page indicator also advances.
        if (slot == SLOT_NEXT_PAGE || slot == SLOT_PAGE_INDICATOR) {
            int totalPlayers = collectStats(statsManager.snapshotStats()).size();
            int totalPages = Math.max(1, (int) Math.ceil(totalPlayers / (double) ITEMS_PER_PAGE));
            if (currentPage < totalPages) {
                open(player, currentPage + 1);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
        }
    }

    private void cycleSort(Player player, SortType first, SortType second) {
        SortType current = playerSorts.getOrDefault(player.getUniqueId(), SortType.COUNT_DESC);
        // Clicking another category always starts at its first direction; clicking the same
        // category alternates, e.g. COUNT_DESC to COUNT_ASC and back.
        SortType next = (current == first) ? second : first;
        playerSorts.put(player.getUniqueId(), next);
        // A new sort order invalidates the old page position, so the list reopens at page 1.
        open(player, 1);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Dragging is blocked for both menu kinds, since a drag would otherwise move items without
        // a click event.
        if (e.getInventory().getHolder() instanceof Holder) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getInventory().getHolder() instanceof Holder) {
            // Only the page is cleared here; open stores the page after openInventory, so its own
            // close event cannot erase it.
            playerPages.remove(e.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Quitting drops both maps' entries so no state is kept for players who have left.
        playerPages.remove(id);
        playerSorts.remove(id);
    }
}
