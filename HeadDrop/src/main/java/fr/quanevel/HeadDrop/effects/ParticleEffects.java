package fr.quanevel.HeadDrop.effects;

import fr.quanevel.HeadDrop.utils.SchedulerAdapter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles particle effects for dropped heads.
 */
public class ParticleEffects {

    private static final long SIMPLE_EFFECT_INTERVAL = 5L;      // Ticks between simple particle spawns
    private static final long ADVANCED_EFFECT_INTERVAL = 2L;    // Ticks between advanced particle spawns
    /**
     * Only repeating render tasks count toward this cap; duration timers do not.
     */
    private static final int MAX_ACTIVE_EFFECTS = 30;           // Cap on simultaneous effect tasks

    private static final Set<String> KNOWN_SHAPES = Set.of(
        "upward", "circle", "burst", "cycle", "pulse", "wave", "spiral");

    private final JavaPlugin plugin;
    private final boolean particlesEnabled;
    private final int particlesDuration;
    private final Particle cachedParticleType;
    private final String cachedParticleShape;

    // Size-capped concurrent maps, since tasks may be scheduled and cancelled from different threads.
    private final Map<UUID, SchedulerAdapter.SchedulerTask> activeParticleTasks = new ConcurrentHashMap<>();
    private final Map<UUID, SchedulerAdapter.SchedulerTask> activeDurationTasks = new ConcurrentHashMap<>();

    public ParticleEffects(JavaPlugin plugin, boolean particlesEnabled, int particlesDuration,
                          String particleType, String particleShape) {
        this.plugin = plugin;
        this.particlesEnabled = particlesEnabled;
        this.particlesDuration = particlesDuration;

        // Unknown shapes fall back to the default.
        String shape = particleShape != null ? particleShape.toLowerCase() : "upward";
        if (!KNOWN_SHAPES.contains(shape)) {
            plugin.getLogger().warning("Invalid particle shape '" + particleShape + "', falling back to 'upward'");
            shape = "upward";
        }
        this.cachedParticleShape = shape;

        Particle particle;
        try {
            // Config values may be lower case. A null type becomes SMOKE without a warning.
            particle = Particle.valueOf(particleType != null ? particleType.toUpperCase() : "SMOKE");
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid particle type '" + particleType + "', falling back to SMOKE");
            particle = Particle.SMOKE;
        }
        this.cachedParticleType = particle;
    }

    /**
     * Something particles can be pinned to: a dropped head entity, or the block a head sits on.
     * Player-head particle effects need both, and each has different scheduling and liveness rules.
     */
    private interface Anchor {
        /** Current world position of the anchored object. */
        Location location();
        /** Whether the object still exists and the effect should keep running. */
        boolean alive();
        /** Whether the object is resting on the ground. */
        boolean settled();
    }

    private record ItemAnchor(Item item) implements Anchor {
        @Override public Location location() { return item.getLocation(); }
        @Override public boolean alive() { return item.isValid() && !item.isDead(); }
        @Override public boolean settled() { return item.isOnGround(); }
    }

    private record BlockAnchor(Location block) implements Anchor {
        /**
         * Callers call add() on the returned location, which changes it in place. Handing out a
         * clone keeps the stored block position from drifting.
         */
        @Override public Location location() { return block.clone(); }
        @Override public boolean alive() {
            World world = block.getWorld();
            if (world == null
                || !world.isChunkLoaded(block.getBlockX() >> 4, block.getBlockZ() >> 4)) {
                return false;
            }
            Material type = block.getBlock().getType();
            return type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD;
        }
        /**
         * A block never moves, so the shapes that pause when not settled always draw while the
         * head block is there.
         */
        @Override public boolean settled() { return true; }
    }

    /** Schedules a repeating particle task — entity timer or location timer, per anchor kind. */
    @FunctionalInterface
    private interface TimerFactory {
        SchedulerAdapter.SchedulerTask schedule(Runnable renderer, long intervalTicks);
    }

    /** Schedules the one-shot effect duration timeout. */
    @FunctionalInterface
    private interface DelayFactory {
        SchedulerAdapter.SchedulerTask schedule(long delayTicks);
    }

