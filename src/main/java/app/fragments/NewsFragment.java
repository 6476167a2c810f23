/*
 * Hosts five news tabs in a ViewPager, each a NewsFragment2 whose "type" argument selects all,
 * friends, groups, photos or recommended. The pager adapter keeps weak references to the tab
 * fragments it has produced, so getItem can return a live one instead of building a new one. The
 * selected tab index is kept in a static field, so it survives recreation of this fragment within
 * the same process and is restored once the pager is set up.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import app.ui.ThemeUtils;

import java.lang.ref.WeakReference;

public class NewsFragment extends BaseFragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabs;
    /**
     * Static, so all NewsFragment instances share it; onPageSelected updates it and setCurrentItem
     * applies it.
     */
    private static int selectedPage;
    private NewsPagerAdapter pagerAdapter;

    public void onActivityCreated(Bundle savedInstanceState) {
        // The child fragment manager makes the tab fragments children of this fragment. The
        // adapter is attached and the tabs are linked before super.onActivityCreated runs.
        pagerAdapter = new NewsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            setTitle(R.string.nav_menu_news);
            setSubtitle(null);
            ThemeUtils.getActionBarDrawable(activity);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                selectedPage = i;
            }
        });
        // Restores the last selected tab; the default of 0 shows the "all" tab.
        viewPager.setCurrentItem(selectedPage);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }

        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = rootView.findViewById(R.id.viewPager);
        tabs = rootView.findViewById(R.id.tabs);
        return rootView;
    }

    class NewsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array length is also the tab count returned by getCount, so it must match the
         * positions handled in getPageTitle and getItem.
         */
        WeakReference<Fragment>[] fragmentRefs = new WeakReference[5];

        public NewsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            switch (pos) {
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
                default:
                    return "ERROR";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records whichever fragment the base class returns, whether it restored one from the
            // fragment manager or called getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentRefs[position] = new WeakReference(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // A fragment still referenced is reused. Otherwise a new one gets a copy of this
            // fragment's arguments plus the tab's type; for example, position 3 gets "photos".
            Fragment fragment = cachedFragment(position);
            if (fragment == null) {
                fragment = new NewsFragment2();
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
                fragmentRefs[position] = new WeakReference(fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        public Fragment cachedFragment(final int index) {
            // Returns null when the slot was never filled or its fragment has been
            // garbage-collected.
            if (fragmentRefs[index] == null) {
                return null;
            } else {
                return fragmentRefs[index].get();
            }
        }
    }
}
