// Stand-in for the Minecraft server API (Bukkit): a flat world (stone up to y 63), its blocks, dropped items and effects.
package org.bukkit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private record Seen(Particle particle, Location location, long tick) {}

    private final Server server;
    private final String name;
    private final int minHeight;
    private final int maxHeight;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Deque<Seen> particles = new ArrayDeque<>();

    public World(Server server, String name, int minHeight, int maxHeight) {
        this.server = server;
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Every chunk counts as loaded here; Bukkit reports whether the chunk is actually loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public synchronized Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z),
                k -> new Block(this, x, y, z, y >= minHeight && y < maxHeight && y <= 63 ? Material.STONE : Material.AIR));
    }

    public Block getBlockAt(Location l) {
        return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        return new ArrayList<>(entities);
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) throw new IllegalArgumentException("Cannot drop air");
        Location l = location.clone();
        // No random offset is added, unlike Bukkit's dropItemNaturally.
        Item item = new Item(new Location(this, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()), stack);
        entities.add(item);
        return item;
    }

    /**
     * The strike is only printed here; Bukkit shows the harmless bolt to players.
     */
    public void strikeLightningEffect(Location l) {
        server.print("[" + name + "] lightning at " + xyz(l));
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) {
        playSound(l, sound.getKey().getKey(), volume, pitch);
    }

    public void playSound(Location l, String sound, float volume, float pitch) {
        // The sound is only printed here; Bukkit plays it to nearby players.
        server.print("[" + name + "] sound " + sound + " at " + xyz(l));
    }

    public void spawnParticle(Particle particle, Location l, int count) {
        spawnParticle(particle, l, count, 0, 0, 0, 0);
    }

    /**
     * Count, offsets and extra are ignored; the particle is only recorded for particlesNear.
     */
    public synchronized void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra) {
        long now = server.getCurrentTick();
        while (!particles.isEmpty() && particles.peekFirst().tick < now - 40) particles.pollFirst();
        particles.addLast(new Seen(particle, l.clone(), now));
    }

    /** Stand-in only: the particles spawned within radius of l in the last 40 ticks. */
    public synchronized List<Particle> particlesNear(Location l, double radius) {
        long now = server.getCurrentTick();
        List<Particle> seen = new ArrayList<>();
        for (Seen s : particles) {
            if (s.tick >= now - 40 && s.location.distance(l) <= radius) seen.add(s.particle);
        }
        return seen;
    }

    static String xyz(Location l) {
        return l.getX() + " " + l.getY() + " " + l.getZ();
    }
}
