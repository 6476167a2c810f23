/*
 * Lists component names and installs a shortcut for one of them, reporting failure as
 * ShortcutException.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ShortcutPublisher {
    List<String> getComponents();

    void install(Context context, ComponentName component, int resId) throws ShortcutException;
}