    /** Starts particle effect for a dropped head. */
    public void startEffect(Item droppedHead) {
        if (droppedHead == null || !droppedHead.isValid() || droppedHead.isDead()) {
            return;
        }
        UUID itemId = droppedHead.getUniqueId();
        ItemAnchor anchor = new ItemAnchor(droppedHead);
        // If the entity is retired, both the timer and the timeout fall back to stopping the
        // effect, so no map entry outlives the head.
        start(itemId, anchor,
            (task, interval) -> SchedulerAdapter.runEntityTimer(plugin, droppedHead, task,
                () -> stopEffect(itemId), 0L, interval),
            delay -> SchedulerAdapter.runEntityDelayed(plugin, droppedHead,
                () -> stopEffect(itemId), () -> stopEffect(itemId), delay));
    }

    /**
     * Starts particle effect for a player head block, anchored to its block location.
     *
     * @param blockLocation the location of the head block
     * @param headId        id keying the active-effect maps (stable across the whole effect)
     */
    public void startEffect(Location blockLocation, UUID headId) {
        if (blockLocation == null || blockLocation.getWorld() == null || headId == null) {
            return;
        }
        // Centres the effect on the block's top-down middle: block (10, 64, -3) gives (10.5, 64,
        // -2.5).
        Location centre = new Location(blockLocation.getWorld(),
            blockLocation.getBlockX() + 0.5, blockLocation.getBlockY(), blockLocation.getBlockZ() + 0.5);
        BlockAnchor anchor = new BlockAnchor(centre);
        start(headId, anchor,
            (task, interval) -> SchedulerAdapter.runAtLocationTimer(plugin, centre, task, 0L, interval),
            delay -> SchedulerAdapter.runAtLocationDelayed(plugin, centre, () -> stopEffect(headId), delay));
    }

    private void start(UUID id, Anchor anchor, TimerFactory timer, DelayFactory duration) {
        if (!particlesEnabled || !anchor.alive()) {
            return;
        }
        // Bound the number of concurrent effects; static effects (no duration) would otherwise pile up.
        if (activeParticleTasks.size() >= MAX_ACTIVE_EFFECTS) {
            return;
        }
        // Cancels any earlier tasks for this id first. Otherwise put() would replace them and
        // leave them running with no handle.
        stopEffect(id);
        Runnable renderer = rendererFor(id, anchor);
        // Simple shapes render every 5 ticks, 4 times a second; the animated shapes render every 2
        // ticks, 10 times a second.
        long interval = ("upward".equals(cachedParticleShape) || "circle".equals(cachedParticleShape)
            || "burst".equals(cachedParticleShape)) ? SIMPLE_EFFECT_INTERVAL : ADVANCED_EFFECT_INTERVAL;
        activeParticleTasks.put(id, timer.schedule(renderer, interval));
        if (particlesDuration > 0) {
            // Seconds become ticks: 30 s gives 600. With zero or less there is no timeout, and the
            // effect ends only when its anchor goes away or it is stopped.
            activeDurationTasks.put(id, duration.schedule(particlesDuration * 20L));
        }
    }

    private Runnable rendererFor(UUID id, Anchor anchor) {
        return switch (cachedParticleShape) {
            case "cycle" -> cycleRenderer(id, anchor);
            case "pulse" -> pulseRenderer(id, anchor);
            case "wave" -> waveRenderer(id, anchor);
            case "spiral" -> spiralRenderer(id, anchor);
            default -> simpleRenderer(id, anchor);
        };
    }

