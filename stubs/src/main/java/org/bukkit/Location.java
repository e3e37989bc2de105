// Stand-in for Paper's API, written for this project.
package org.bukkit;

public final class Location {
    private final World world;
    private double x;
    /**
     * y is final here, unlike Bukkit's Location, which has setY.
     */
    private final double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + ", " + y + ", " + z;
    }
}
