// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.lifecycle.event.registrar;

@FunctionalInterface
public interface RegistrarEvent<R> {
    R registrar();
}
