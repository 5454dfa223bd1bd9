/*
 * Keeps one process-wide EventBus behind a lazily created singleton, so every caller that posts or
 * subscribes through getInstance shares the same bus.
 */
package com.telvalia.V.event;

import de.greenrobot.event.EventBus;

public class EventBusSingleton {

    private static volatile EventBusSingleton sInstance;
    private EventBus eventBus = new EventBus();

    public static EventBusSingleton getInstance() {
        // This is double-checked locking: the volatile field lets the check inside the lock see an
        // instance that is fully built.
        if (sInstance == null) {
            synchronized (EventBusSingleton.class) {
                if (sInstance == null) {
                    sInstance = new EventBusSingleton();
                }
            }
        }
        return sInstance;
    }

    private EventBusSingleton() { }

    public EventBus getEventBus(){
        return eventBus;
    }

    public void postEvent(Object event){
        eventBus.post(event);
    }
}
