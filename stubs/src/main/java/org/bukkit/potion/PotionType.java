// Stand-in for Paper's API, written for this project.
package org.bukkit.potion;

public enum PotionType {
    WATER,
    FIRE_RESISTANCE
}
