/*
 * Callback that receives one delivered Event of type T.
 */
package core.event;

public interface Subscriber<T> {
	void deliver(Event<T> event);
}
