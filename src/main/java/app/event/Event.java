/*
 * Abstract event value; of() builds one with no code and DEFAULT priority, backed by EventImpl.
 */
package app.event;

public abstract class Event<T> {
    public static <T> Event<T> of(T payload) {
        return new EventImpl<>(null, payload, Priority.DEFAULT);
    }

    public abstract Integer getCode();
    public abstract T getPayload();
    public abstract Priority getPriority();
}
