/*
 * Hosts a two-page pager holding the notification list and the notification comments, whose pages
 * are child fragments of this one. The selected page is kept in a static field, so reopening the
 * screen returns to the last tab. Once the activity is ready, a request marking notifications as
 * viewed runs 500 ms later, but only if a toolbar was found.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;

public class NotificationsFragment extends BaseRequestFragment {
    /**
     * Static, so the last selected tab outlives this fragment instance.
     */
    private static int currentTab = 0;
    private NotificationsPagerAdapter pagerAdapter;
    private SlidingTabLayout tabs;
    private View toolbar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.nav_menu_answers);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
            toolbar = activity.findViewById(R.id.toolbar);
            // tabs is assigned in onCreateView, which runs before onActivityCreated.
            tabs.setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }
        // If no toolbar was found, nothing is posted and the mark-as-viewed request is never sent.
        if (toolbar != null) toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiRequest request = Session.notificationRequests.markNotificationsAsViewed();
                request.execute();
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container != null) container.setPadding(0, 0, 0, 0);
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);

        // The child fragment manager makes the page fragments belong to this fragment.
        pagerAdapter = new NotificationsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Reopens the tab stored by the listener above.
        viewPager.setCurrentItem(currentTab);
        return view;

    }

    class NotificationsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length fixes the page count at 2, and the weak references let the cache skip
         * fragments that were garbage-collected.
         */
        WeakReference<Fragment>[] fragments = new WeakReference[2];

        public NotificationsPagerAdapter(FragmentManager fm) {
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
                    return getString(R.string.title_notification);
                case 1:
                    return getString(R.string.notifications_comments);
            }
            // Any position other than 0 or 1 gets this placeholder title.
            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment already held by the FragmentManager instead
            // of calling getItem, so recording the result here keeps the cache pointing at the
            // fragment actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            if (fragment != null)
                return fragment;
            // Each page gets its own copy of this fragment's arguments.
            Bundle args = new Bundle(getArguments());
                if (position == 0)
                    fragment = new NotificationsFragment2();
                else if (position == 1)
                    fragment = new NotificationCommentsFragment();
            fragment.setArguments(args);
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        /**
         * Returns null when the page was never created or its fragment has been collected.
         */
        public Fragment getCachedFragment(int number) {
            if (fragments[number] == null)
                return null;
            return fragments[number].get();
        }
    }

}
