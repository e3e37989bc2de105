// Stand-in for Paper's API, written for this project.
package org.bukkit.entity;

public class Blaze extends LivingEntity {
}
