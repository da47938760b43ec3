// Stand-in for the Minecraft server API (Bukkit): a scoreboard's teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public synchronized Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    /** The team holding that entry (a player name or an entity UUID), or null. */
    public synchronized Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.hasEntry(entry)).findFirst().orElse(null);
    }
}
