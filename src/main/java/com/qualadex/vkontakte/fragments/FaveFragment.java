/*
 * Shows the user's favourites as tabs in a ViewPager, and each tab is a list fragment given a
 * "type" argument. onCreateView finds the pager and the tab strip. onActivityCreated then creates
 * the pager adapter and binds the tabs to it. The adapter keeps weak references to its pages, so
 * isSelectionMode can pass the question on to the page currently shown. The select-all and delete
 * menu items are added hidden here.
 */
package com.qualadex.vkontakte.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentPagerAdapter;

public class FaveFragment extends BaseListFragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabs;
    private FavePagerAdapter pagerAdapter;

    @Override
    public boolean isSelectionMode() {
        // Selection mode belongs to the visible page. A page that has not been created, or whose
        // fragment has been collected, counts as not selecting.
        Fragment selectedItem = pagerAdapter.getFragment(viewPager.getCurrentItem());
        if (selectedItem == null)
            return false;

        if (selectedItem instanceof BaseListFragment)
            return ((BaseListFragment) selectedItem).isSelectionMode();

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setViewPager is called after setAdapter so the tab strip is built from the adapter's
        // pages and titles.
        pagerAdapter = new FavePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.nav_menu_fave);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 6 and 2 belong to select-all and delete. Both are added hidden and always shown
        // as action icons.
        MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, R.string.action_select_all);
        item.setIcon(StatusIcons.getTintedIcon(R.drawable.select_all, Color.WHITE));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(false);

        item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_delete);
        item.setIcon(StatusIcons.getTintedIcon(R.drawable.delete, Color.WHITE));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // hack for ActionBar
            container.setPadding(0, 0, 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);

        return view;
    }

    class FavePagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length sets the page count to 4 through getCount, so positions 0 to 3 are the
         * only pages shown. The weak references do not keep pages alive; they only let the adapter
         * find a page while it exists.
         */
        WeakReference<Fragment>[] fragmentRefs = new WeakReference[4];

        public FavePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.fave_user);
                case 1:
                    return getString(R.string.fave_link);
                case 2:
                    return getString(R.string.fave_post);
                case 3:
                    return getString(R.string.fave_photo);
                case 4:
                    return getString(R.string.fave_video);
                default:
                    // Any position outside 0 to 4 gets the literal title "ERROR".
                    return "ERROR";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment returned by super.instantiateItem is recorded here as well as in
            // getItem, so getFragment points at the page actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentRefs[position] = new WeakReference<>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // A live page is reused; otherwise a new one is built with its own arguments.
            Fragment fragment = getFragment(position);

            if (fragment == null) {
                // Each page gets a copy of this fragment's arguments plus its tab type. For
                // example, position 2 gets "post".
                Bundle args = new Bundle(getArguments());
                args.putString("type", getTabType(position));

                // This test stands apart from the else-if chain below. Position 0 fails every
                // later test, so it keeps FaveUsersFragment.
                if (position == 0)
                    fragment = new FaveUsersFragment();

                if (position == 1)
                    fragment = new FaveLinksFragment();
                else
                if (position == 2)
                    fragment = new NewsFragment3();
                else
                if (position == 3)
                    fragment = new AlbumFragment2();
                else
                if (position == 4)
                    fragment = new AlbumFragment2();

                fragment.setArguments(args);
                fragmentRefs[position] = new WeakReference<>(fragment);
            }
            return fragment;
        }

        public Fragment getFragment(int index) {
            // Null when the slot was never filled or its fragment has been collected.
            return fragmentRefs[index] == null ? null : fragmentRefs[index].get();
        }

        private String getTabType(int position) {
            switch (position) {
                case 0:
                    return "user";
                case 1:
                    return "link";
                case 2:
                    return "post";
                case 3:
                    return "photo";
                case 4:
                    return "video";
            }

            // Null for any position outside 0 to 4.
            return null;
        }
    }
}
