// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
