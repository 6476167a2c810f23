/*
 * Callback that receives one Event carrying a payload of type T.
 */
package app.event;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
