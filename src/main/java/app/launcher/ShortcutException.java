/*
 * Checked exception for shortcut install failures, optionally carrying the underlying exception as
 * its cause.
 */
package app.launcher;

public class ShortcutException extends Exception {
    public ShortcutException(String message) {
        super(message);
    }

    public ShortcutException(String message, Exception e) {
        super(message, e);
    }
}
