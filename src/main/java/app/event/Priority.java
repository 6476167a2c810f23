/*
 * Three event priority levels, with DEFAULT the one Event.of() uses.
 */
package app.event;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
