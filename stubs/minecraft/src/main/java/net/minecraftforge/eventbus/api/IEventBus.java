// Stand-in for Forge's IEventBus: listeners by event type, and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers an instance's @SubscribeEvent methods, or a class's static ones. */
    void register(Object target);

    /** Hands the event to every listener of its type, on the calling thread. */
    boolean post(Event event);
}
