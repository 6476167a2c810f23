/*
 * Shows a user's groups as swipeable tabs: joined groups and events for anyone, plus suggested
 * groups when the user is the signed-in account. The user id comes from the fragment arguments; it
 * decides the tab count, the title and the subtitle, and it is copied into every tab fragment's
 * arguments. The inner pager adapter keeps weak references to the tab fragments it creates or
 * restores, so the outer fragment can reach the first tab without keeping it alive.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentPagerAdapter;

public class GroupsTabsFragment extends BaseListFragment {

    private long userId;
    /**
     * True when the shown id equals the signed-in user's id; this adds the suggestions tab and
     * drops the name from the subtitle.
     */
    private boolean isOwnProfile;

    private ViewPager viewPager;
    private SlidingTabLayout tabs;
    private TabsPagerAdapter pagerAdapter;

    @Override
    public boolean isSelectionMode() {
        // Only the first tab is consulted, so selection in the events or suggestions tab is not
        // reported.
        Fragment fragment = pagerAdapter.getCachedFragment(0);
        if (fragment != null && fragment instanceof BaseListFragment)
            return ((BaseListFragment) fragment).isSelectionMode();
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        userId = bundle.getLong("user_id");
        isOwnProfile = userId == Session.getUserId();

        // The pager and tabs are wired before the super call, so both are ready before base-class
        // setup in that call runs.
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), isOwnProfile);
        viewPager.setAdapter(pagerAdapter);

        tabs.setViewPager(viewPager);

        super.onActivityCreated(savedInstanceState);

        User user = CacheManager.getUserCache().getUser(userId);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(isOwnProfile ? R.string.nav_menu_groups : R.string.title_groups);
            // The subtitle shows the owner's name only for someone else's profile and only if that
            // user is already in the user cache; otherwise it is cleared.
            activity.getSupportActionBar().setSubtitle(isOwnProfile || user == null ? null : user.getFullName());
            ThemeHelper.applyActionBarBackground(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        return view;
    }

    class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Weak references let the fragment manager release pages while this array still finds any
         * that are alive.
         */
        WeakReference<Fragment>[] fragments;

        public TabsPagerAdapter(FragmentManager fm, boolean isOwnProfile) {
            super(fm);

            // Two pages for another user's profile, for example groups and events, and a third,
            // suggested groups, for one's own.
            int pageCount = isOwnProfile ? 3 : 2;
            fragments = new WeakReference[pageCount];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_groups);
                case 1:
                    return getString(R.string.title_meetings);
                case 2:
                    return getString(R.string.title_suggested_groups);
            }
            // Reached only for a position past the last page.
            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager may hand back a restored page instead of calling getItem, so
            // recording the result here keeps the cache right after re-creation too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragments[position] = new WeakReference<>(fragment);

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                // Each page gets a copy of this fragment's arguments, so "user_id" reaches it;
                // list pages add a "type" of "all" or "events".
                Bundle b = new Bundle(getArguments());
                if (position == 0) {
                    fragment = new GroupListFragment();
                    b.putString("type", "all");

                } else if (position == 1) {
                    fragment = new GroupListFragment();
                    b.putString("type", "events");

                } else if (position == 2) {
                    fragment = new GroupSuggestionsFragment();

                }

                fragment.setArguments(b);
                fragments[position] = new WeakReference<>(fragment);
            }

            return fragment;
        }

        public Fragment getCachedFragment(int position) {
            // Returns null both for a page never created and for one whose fragment has been
            // collected.
            return fragments[position] == null ? null : fragments[position].get();
        }
    }
}
