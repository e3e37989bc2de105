// Stand-in for Paper's API, written for this project.
package org.bukkit.inventory;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = type == Material.POTION ? new PotionMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
    }

    /** For example "ender_pearl x4", or "fire_resistance_potion x1" for a potion with a base type. */
    @Override
    public String toString() {
        String name = meta instanceof PotionMeta potion && potion.getBasePotionType() != null
            ? potion.getBasePotionType() + "_potion" : type.toString();
        return name.toLowerCase(Locale.ROOT) + " x" + amount;
    }
}
