/*
 * Shows three tabbed pages of people linked to one item: who liked it, which friends liked it, and
 * who reposted it. Each page is a LikesListFragment built from a copy of this fragment's G()
 * bundle plus a "type" string, so the item arguments pass through unchanged. The adapter keeps
 * weak references to its pages, so it reuses live ones without keeping them alive.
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

public class LikesPagerFragment extends BaseFragment {
    private LikesPagerAdapter pagerAdapter;
    private SlidingTabLayout tabs;
    private View toolbar;

    class LikesPagerAdapter extends androidx.fragment.app.u_2 {
        /**
         * The array length is the page count returned by d(); the index is the page position, 0 to
         * 2.
         */
        WeakReference<Fragment>[] fragments = new WeakReference[3];

        public LikesPagerAdapter(androidx.fragment.app.m_2 fm) {
            super(fm);
        }

        /**
         * Returns null both for a slot that was never filled and for one whose fragment has
         * already been garbage-collected.
         */
        public Fragment getCachedFragment(int index) {
            WeakReference<Fragment>[] weakReferenceArr = this.fragments;
            if (weakReferenceArr[index] == null) {
                return null;
            }
            return weakReferenceArr[index].get();
        }

        @Override
        public Fragment r(int i) {
            // A live cached page is reused; otherwise a new one is built and recorded.
            Fragment cachedFragment = getCachedFragment(i);
            if (cachedFragment == null) {
                cachedFragment = new LikesListFragment();
                Bundle bundle = new Bundle(LikesPagerFragment.this.G());
                // Position maps to type: 0 is "liked", 1 is "liked_friends", 2 is "reposted".
                // LikesListFragment turns these into request parameters.
                if (i == 0) {
                    bundle.putString("type", "liked");
                } else if (i == 1) {
                    bundle.putString("type", "liked_friends");
                } else if (i == 2) {
                    bundle.putString("type", "reposted");
                }
                cachedFragment.P1(bundle);
                this.fragments[i] = new WeakReference<>(cachedFragment);
            }
            return cachedFragment;
        }

        @Override
        public int d() {
            // Tied to the array length, so adding a page means growing the array and the type and
            // title branches together.
            return this.fragments.length;
        }

        @Override
        public CharSequence f(int position) {
            if (position == 0) {
                return LikesPagerFragment.this.i0(R.string.title_liked);
            }
            if (position == 1) {
                return LikesPagerFragment.this.i0(R.string.title_friends);
            }
            if (position == 2) {
                return LikesPagerFragment.this.i0(R.string.title_reposted);
            }
            // Any position outside 0 to 2 gets the literal "ERROR" title.
            return "ERROR";
        }

        @Override
        public Object h(ViewGroup container, int position) {
            // Whatever super.h returns is recorded in the slot, so getCachedFragment follows the
            // fragment actually shown by the pager, not only ones that r created.
            Fragment fragment = (Fragment) super.h(container, position);
            this.fragments[position] = new WeakReference<>(fragment);
            return fragment;
        }
    }

    @Override
    public View L0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null) {
            viewGroup.setPadding(0, 0, 0, 0);
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_view_pager, viewGroup, false);
        ViewPager viewPager = (ViewPager) inflate.findViewById(R.id.viewPager);
        this.tabs = (SlidingTabLayout) inflate.findViewById(R.id.tabs);
        // The adapter is built on H() and the tabs are bound to the pager here, as soon as the
        // layout exists.
        this.pagerAdapter = new LikesPagerAdapter(H());
        viewPager.setAdapter(this.pagerAdapter);
        this.tabs.setViewPager(viewPager);
        return inflate;
    }

    @Override
    public void B0(Bundle bundle) {
        super.B0(bundle);
        androidx.appcompat.app.d_2 activity = (androidx.appcompat.app.d_2) B();
        if (activity != null) {
            activity.I().A(R.string.title_liked);
            activity.I().z(null);
            ThemeUtils.getActionBarDrawable(activity);
            this.toolbar = activity.findViewById(R.id.toolbar);
            // Ties the tab strip's vertical offset to the toolbar.
            this.tabs.setViewTranslationYtoZeroIfScroll(this.tabs, this.toolbar);
        }
    }
}
