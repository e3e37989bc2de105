// Stand-in for Paper's API, written for this project.
package io.papermc.paper.datapack;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DatapackManager {
    private final Map<String, Datapack> packs = new LinkedHashMap<>();

    public DatapackRegistrar registrar(String pluginName) {
        return new DatapackRegistrar(pluginName, packs);
    }

    /** Enables the packs that asked for it and returns the enabled ones, bottom first. */
    public List<Datapack> enableStartupPacks() {
        packs.values().forEach(pack -> pack.enabled = pack.autoEnableOnServerStart);
        return packs.values().stream().filter(Datapack::isEnabled)
            .sorted(Comparator.comparing(pack -> pack.position == Datapack.Position.TOP)).toList();
    }

    public Datapack getPack(String name) {
        return packs.get(name);
    }
}
