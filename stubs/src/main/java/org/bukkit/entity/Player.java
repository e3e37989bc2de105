// Stand-in for Paper's API, written for this project.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** A connected player; what it is sent or where it moves goes to the console. */
public class Player extends LivingEntity implements CommandSender {
    private final UUID uniqueId;
    private final String name;
    private final Set<String> permissions;
    private final Consumer<String> console;
    private Location location;
    private boolean online = true;

    public Player(UUID uniqueId, String name, Set<String> permissions, Consumer<String> console, Location location) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.permissions = permissions;
        this.console = console;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        console.accept("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    /**
     * This completes at once with true, while Paper's version may complete later and gives false
     * when the teleport fails or is cancelled.
     */
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        location = target.clone();
        console.accept(name + " was teleported to " + location);
        return CompletableFuture.completedFuture(true);
    }
}
