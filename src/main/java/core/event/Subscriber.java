/*
 * Callback that receives one delivered Event of type T.
 */
package core.event;

import app.event.Event;

public interface Subscriber<T> {
	void deliver(Event<T> event);
}
