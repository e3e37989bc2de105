// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
