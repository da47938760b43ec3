// Stand-in for the Minecraft server API (Folia scheduler types, for compiling only; this server is not Folia).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
