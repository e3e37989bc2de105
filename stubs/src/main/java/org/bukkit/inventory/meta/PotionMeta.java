// Stand-in for Paper's API, written for this project.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType basePotionType;

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType basePotionType) {
        this.basePotionType = basePotionType;
    }
}
