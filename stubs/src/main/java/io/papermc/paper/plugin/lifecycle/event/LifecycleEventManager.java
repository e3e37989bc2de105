// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.List;

/** One plugin's lifecycle handlers; the server fires each event type on them. */
public final class LifecycleEventManager {
    private record Registration(LifecycleEventType<?> type, LifecycleEventHandler<?> handler) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    /**
     * Unlike Paper, handlers here take no priority; fire runs matching handlers in registration
     * order.
     */
    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        registrations.add(new Registration(type, handler));
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Registration registration : List.copyOf(registrations)) {
            if (registration.type() == type) {
                ((LifecycleEventHandler<E>) registration.handler()).run(event);
            }
        }
    }
}
