/*
 * Counts dropped heads for bStats. Each drop bumps a lifetime counter and a per-report counter.
 * The line chart drains the per-report counter on each submission, and a pie chart reports whether
 * the config was modified.
 */
package fr.quanevel.HeadDrop.metrics;

import java.util.concurrent.atomic.AtomicInteger;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

public class MetricsManager {
    private final AtomicInteger totalHeadsDropped = new AtomicInteger(0);
    /**
     * Kept apart from the total so that draining it for a report leaves getTotalHeadsDropped
     * unaffected.
     */
    private final AtomicInteger headsDroppedSinceLastReport = new AtomicInteger(0);
    private final boolean isConfigModified;

    public MetricsManager(Metrics metrics, boolean configModified) {
        this.isConfigModified = configModified;

        // Reports only the heads dropped since the previous submission, then resets the counter
        metrics.addCustomChart(new SingleLineChart("total_heads_dropped", () -> {
            return headsDroppedSinceLastReport.getAndSet(0);
        }));

        metrics.addCustomChart(new SimplePie("config_modified", () -> isConfigModified ? "Modified" : "Default"));
    }

    public void incrementHeadsDropped() {
        this.totalHeadsDropped.incrementAndGet();
        this.headsDroppedSinceLastReport.incrementAndGet();
    }
    public int getTotalHeadsDropped() {
        return this.totalHeadsDropped.get();
    }
}
