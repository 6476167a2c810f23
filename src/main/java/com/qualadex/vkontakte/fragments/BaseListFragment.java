/*
 * Base for request-backed list fragments that report through isSelectionMode whether they are
 * selecting items.
 */
package com.qualadex.vkontakte.fragments;

abstract public class BaseListFragment extends BaseRequestFragment {
    public abstract boolean isSelectionMode();
}
