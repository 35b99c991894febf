// Stand-in for Forge's event bus implementation: dispatch by the handler's parameter type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private record Handler(Class<?> type, Object target, Method method, Consumer<Event> lambda) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge reads the lambda's event type when it is added; this stub stores none, so post
        // offers this listener every event.
        handlers.add(new Handler(null, null, null, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1) continue;
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (!Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(m.getParameterTypes()[0], isClass ? null : target, m, null));
        }
    }

    @Override
    public boolean post(Event event) {
        // Runs handlers in the order they were added; Forge orders them by priority.
        for (Handler h : handlers) {
            if (h.lambda != null) {
                // A listener added as a lambda carries no type here; its own cast tells whether
                // the event is one it takes.
                try {
                    h.lambda.accept(event);
                } catch (ClassCastException e) {
                    StackTraceElement top = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                    if (top == null || !top.getClassName().contains("$$Lambda")) throw e;
                }
            } else if (h.type.isInstance(event)) {
                try {
                    h.method.invoke(h.target, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException re) throw re;
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Always false; Forge returns whether the event was cancelled.
        return false;
    }
}
