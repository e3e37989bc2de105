// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;

/**
 * Holds only two of Paper's event types, without their owner type parameter.
 */
public final class LifecycleEvents {
    public static final LifecycleEventType<RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();
    public static final LifecycleEventType<RegistrarEvent<DatapackRegistrar>> DATAPACK_DISCOVERY = new LifecycleEventType<>();

    private LifecycleEvents() {
    }
}
