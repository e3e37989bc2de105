// Stand-in for Paper's API, written for this project.
package org.bukkit.event;

/** Handlers run in this order, lowest first. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