    /** Default effects: upward stream, circle and burst. */
    private Runnable simpleRenderer(UUID id, Anchor anchor) {
        return () -> {
            if (!anchor.alive()) {
                stopEffect(id);
                return;
            }
            // location() returns a fresh copy, so adding to it does not move the anchor.
            Location baseLocation = anchor.location().add(0, 0.1, 0);
            switch (cachedParticleShape) {
                case "upward" -> baseLocation.getWorld().spawnParticle(
                    cachedParticleType, baseLocation.clone().add(0, 0.6, 0), 4, 0, 0.1, 0, 0.0);
                case "circle" -> {
                    // 12 points, 30 degrees apart, on a circle of radius 1.
                    for (int i = 0; i < 360; i += 30) {
                        double radian = Math.toRadians(i);
                        double x = Math.cos(radian);
                        double z = Math.sin(radian);
                        Location particleLocation = baseLocation.clone().add(x, 0, z);
                        // A count of 0 spawns a single particle, with the zero offsets acting as
                        // its motion.
                        particleLocation.getWorld().spawnParticle(cachedParticleType, particleLocation, 0);
                    }
                }
                case "burst" -> {
                    Location burstLoc = anchor.location().add(0, 0.5, 0);
                    burstLoc.getWorld().spawnParticle(cachedParticleType, burstLoc, 50, 0.4, 0.4, 0.4, 0.1);
                }
                default -> baseLocation.getWorld().spawnParticle(
                    cachedParticleType, baseLocation, 4, 0, 0.6, 0, 0.0);
            }
        };
    }

    /** Pac-Man animation: rotating arc pairs around the anchor. */
    private Runnable cycleRenderer(UUID id, Anchor anchor) {
        // Single-element arrays let the lambda keep its animation state between runs; each effect
        // gets its own.
        double[] angleOffset = {0.0};

        return () -> {
            // Stop once the anchor is gone; draw nothing while it is not resting on the ground
            if (!anchor.alive()) {
                stopEffect(id);
                return;
            }
            if (!anchor.settled()) return;

            Location base = anchor.location().add(0, 0.2, 0);
            double radius = 1.0;
            int arcResolution = 5;
            double arcAngleSize = 60.0;

            for (int arc = 0; arc < 2; arc++) {
                // Two arcs face each other 180 degrees apart. Each covers 60 degrees with 6
                // points, 12 degrees apart, because i runs from 0 to 5 inclusive.
                double baseAngle = angleOffset[0] + (arc * 180);
                for (int i = 0; i <= arcResolution; i++) {
                    double theta = Math.toRadians(baseAngle + (i * (arcAngleSize / arcResolution)));
                    double x = Math.cos(theta) * radius;
                    double z = Math.sin(theta) * radius;
                    Location particleLoc = base.clone().add(x, 0, z);
                    particleLoc.getWorld().spawnParticle(cachedParticleType, particleLoc, 0, 0, 0, 0, 0.0);
                }
            }

            // 15 degrees per run makes a full turn in 24 runs, which is 48 ticks at the 2-tick
            // interval.
            angleOffset[0] += 15.0;
            // Wrapping keeps the offset within 0 to 360, so it cannot grow without bound.
            if (angleOffset[0] >= 360) {
                angleOffset[0] -= 360;
            }
        };
    }

    /** Pulsing particle ring, expanding then contracting between 0 and the max radius. */
    private Runnable pulseRenderer(UUID id, Anchor anchor) {
        double[] currentRadius = {0.0};
        boolean[] expanding = {true};
        double maxRadius = 3.0;  // Maximum pulse radius
        int steps = 12;  // Number of particles in the ring
        double height = 0.2;  // Height above the anchor's base

        return () -> {
            // Stop once the anchor is gone; draw nothing while it is not resting on the ground
            if (!anchor.alive()) {
                stopEffect(id);
                return;
            }
            if (!anchor.settled()) return;

            Location base = anchor.location().add(0, height, 0);

            // Draw particle ring at current radius
            for (int i = 0; i < steps; i++) {
                double angle = 2 * Math.PI * i / steps;
                double x = Math.cos(angle) * currentRadius[0];
                double z = Math.sin(angle) * currentRadius[0];
                Location particleLoc = base.clone().add(x, 0, z);
                particleLoc.getWorld().spawnParticle(cachedParticleType, particleLoc, 0, 0, 0, 0, 0.0);
            }

            // Update radius, bouncing between 0 and maxRadius
            if (expanding[0]) {
                // At 0.1 per run it takes about 30 runs to reach 3 and as many to shrink back. A
                // full pulse is therefore about 120 ticks.
                currentRadius[0] += 0.1;
                if (currentRadius[0] >= maxRadius) {
                    expanding[0] = false;
                }
            } else {
                currentRadius[0] -= 0.1;
                if (currentRadius[0] <= 0.0) {
                    expanding[0] = true;
                }
            }
        };
    }

