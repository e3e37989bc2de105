// Stand-in for Paper's API, written for this project.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public class PiglinBarterEvent {
    private final List<ItemStack> outcome;

    public PiglinBarterEvent(List<ItemStack> outcome) {
        this.outcome = outcome;
    }

    public List<ItemStack> getOutcome() {
        return outcome;
    }
}
