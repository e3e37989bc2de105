// Stand-in for Paper's API, written for this project.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Overwrites any earlier server; Bukkit itself throws if one is already set.
     */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static void shutdown() {
        server.shutdown();
    }
}
