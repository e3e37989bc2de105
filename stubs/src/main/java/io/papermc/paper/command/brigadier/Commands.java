// Stand-in for Paper's API, written for this project.
package io.papermc.paper.command.brigadier;

import java.util.Locale;
import java.util.Map;

/** The registrar of the COMMANDS event: keeps each command by its label. */
public final class Commands {
    private final Map<String, BasicCommand> commands;

    public Commands(Map<String, BasicCommand> commands) {
        this.commands = commands;
    }

    public void register(String label, String description, BasicCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
    }
}
