/*
 * Receives exceptions to report; how they are reported is up to implementations.
 */
package app.event;

public interface ErrorHandler {
    void report(Exception e);
}
