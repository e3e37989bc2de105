// Stand-in for Paper's API, written for this project.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Registration(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                // The handler's ignoreCancelled is never read, unlike in Bukkit.
                registrations.add(new Registration(plugin, listener, method, handler.priority()));
            }
        }
    }

    public void unregisterAll(JavaPlugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Hands the event to every handler that takes its type, lowest priority first. */
    public void callEvent(Object event) {
        List<Registration> handlers = registrations.stream()
            .filter(registration -> registration.method().getParameterTypes()[0].isInstance(event))
            .sorted(Comparator.comparing(Registration::priority))
            .toList();
        for (Registration registration : handlers) {
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                // A failing handler throws here and the handlers after it do not run, while Bukkit
                // logs the error and goes on to the next one.
                throw new IllegalStateException("Listener failed on " + event.getClass().getSimpleName(), exception.getCause());
            }
        }
    }
}
