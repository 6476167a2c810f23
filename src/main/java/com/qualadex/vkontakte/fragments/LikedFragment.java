/*
 * Hosts three tabs of liked content in a ViewPager: own likes, friends' likes and reposts. Every
 * page is a LikedListFragment; the pages differ only in the type argument added to a copy of this
 * fragment's arguments. The pager and tabs are wired in onCreateView. The action bar title, the
 * background and the tab translation against the toolbar are set in onActivityCreated, once the
 * activity exists. Live pages are tracked through weak references so getCachedFragment can return
 * them.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;

public class LikedFragment extends BaseRequestFragment {

    private LikedPagerAdapter pagerAdapter;
    private View toolbar;
    private SlidingTabLayout tabs;

    ///////////////////////////////////////////////////////////////////////////
    // Inside Pager Adapter
    ///////////////////////////////////////////////////////////////////////////

    class LikedPagerAdapter extends FragmentPagerAdapter {

        /**
         * Three slots, which also fixes the page count at 3; entries become null once a page is
         * collected.
         */
        WeakReference<Fragment>[] fragments = new WeakReference[3];

        public LikedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return LikedFragment.this.getString(R.string.title_liked);
                case 1:
                    return LikedFragment.this.getString(R.string.title_friends);
                case 2:
                    return LikedFragment.this.getString(R.string.title_reposted);
            }
            // Fallback for positions past the three pages, which getCount never reports.
            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment restored by the FragmentManager may come back here without getItem being
            // called, so the slot is refreshed with the one actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                fragment = new LikedListFragment();
                Bundle args = new Bundle(LikedFragment.this.getArguments());
                // The order must match getPageTitle: position 0 is titled liked and loads type
                // liked, 1 is titled friends and loads liked_friends, and 2 is titled reposted and
                // loads reposted.
                if (position == 0)
                    args.putString("type", "liked");
                else if (position == 1)
                    args.putString("type", "liked_friends");
                else if (position == 2)
                    args.putString("type", "reposted");

                fragment.setArguments(args);
                fragments[position] = new WeakReference<Fragment>(fragment);
            }
            return fragment;
        }

        public Fragment getCachedFragment(int position) {
            return (fragments[position] == null) ? null : fragments[position].get();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {

            activity.getSupportActionBar().setTitle(R.string.title_liked);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
            // The toolbar belongs to the activity layout, so it can be looked up only here, after
            // the activity exists.
            toolbar = activity.findViewById(R.id.toolbar);
            tabs.setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        // The adapter is attached as soon as the view exists and uses the child fragment manager
        // because the pages are nested in this fragment.
        pagerAdapter = new LikedPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        return rootView;
    }
}
