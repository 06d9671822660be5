package com.solderia.rippleeffectmaker.util;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one EventBus (greenrobot's default bus).
 */
public class EventBusHelper {

    private static EventBusHelper instance;
    private final EventBus bus = EventBus.getDefault();

    public static synchronized EventBusHelper getInstance() {
        if (instance == null) {
            instance = new EventBusHelper();
        }
        return instance;
    }

    /** A second register of the same subscriber is ignored. */
    public void register(Object subscriber) {
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }

    public void postSticky(Object event) {
        bus.postSticky(event);
    }

    public void removeStickyEvent(Object event) {
        bus.removeStickyEvent(event);
    }

    public void removeStickyEventOfType(Class<?> type) {
        bus.removeStickyEvent(type);
    }
}
