/*
 * Immutable value class behind Event. The constructor requires a non-null payload and priority
 * while code may be null, and equals, hashCode and toString cover all three fields.
 */
package app.event;

final class EventImpl<T> extends Event<T> {
    EventImpl(Integer code, T payload, Priority priority) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any Event, not only EventImpl, by reading the other side through its getters.
        if (o instanceof Event) {
            Event<?> that = (Event<?>)o;
            // code is the only field allowed to be null, so it alone needs the null-aware
            // comparison.
            return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
                    && (this.payload.equals(that.getPayload()))
                    && (this.priority.equals(that.getPriority()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying the running value by 1000003 and XOR-ing that
        // field's hash; a null code contributes 0, so equal events always hash alike.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= ((code == null) ? 0 : this.code.hashCode());
        h$ *= 1000003;
        h$ ^= payload.hashCode();
        h$ *= 1000003;
        h$ ^= priority.hashCode();
        return h$;
    }

    private final Integer code;

    @Override
    public Integer getCode() {
        return code;
    }

    private final T payload;

    @Override
    public T getPayload() {
        return payload;
    }

    private final Priority priority;

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "Event{"
                + "code=" + code + ", "
                + "payload=" + payload + ", "
                + "priority=" + priority
                + "}";
    }

}
