/*
 * Hosts two notification lists in a swipeable pager with a sliding tab strip, and keeps the last
 * selected tab in a static field. onCreateView builds the pager and adapter, wires the tab strip
 * to it and restores the saved tab. onActivityCreated then finds the activity toolbar, links it to
 * the tab strip, and after a short delay sends the request that marks notifications as viewed. The
 * inner adapter creates child fragments on demand and holds only weak references to them, so a
 * live page can be looked up without keeping it alive.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import app.ui.ThemeUtils;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

public class NotificationsTabsFragment extends BaseFragment {

    /**
     * Static, so the selected page survives this fragment being destroyed and recreated. The page
     * listener writes it and onCreateView reads it.
     */
    private static int currentTab = 0;

    private TabsAdapter tabsAdapter;
    private SlidingTabLayout tabLayout;
    private View toolbar;

    public NotificationsTabsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ThemeUtils.getActionBarDrawable(activity);
            toolbar = activity.findViewById(R.id.toolbar);
            // tabLayout is assigned in onCreateView, which runs before this callback, so it is set
            // by now.
            tabLayout.setViewTranslationYtoZeroIfScroll(tabLayout, toolbar);
        }

        if (toolbar != null) {
            // The mark-as-viewed request is sent only when a toolbar was found. It is posted to
            // the toolbar's queue with a 500 ms delay.
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Session.notificationsRequests.markAsViewed().execute();
                }
            }, 500);
        }

        setTitle(R.string.nav_menu_answers);
        setSubtitle(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View root = inflater.inflate(R.layout.fragment_view_pager, container, false);

        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) root.findViewById(R.id.tabs);

        tabsAdapter = new TabsAdapter(getChildFragmentManager());
        viewPager.setAdapter(tabsAdapter);
        tabLayout.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }
        });
        // Selects the page stored in the static field; the listener above keeps that field current
        // as the user swipes.
        viewPager.setCurrentItem(currentTab);

        return root;
    }

    class TabsAdapter extends FragmentStatePagerAdapter {

        /**
         * The array length of two is also what getCount returns, so the pager always has exactly
         * two pages. A slot stays null until its page is created, and it can be cleared by garbage
         * collection afterwards.
         */
        WeakReference<Fragment>[] fragmentRefs = new WeakReference[2];

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.title_notification);
            }
            else if (position == 1) {
                return getString(R.string.notifications_comments);
            }
            else {
                return "ERROR";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may hand back a fragment restored by the fragment manager instead of
            // one from getItem. Refreshing the reference here keeps it pointing at the instance
            // actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentRefs[position] = new WeakReference<>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a fragment still referenced for this position. Otherwise it builds a new one
            // with a copy of this fragment's arguments, so changes the child makes to its bundle
            // do not touch the parent's.
            Fragment fragment = getFragment(position);

            if (fragment == null) {
                Bundle bundle = new Bundle(getArguments());

                if (position == 0) {
                    fragment = new NotificationsFragment2();
                }
                else if (position == 1) {
                    fragment = new NotificationsFragment();
                }

                fragment.setArguments(bundle);
                fragmentRefs[position] = new WeakReference<>(fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        public Fragment getFragment(int position) {
            return fragmentRefs[position] == null ? null : fragmentRefs[position].get();
        }

    }
}
