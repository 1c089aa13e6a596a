// Stand-in for the taurus framework (com.taurus.core.events).
package com.taurus.core.events;

public interface IEventListener {
    void handleEvent(Event event);
}
