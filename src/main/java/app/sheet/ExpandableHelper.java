/*
 * Holds an expanded flag and a component id hint for an Expandable view, saving and restoring both
 * through a Bundle. After restoring an expanded state it hands the view to its CoordinatorLayout
 * parent, if it has one.
 */
package app.sheet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {
    private final View view;
    private boolean expanded = false;
    private int componentIdHint = 0;

    public ExpandableHelper(Expandable expandable) {
        // The cast throws ClassCastException unless the Expandable is also a View.
        view = (View)expandable;
    }

    private void notifyCoordinator() {
        final ViewParent parent = view.getParent();
        // Views whose direct parent is not a CoordinatorLayout are left alone.
        if (parent instanceof CoordinatorLayout) {
            final CoordinatorLayout coordinatorLayout = (CoordinatorLayout)parent;
            coordinatorLayout.dispatchDependentViewsChanged(view);
        }
    }

    public void restoreState(Bundle state) {
        // Missing keys fall back to collapsed and hint 0, so an empty Bundle restores the initial
        // state.
        expanded = state.getBoolean("expanded", false);
        componentIdHint = state.getInt("expandedComponentIdHint", 0);
        if (expanded) notifyCoordinator();
    }


    public Bundle saveState() {
        final Bundle state = new Bundle();
        state.putBoolean("expanded", expanded);
        state.putInt("expandedComponentIdHint",componentIdHint);
        return state;
    }

    public int getComponentIdHint() {
        return componentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setComponentIdHint(int componentIdHint) {
        this.componentIdHint = componentIdHint;
    }
}
