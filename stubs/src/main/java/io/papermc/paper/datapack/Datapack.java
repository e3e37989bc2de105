// Stand-in for Paper's API, written for this project.
package io.papermc.paper.datapack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public final class Datapack {
    public enum Position {
        TOP,
        BOTTOM
    }

    private final String name;
    Component title;
    boolean autoEnableOnServerStart;
    Position position = Position.BOTTOM;
    boolean enabled;

    Datapack(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads a flag set at startup by DatapackManager, not live server state as in Paper.
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return name + (title instanceof TextComponent text ? " \"" + text.content() + "\"" : "")
            + (position == Position.TOP ? " (top)" : "");
    }
}
