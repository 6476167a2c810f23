/*
 * ThreadFactory that builds threads with the platform default factory, wraps each task in
 * PriorityRunnable, and gives every thread one fixed name.
 */
package app.thread;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String name;

    public NamedThreadFactory(String name) {
        super();
        Objects.requireNonNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread result = defaultFactory.newThread(new PriorityRunnable(r, 0));
        // Every thread from one factory gets this same name, so the name does not tell them apart.
        result.setName(name);
        return result;
    }
}
