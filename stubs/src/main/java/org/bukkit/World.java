// Stand-in for Paper's API, written for this project.
package org.bukkit;

/**
 * This is a final class here, while Bukkit's World is an interface.
 */
public final class World {
    private final String name;
    private final int spawnX;
    private final int spawnY;
    private final int spawnZ;

    public World(String name, int spawnX, int spawnY, int spawnZ) {
        this.name = name;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, spawnX, spawnY, spawnZ);
    }
}
