/*
 * Shows two tabbed pages of collections: common ones in CollectionsFragment and the user's own in
 * MyCollectionsFragment. The adapter is created in B0, after L0 has found the pager and tabs. Each
 * page gets its own copy of this fragment's G() bundle. As in the likes pager, weak references let
 * live page fragments be reused without holding them in memory.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

import app.ui.ThemeUtils;

public class CollectionsPagerFragment extends BaseFragment {
    private SlidingTabLayout tabs;
    private ViewPager viewPager;
    private CollectionsPagerAdapter pagerAdapter;

    @Override
    public View L0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null) {
            viewGroup.setPadding(0, 0, 0, 0);
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_view_pager, viewGroup, false);
        this.viewPager = (ViewPager) inflate.findViewById(R.id.viewPager);
        this.tabs = (SlidingTabLayout) inflate.findViewById(R.id.tabs);
        return inflate;
    }

    @Override
    public void B0(Bundle bundle) {
        // The adapter is built and the tabs bound before super.B0, using the pager and tabs found
        // in L0.
        this.pagerAdapter = new CollectionsPagerAdapter(H());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabs.setViewPager(this.viewPager);
        super.B0(bundle);
        androidx.appcompat.app.d_2 activity = (androidx.appcompat.app.d_2) B();
        if (activity != null) {
            ThemeUtils.getActionBarDrawable(activity);
            activity.I().A(R.string.title_collections);
            activity.I().z(null);
        }
    }

    class CollectionsPagerAdapter extends androidx.fragment.app.u_2 {
        /**
         * The length 2 is the page count returned by d(), one slot per position.
         */
        WeakReference<Fragment>[] fragments = new WeakReference[2];

        public CollectionsPagerAdapter(androidx.fragment.app.m_2 fm) {
            super(fm);
        }

        public Fragment getCachedFragment(int index) {
            WeakReference<Fragment>[] weakReferenceArr = this.fragments;
            if (weakReferenceArr[index] == null) {
                return null;
            }
            return weakReferenceArr[index].get();
        }

        @Override
        public Fragment r(int i) {
            // A live cached page is reused; otherwise position 0 becomes CollectionsFragment and 1
            // becomes MyCollectionsFragment.
            Fragment cachedFragment = getCachedFragment(i);
            if (cachedFragment == null) {
                // Each new page gets its own Bundle copy, so changes to one page's arguments do
                // not reach the other or this fragment.
                Bundle bundle = new Bundle(CollectionsPagerFragment.this.G());
                if (i == 0) {
                    cachedFragment = new CollectionsFragment();
                }
                if (i == 1) {
                    cachedFragment = new MyCollectionsFragment();
                }
                cachedFragment.P1(bundle);
                this.fragments[i] = new WeakReference<>(cachedFragment);
            }
            return cachedFragment;
        }

        @Override
        public int d() {
            return this.fragments.length;
        }

        @Override
        public CharSequence f(int position) {
            if (position == 0) {
                return CollectionsPagerFragment.this.i0(R.string.title_common_collections);
            }
            if (position == 1) {
                return CollectionsPagerFragment.this.i0(R.string.title_my_collections);
            }
            // Positions other than 0 and 1 get the literal "ERROR" title.
            return "ERROR";
        }

        @Override
        public Object h(ViewGroup container, int position) {
            // Records whatever super.h returns, so the cache tracks the fragment actually in the
            // pager, including ones not created by r.
            Fragment fragment = (Fragment) super.h(container, position);
            this.fragments[position] = new WeakReference<>(fragment);
            return fragment;
        }
    }
}
