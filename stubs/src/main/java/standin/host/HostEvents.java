// Stand-in for Bukkit's plugin manager: registers @EventHandler methods and calls them in priority order.
package standin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class HostEvents implements PluginManager {
    private record Handler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Logger logger;

    HostEvents(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned and the plugin argument is
        // ignored, while Bukkit also registers inherited public handler methods and throws when
        // the plugin is not enabled.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    /** Runs the matching handlers from LOWEST to MONITOR (registration order within one priority). */
    void call(Event event) {
        List<Handler> ordered = handlers.stream().sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler handler : ordered) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
