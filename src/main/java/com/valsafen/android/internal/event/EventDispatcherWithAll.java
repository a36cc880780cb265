package com.valsafen.android.internal.event;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventDispatcher;
import com.valsafen.android.api.event.EventListener;

/**
 * Extension of {@link EventDispatcher} which has
 * 'all' events.
 */
public interface EventDispatcherWithAll<E extends Event<?>> extends EventDispatcher<E> {

    /**
     * Adds an 'all event' listener.
     */
    void addAllEventListener(EventListener<? super E> listener);

    /**
     * Removes an 'all event' listener.
     */
    void removeAllEventListener(EventListener<? super E> listener);

    /**
     * Dispatches the given event.
     */
    void dispatchEvent(E e);
}