    /** Expanding particle ring that resets after a fixed radius. */
    private Runnable waveRenderer(UUID id, Anchor anchor) {
        double waveMaxRadius = 6.0;  // Maximum wave radius
        double waveRadiusStep = 0.2;  // Growth per tick
        int wavePoints = 24;  // Number of particles in the wave ring
        double waveHeight = 0.2;  // Height above the anchor's base

        double[] currentWaveRadius = {0.0};

        return () -> {
            // Stop once the anchor is gone; draw nothing while it is not resting on the ground
            if (!anchor.alive()) {
                stopEffect(id);
                return;
            }
            if (!anchor.settled()) return;

            Location base = anchor.location().add(0, waveHeight, 0);

            // Draw particle ring at current radius
            for (int i = 0; i < wavePoints; i++) {
                double angle = 2 * Math.PI * i / wavePoints;
                double x = Math.cos(angle) * currentWaveRadius[0];
                double z = Math.sin(angle) * currentWaveRadius[0];
                Location particleLoc = base.clone().add(x, 0, z);
                particleLoc.getWorld().spawnParticle(cachedParticleType, particleLoc, 0, 0, 0, 0, 0.0);
            }

            // Expand radius, reset when beyond max
            currentWaveRadius[0] += waveRadiusStep;
            // At 0.2 per run the ring resets after about 30 runs, roughly every 60 ticks.
            if (currentWaveRadius[0] > waveMaxRadius) {
                currentWaveRadius[0] = 0.0;
            }
        };
    }

    /** Particle spiral rising and rotating around the anchor. */
    private Runnable spiralRenderer(UUID id, Anchor anchor) {
        double[] yOffset = {0.0};
        double[] angle = {0.0};

        return () -> {
            // Unlike the other animated shapes, the spiral keeps running while the item is still
            // in the air.
            if (!anchor.alive()) {
                stopEffect(id);
                return;
            }

            Location base = anchor.location().add(0, 0.1, 0);
            double radius = 0.5;  // Spiral radius
            double x = Math.cos(angle[0]) * radius;
            double z = Math.sin(angle[0]) * radius;

            Location particleLoc = base.clone().add(x, yOffset[0], z);
            particleLoc.getWorld().spawnParticle(cachedParticleType, particleLoc, 0, 0, 0, 0, 0.0);

            // Rotate and rise
            angle[0] += Math.PI / 8;  // Rotation speed
            yOffset[0] += 0.05;  // Rise speed

            // Reset when reaching a certain height
            if (yOffset[0] > 2.0) {
                yOffset[0] = 0.0;
            }
        };
    }

    /** Stops particle effect for a dropped head; a null head stops all effects. */
    public void stopEffect(Item droppedHead) {
        if (droppedHead == null) {
            stopAllEffects();
            return;
        }
        stopEffect(droppedHead.getUniqueId());
    }

    /** Stops particle effect keyed by an entity UUID. */
    public void stopEffect(UUID itemId) {
        if (itemId == null) return;
        // remove() hands each task to only one caller, so concurrent stops cancel each task once.
        SchedulerAdapter.SchedulerTask particleTask = activeParticleTasks.remove(itemId);
        if (particleTask != null) particleTask.cancel();
        SchedulerAdapter.SchedulerTask durationTask = activeDurationTasks.remove(itemId);
        if (durationTask != null) durationTask.cancel();
    }

    /** Stops all active particle effects. */
    public void stopAllEffects() {
        activeParticleTasks.values().forEach(SchedulerAdapter.SchedulerTask::cancel);
        activeParticleTasks.clear();
        activeDurationTasks.values().forEach(SchedulerAdapter.SchedulerTask::cancel);
        activeDurationTasks.clear();
    }
}
