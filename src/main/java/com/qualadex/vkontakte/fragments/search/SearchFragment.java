package com.qualadex.vkontakte.fragments.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.fragments.BaseListFragment;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

/**
 * Host for the two search tabs, friends at index 0 and groups at index 1, shown in a ViewPager.
 */
public class SearchFragment extends BaseListFragment {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private SearchPagerAdapter pagerAdapter;

    @Override
    public boolean isSelectionMode() {
        // Only the first tab is asked to handle back, and only if it is still alive.
        Fragment child = pagerAdapter.getCachedFragment(0);
        if (child instanceof BaseListFragment) {
            return ((BaseListFragment)child).isSelectionMode();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity parentActivity = ((AppCompatActivity) getActivity());
        if (parentActivity != null) {
            ActionBar actionBar = parentActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_search);
                actionBar.setSubtitle(null);
            }
            ThemeHelper.applyActionBarBackground(parentActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Child fragments are managed by this fragment's child fragment manager.
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        Bundle args = getArguments();
        if (savedInstanceState == null && args != null) {
            String selectedTab = args.getString("selected_tab");
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                if (String.valueOf(i).equals(selectedTab)) {
                    viewPager.setCurrentItem(i);
                }
            }
        }
        return view;
    }

    private static class SearchPagerAdapter extends FragmentPagerAdapter {
        @SuppressWarnings("unchecked")
        WeakReference<Fragment>[] fragments = new WeakReference[2];

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            switch (i) {
                case 0:
                    return Program.getAppContext().getString(R.string.title_friends);
                case 1:
                    return Program.getAppContext().getString(R.string.title_groups);
            }
            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The instance the pager really uses, which can be a restored one, replaces whatever
            // r(i) cached.
            Fragment created = (Fragment) super.instantiateItem(container, position);
            fragments[position] = new WeakReference<>(created);
            return created;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment result = getCachedFragment(i);
            if (result == null) {
                switch (i) {
                    case 0:
                        result = new UserSearchFragment();
                        break;
                    case 1:
                        result = new GroupSearchFragment();
                        break;
                }
                // For any index other than 0 or 1, result stays null and a null reference is
                // stored.
                fragments[i] = new WeakReference<>(result);
            }
            return result;
        }

        public Fragment getCachedFragment(int position) {
            return fragments[position] == null ? null : fragments[position].get();
        }
    }
}
