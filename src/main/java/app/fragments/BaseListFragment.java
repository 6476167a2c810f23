/*
 * Base for list fragments that must report whether a floating action button shows.
 */
package app.fragments;

public abstract class BaseListFragment extends BaseFragment {
    public abstract boolean isFabShown();
}
