/*
 * Hosts two tabbed pages of collections, common ones and the user's own, in a ViewPager with a
 * SlidingTabLayout. The pager adapter creates each page with a copy of this fragment's arguments.
 * It tracks the live page for each position in a weak-reference array, whose length also sets the
 * page count. Views are looked up in onCreateView; the adapter is attached and the action bar is
 * titled in onActivityCreated.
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

public class CollectionsFragment extends BaseRequestFragment {

    private ViewPager viewPager;
    private SlidingTabLayout tabs;
    private CollectionsPagerAdapter pagerAdapter;

    ///////////////////////////////////////////////////////////////////////////
    // Inside Pager Adapter
    ///////////////////////////////////////////////////////////////////////////

    class CollectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds one slot per page, and its length is the page count. The references are weak, so
         * pages can be collected once the FragmentManager drops them, and getCachedFragment then
         * returns null.
         */
        WeakReference<Fragment>[] fragments = new WeakReference[2];

        public CollectionsPagerAdapter(FragmentManager fm) {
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
                    return CollectionsFragment.this.getString(R.string.title_common_collections);
                case 1:
                    return CollectionsFragment.this.getString(R.string.title_my_collections);
            }
            // Used only for positions past the two pages, which getCount never reports.
            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may return a fragment the FragmentManager restored without
            // calling getItem, so the slot is refreshed with the fragment that is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                // Each page gets its own copy of the parent arguments, so putting values into one
                // page's bundle does not change the others.
                Bundle args = new Bundle(CollectionsFragment.this.getArguments());
                if (position == 0)
                    fragment = new CommonCollectionsFragment();
                if (position == 1)
                    fragment = new MyCollectionsFragment();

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

        // initialize component
        pagerAdapter = new CollectionsPagerAdapter(getChildFragmentManager());
        // The pages are nested in this fragment, so the adapter uses the child fragment manager.
        // The adapter is set on the pager before the tabs are bound to it.
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {

            ThemeHelper.applyActionBarBackground(activity);
            activity.getSupportActionBar().setTitle(R.string.title_collections);
            activity.getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        return rootView;
    }
}
