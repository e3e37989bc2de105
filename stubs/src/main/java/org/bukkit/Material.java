// Stand-in for Paper's API, written for this project.
package org.bukkit;

/** The blaze's drop and the items a piglin barters. */
public enum Material {
    BLAZE_ROD,
    ENDER_PEARL,
    POTION,
    ENCHANTED_BOOK,
    IRON_BOOTS,
    IRON_NUGGET,
    QUARTZ,
    GLOWSTONE_DUST,
    MAGMA_CREAM,
    STRING,
    FIRE_CHARGE,
    GRAVEL,
    LEATHER,
    NETHER_BRICK,
    OBSIDIAN,
    CRYING_OBSIDIAN,
    SOUL_SAND,
    BLACKSTONE,
    SPECTRAL_ARROW
}
