// Stand-in for Paper's API, written for this project.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;

public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }

    /** Whether the sender may use the command at all; by default, whether it holds permission(). */
    default boolean canUse(CommandSender sender) {
        return permission() == null || sender.hasPermission(permission());
    }

    default String permission() {
        return null;
    }
}
