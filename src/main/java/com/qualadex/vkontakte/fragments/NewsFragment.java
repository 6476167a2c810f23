/*
 * Shows a tab strip over a pager of five news feed pages, each a NewsFragment2 that differs only
 * by a "type" argument. onCreateView finds the pager and tab views, and onActivityCreated then
 * attaches the adapter to them, so it depends on onCreateView having run first. The selected tab
 * index is kept in a static field, so every instance shares it and a new instance reopens on the
 * tab last chosen. The adapter tracks its page fragments through weak references, which lets the
 * pages be reused without this fragment keeping them alive.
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
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentPagerAdapter;

public class NewsFragment extends BaseRequestFragment {
    private NewsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Static, so it outlives this instance: the page listener writes it and a later
     * onActivityCreated reads it back.
     */
    private static int selectedPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The child fragment manager makes the pages children of this fragment; viewPager and
        // tabLayout come from onCreateView and must already be set here.
        pagerAdapter = new NewsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The pager gets its adapter before it is handed to the tab strip, so the strip is bound
        // to a pager that already has its pages.
        tabLayout.setViewPager(viewPager);
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.nav_menu_news);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Restores the last chosen tab; for example, leaving on tab 3 makes the next instance open
        // on the "photos" page.
        viewPager.setCurrentItem(selectedPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any padding on the parent so the pager fills the whole container.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        return view;
    }

    class NewsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length doubles as the page count through getCount, so positions 0 to 4 line up
         * with the titles and "type" values below.
         */
        WeakReference<Fragment> fragmentRefs[] = new WeakReference[5];

        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.news_all);
                case 1:
                    return getString(R.string.news_friends);
                case 2:
                    return getString(R.string.news_groups);
                case 3:
                    return getString(R.string.news_photo);
                case 4:
                    return getString(R.string.news_recommended);
            }
            // Only reached for a position outside 0 to 4, which getCount never reports.
            return "ERROR";
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A page that is still alive is reused rather than rebuilt.
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                fragment = new NewsFragment2();
                // Copies this fragment's own arguments, so each page gets them plus its "type"
                // value.
                Bundle args = new Bundle(getArguments());
                if (position == 0)
                    args.putString("type", "all");
                else if (position == 1)
                    args.putString("type", "friends");
                else if (position == 2)
                    args.putString("type", "groups");
                else if (position == 3)
                    args.putString("type", "photos");
                else if (position == 4)
                    args.putString("type", "recommended");
                fragment.setArguments(args);

                fragmentRefs[position] = new WeakReference<>(fragment);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The superclass may return a fragment the manager already holds instead of calling
            // getItem, so the slot is refreshed to point at the page actually shown.
            fragmentRefs[position] = new WeakReference<>(fragment);
            return fragment;
        }

        public Fragment getCachedFragment(int position) {
            // Returns null both for an empty slot and for a page whose fragment has been garbage
            // collected.
            return fragmentRefs[position] == null ? null : fragmentRefs[position].get();
        }
    }
}
