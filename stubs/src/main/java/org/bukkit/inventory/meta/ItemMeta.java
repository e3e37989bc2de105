// Stand-in for Paper's API, written for this project.
package org.bukkit.inventory.meta;

public class ItemMeta implements Cloneable {
    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
