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

        WeakReference<Fragment>[] fragments = new WeakReference[2];

        public CollectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int d() {
            return fragments.length;
        }

        @Override
        public CharSequence f(int position) {
            switch (position) {
                case 0:
                    return CollectionsFragment.this.a0(R.string.title_common_collections);
                case 1:
                    return CollectionsFragment.this.a0(R.string.title_my_collections);
            }
            return "ERROR";
        }

        @Override
        public Object h(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.h(container, position);
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public Fragment r(int position) {
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                Bundle args = new Bundle(CollectionsFragment.this.F());
                if (position == 0)
                    fragment = new CommonCollectionsFragment();
                if (position == 1)
                    fragment = new MyCollectionsFragment();

                fragment.B1(args);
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
    public void p0(Bundle savedInstanceState) {

        // initialize component
        pagerAdapter = new CollectionsPagerAdapter(G());
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);

        super.p0(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) A();
        if (activity != null) {

            ThemeHelper.applyActionBarBackground(activity);
            activity.z().A(R.string.title_collections);
            activity.z().z(null);
        }
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        return rootView;
    }
}
