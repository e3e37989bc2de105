// Stand-in for Paper's API, written for this project.
package org.bukkit.event;

public interface Listener {
}
