// Stand-in for Paper's API, written for this project.
package org.bukkit;

import io.papermc.paper.datapack.DatapackManager;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    DatapackManager getDatapackManager();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(String name);

    Collection<? extends Player> getOnlinePlayers();

    /**
     * Returns nothing, while Bukkit's version gives the number of recipients.
     */
    void broadcastMessage(String message);

    void shutdown();
}
