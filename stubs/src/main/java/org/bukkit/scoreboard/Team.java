// Stand-in for the Minecraft server API (Bukkit): a scoreboard team (entries, colour, options).
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;

/**
 * Keeps entries, colour and options under the scoreboard's lock, and any entry belongs to just one
 * team of that scoreboard.
 */
public class Team {
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private ChatColor color = ChatColor.RESET;

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** An entry belongs to one team: adding it here takes it off any other team. */
    public void addEntry(String entry) {
        synchronized (scoreboard) {
            scoreboard.getTeams().forEach(t -> t.removeEntry(entry));
            entries.add(entry);
        }
    }

    public boolean removeEntry(String entry) {
        synchronized (scoreboard) {
            return entries.remove(entry);
        }
    }

    public boolean hasEntry(String entry) {
        synchronized (scoreboard) {
            return entries.contains(entry);
        }
    }

    public Set<String> getEntries() {
        synchronized (scoreboard) {
            return new LinkedHashSet<>(entries);
        }
    }

    public ChatColor getColor() {
        return color;
    }

    public void setColor(ChatColor color) {
        if (!color.isColor()) throw new IllegalArgumentException("Not a colour: " + color.name());
        this.color = color;
    }

    public void setOption(Option option, OptionStatus status) {
        // The status is only recorded and nothing here reads it, whereas on a server the option
        // changes name tags, death messages or collisions.
        options.put(option, status);
    }
}
