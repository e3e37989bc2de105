// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.nio.file.Path;

/**
 * Paper's BootstrapContext is an interface; this stub is a class holding a fixed directory and
 * manager.
 */
public final class BootstrapContext {
    private final Path dataDirectory;
    private final LifecycleEventManager lifecycleManager;

    public BootstrapContext(Path dataDirectory, LifecycleEventManager lifecycleManager) {
        this.dataDirectory = dataDirectory;
        this.lifecycleManager = lifecycleManager;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }
}
