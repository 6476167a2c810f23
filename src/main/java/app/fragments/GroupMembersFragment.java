/*
 * Shows two member lists of one group in a ViewPager with tabs, each a GroupMembersFragment2 given
 * the group arguments plus a type of all or friends. L0 inflates the layout and binds the pager
 * and tab views, and B0 then wires them to a new GroupPagerAdapter, so L0 must run first. A
 * SearchView added in K0 filters only the first tab: opening it locks the pager on that tab and
 * hides the tabs, and closing it restores them. The searching flag and the query are saved in d1
 * and read back in B0 and K0, so an open search survives recreation.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import cache.CacheManager;
import app.vk.model.Group2;
import app.ui.ThemeUtils;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

public class GroupMembersFragment extends Fragment {
    private ViewPager viewPager;
    private SlidingTabLayout viewPagerNavBar;
    private GroupPagerAdapter pagerAdapter;
    /**
     * True while the search view is expanded; while it is true, the tabs are hidden and tab
     * scrolling is off.
     */
    private boolean searching = false;
    /**
     * Last text typed into the search view; null until a search has happened.
     */
    private String queryString;

    @Override
    public void B0(Bundle savedInstanceState) {
        // The group id is used only for the cache lookup below; r copies the same arguments into
        // each tab.
        long groupId = G().getLong("group_id");
        pagerAdapter = new GroupPagerAdapter(H());

        viewPager.setAdapter(pagerAdapter);
        viewPagerNavBar.setViewPager(viewPager);

        // Both search fields are restored before the menu is built, because K0 reads them to
        // reopen the search.
        if (savedInstanceState != null) {
            searching = savedInstanceState.getBoolean("searching");
            queryString = savedInstanceState.getString("queryString");
        }

        super.B0(savedInstanceState);

        // group is null when the group is not in the cache, and null is then passed as the second
        // action bar text.
        Group2 group = CacheManager.getGroupCache().get(groupId);

        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null) {
            activity.getSupportActionBar().A(R.string.title_group_members);
            activity.getSupportActionBar().z(group == null ? null : group.name);

            ThemeUtils.getActionBarDrawable(activity);
        }

        // Reapplies the search layout after recreation: first tab, tabs hidden, scrolling off.
        if (searching) {
            viewPager.setCurrentItem(0);
            viewPagerNavBar.setVisibility(View.GONE);
            viewPagerNavBar.setScrollEnabled(false);
        }
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        R1(true);
    }

    @Override
    public void K0(Menu menu, MenuInflater inflater) {
        // A new SearchView is created on every K0 call, using the action bar's themed context.
        SearchView searchView = new SearchView(((AppCompatActivity) B()).getSupportActionBar().getThemedContext());

        String hint = i0(R.string.action_search);
        searchView.setQueryHint(hint);

        // Item id 1 with order 0, always shown in the bar.
        MenuItem menuItem = menu.add(Menu.NONE, 1, 0, R.string.action_search);
        menuItem.setActionView(searchView);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Reopens a saved search: setIconified(false) expands the view, and setQuery with false
        // puts back the saved text without submitting it.
        if (searching) {
            searchView.setIconified(false);
            searchView.setQuery(queryString, false);
            searchView.clearFocus();
        }

        searchView.setOnQueryTextListener(new SearchView.m_2() {
            @Override
            public boolean a(String text) {
                // Each text change is stored, then passed to the first tab only if the adapter's
                // weak cache still holds that fragment; otherwise it lives only in queryString.
                queryString = text;

                GroupMembersFragment2 fragment = (GroupMembersFragment2) pagerAdapter.getCachedFragment(0);
                if (fragment != null) {
                    fragment.setSearchQuery(queryString);
                }

                return false;
            }

            @Override
            public boolean b(String text) {
                // Submit hides the keyboard and drops focus from the focused view, then reuses the
                // text-change handler so both paths apply the query the same way.
                View currentFocus = B().getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager) B().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    currentFocus.clearFocus();
                }

                return a(text);
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search forces the first tab, turns scrolling off and hides the tabs. The
                // empty string sent to the first tab differs from the null that closing sends.
                searching = true;

                viewPager.setCurrentItem(0);
                viewPagerNavBar.setScrollEnabled(!searching);
                viewPagerNavBar.setVisibility(View.GONE);

                GroupMembersFragment2 fragment = (GroupMembersFragment2) pagerAdapter.getCachedFragment(0);
                if (fragment != null) {
                    fragment.setSearchQuery("");
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.l_2() {
            @Override
            public boolean a() {
                // Reverses the open handler: scrolling on, tabs visible, and null passed as the
                // query.
                searching = false;
                viewPagerNavBar.setScrollEnabled(!searching);
                viewPagerNavBar.setVisibility(View.VISIBLE);

                GroupMembersFragment2 fragment = (GroupMembersFragment2) pagerAdapter.getCachedFragment(0);
                if (fragment != null) {
                    fragment.setSearchQuery(null);
                }

                return false;
            }
        });
    }

    @Override
    public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // The container's padding is zeroed before the pager layout is inflated into it.
            container.setPadding(0, 0, 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        viewPagerNavBar = view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void d1(Bundle outState) {
        super.d1(outState);

        // Uses the same keys that B0 reads back.
        outState.putBoolean("searching", searching);
        outState.putString("queryString", queryString);
    }

    /**
     * Keeps weak references to the two tab fragments, so the search handlers can reach the first
     * one without holding it alive.
     */
    class GroupPagerAdapter extends androidx.fragment.app.u_2 {
        /**
         * The array length of 2 is also the page count returned by d; adding a tab means enlarging
         * this array and extending f and r.
         */
        WeakReference<Fragment>[] cachedFragments = new WeakReference[2];

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence f(int position) {
            switch (position) {
                case 0:
                    return i0(R.string.members_all);
                case 1:
                    return i0(R.string.members_friends);
            }

            // Any position other than 0 or 1 gets the literal title ERROR.
            return "ERROR";
        }

        @Override
        public Object h(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.h(container, position);
            // Records whatever fragment super.h returns for the position, overwriting any earlier
            // reference.
            cachedFragments[position] = new WeakReference<>(fragment);

            return fragment;
        }

        @Override
        public Fragment r(int position) {
            // Reuses a live cached fragment. A new one gets a copy of this fragment's G()
            // arguments plus type all for position 0 or friends for position 1.
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                fragment = new GroupMembersFragment2();

                Bundle args = new Bundle(G());

                if (position == 0) {
                    args.putString("type", "all");
                } else if (position == 1) {
                    args.putString("type", "friends");
                }

                fragment.P1(args);
                cachedFragments[position] = new WeakReference<>(fragment);
            }

            return fragment;
        }

        @Override
        public int d() {
            return cachedFragments.length;
        }

        public Fragment getCachedFragment(int position) {
            // Returns null when no reference was stored or its fragment has been collected, which
            // is why every caller checks for null.
            return cachedFragments[position] == null ? null : cachedFragments[position].get();
        }
    }
}
