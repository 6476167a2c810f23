/*
 * Registers a subscriber for one event class, optionally with an Executor to deliver on;
 * Subscriber<? super T> also accepts handlers for a supertype.
 */
package core.event;

import java.util.concurrent.Executor;

public interface EventBus {
	<T> void subscribeOn(Class<T> eventClass, Executor executor, Subscriber<? super T> subscriber);
	<T> void subscribe(Class<T> eventClass, Subscriber<? super T> subscriber);
}
