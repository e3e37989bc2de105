// Stand-in for Paper's API, written for this project.
package io.papermc.paper.datapack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;

/** The registrar of the DATAPACK_DISCOVERY event: keeps each pack as "plugin name/id". */
public final class DatapackRegistrar {
    private final String pluginName;
    private final Map<String, Datapack> discovered;

    DatapackRegistrar(String pluginName, Map<String, Datapack> discovered) {
        this.pluginName = pluginName;
        this.discovered = discovered;
    }

    public boolean hasPackDiscovered(String name) {
        return discovered.containsKey(name);
    }

    public void removeDiscoveredPack(String name) {
        discovered.remove(name);
    }

    public void discoverPack(Path directory, String id, Consumer<Configurer> configurer) throws IOException {
        if (!Files.isRegularFile(directory.resolve("pack.mcmeta"))) {
            throw new IOException("No pack.mcmeta in " + directory);
        }
        Datapack pack = new Datapack(pluginName + "/" + id);
        configurer.accept(new Configurer(pack));
        discovered.put(pack.getName(), pack);
    }

    public static final class Configurer {
        private final Datapack pack;

        private Configurer(Datapack pack) {
            this.pack = pack;
        }

        public Configurer title(Component title) {
            pack.title = title;
            return this;
        }

        public Configurer autoEnableOnServerStart(boolean autoEnable) {
            pack.autoEnableOnServerStart = autoEnable;
            return this;
        }

        /**
         * The fixed flag is ignored in this stub; in Paper it says whether the pack keeps its
         * position.
         */
        public Configurer position(boolean fixed, Datapack.Position position) {
            pack.position = position;
            return this;
        }
    }
}
