/*
 * Hosts the favourites as tabs: a ViewPager fed by FaveTabAdapter, with a SlidingTabLayout tied to
 * it. Each page is a list fragment created on demand and told its kind through a "type" argument.
 * onCreateView captures the pager and the tabs, and onActivityCreated wires the adapter before
 * calling super, then sets the action bar title. The adapter keeps its pages through weak
 * references, so isFabShown can ask the visible page, if it still exists, whether its FAB should
 * show. Two menu items are added hidden.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.u_2;
import androidx.viewpager.widget.ViewPager;

import app.ui.DrawableCache;
import app.ui.ThemeUtils;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

public class FaveFragment extends BaseListFragment {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private FaveTabAdapter pagerAdapter;

    public FaveFragment() {
        super();
    }

    class FaveTabAdapter extends u_2 {
        /**
         * Weak references let page fragments be collected without this adapter keeping them alive;
         * a cleared slot reads as null through getFragment. The array length is also what d()
         * returns.
         */
        WeakReference<Fragment>[] fragments = new WeakReference[5];

        public FaveTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object h(ViewGroup container, int position) {
            // Overwrites the slot with super.h's result on every call, so getFragment tracks the
            // latest instance for that position, whether or not r built it.
            Fragment fragment = (Fragment)super.h(container, position);
            fragments[position] = new WeakReference<>(fragment);
            return fragment;
        }

        @Override
        public Fragment r(int position) {
            // Reuses a live fragment for the slot; a new one is built only when the slot is empty
            // or its referent has been collected.
            Fragment fragment = getFragment(position);

            if (fragment == null) {
                // Copies this fragment's G() bundle so each page inherits it, then adds the page's
                // own type; for example, position 2 gets "post".
                Bundle args = new Bundle(G());
                args.putString("type", tabType(position));

                // Position 0 is set by its own if. The else chain that follows matches none of 1
                // to 4 for it, so the users fragment stands. Positions 3 and 4 both build
                // FavePhotosFragment and differ only by type.
                if (position == 0) { fragment = new FaveUsersFragment(); }
                if (position == 1) { fragment = new FaveLinksFragment(); }
                else
                if (position == 2) { fragment = new NewsListFragment(); }
                else
                if (position == 3) { fragment = new FavePhotosFragment(); }
                else
                if (position == 4) { fragment = new FavePhotosFragment(); }

                // The arguments go through P1 before the new fragment is cached and returned.
                fragment.P1(args);
                fragments[position] = new WeakReference<>(fragment);
            }

            return fragment;
        }

        @Override
        public CharSequence f(int position) {
            switch (position) {
                case 0: return FaveFragment.this.i0(R.string.fave_user);
                case 1: return FaveFragment.this.i0(R.string.fave_link);
                case 2: return FaveFragment.this.i0(R.string.fave_post);
                case 3: return FaveFragment.this.i0(R.string.fave_photo);
                case 4: return FaveFragment.this.i0(R.string.fave_video);
            }
            // Reached for any position outside 0 to 4.
            return "ERROR";
        }

        @Override
        public int d() {
            return fragments.length;
        }

        public Fragment getFragment(int position) {
            // Null when the slot was never filled or its fragment has been collected.
            return fragments[position] == null ? null : fragments[position].get();
        }

        private String tabType(int position) {
            switch (position) {
                case 0: return "user";
                case 1: return "link";
                case 2: return "post";
                case 3: return "photo";
                case 4: return "video";
                default: return null;
            }
        }
    }

    // OVERRIDES
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Built in onActivityCreated, after onCreateView has set viewPager and tabLayout, and
        // before super runs.
        pagerAdapter = new FaveTabAdapter(H());
        viewPager.setAdapter(pagerAdapter);

        // The tabs follow the pager, which already has its adapter at this point.
        tabLayout.setViewPager(viewPager);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) B();
        // Activity-dependent setup is skipped when B() is null.
        if (activity != null) {
            activity.getSupportActionBar().A(R.string.nav_menu_fave);
            activity.getSupportActionBar().z(null);

            ThemeUtils.getActionBarDrawable(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        R1(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items use ids 6 and 2. Both start hidden, with white-tinted icons always shown as
        // actions once made visible.
        MenuItem item = menu.add(0, 6, 0, R.string.action_select_all);
        item.setIcon(DrawableCache.getTintedDrawable(2131231846, Color.WHITE));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(false);

        item = menu.add(0, 2, 0, R.string.action_delete);
        item.setIcon(DrawableCache.getTintedDrawable(2131230870, Color.WHITE));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's padding so the pager fills it edge to edge.
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View root = inflater.inflate(R.layout.fragment_view_pager, container, false);

        viewPager = (ViewPager)root.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) root.findViewById(R.id.tabs);

        return root;
    }

    @Override
    public boolean isFabShown() {
        // Delegates to the visible page; the answer is false when that page is gone or is not a
        // BaseListFragment.
        Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

        if (fragment == null) return false;

        if (fragment instanceof BaseListFragment)
            return ((BaseListFragment)fragment).isFabShown();

        return false;
    }


}
