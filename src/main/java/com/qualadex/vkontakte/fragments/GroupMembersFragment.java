package com.qualadex.vkontakte.fragments;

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

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Members screen with two tabs, "all" and "friends"; while searching only the "all" tab is shown
 * and tab paging is locked.
 */
public class GroupMembersFragment extends Fragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabs;
    private String queryString;
    private MembersPagerAdapter pagerAdapter;
    private boolean searching = false;

    @Override
    public void R0(Bundle bundle) {
        super.R0(bundle);
        bundle.putBoolean("searching", searching);
        bundle.putString("queryString", queryString);
    }

    @Override
    public void p0(Bundle bundle) {
        long groupId = F().getLong("group_id");
        // Uses the child fragment manager, so the page fragments belong to this fragment.
        MembersPagerAdapter adapter = pagerAdapter = new MembersPagerAdapter(G());
        viewPager.setAdapter(adapter);
        tabs.setViewPager(viewPager);
        // Search state is restored before the tab visibility is applied below.
        if (bundle != null) {
            searching = bundle.getBoolean("searching");
            queryString = bundle.getString("queryString");
        }
        super.p0(bundle);
        Group group = CacheManager.getGroupCache().getGroup(groupId);
        AppCompatActivity activity = (AppCompatActivity) A();
        if (activity != null) {
            activity.z().A(R.string.title_group_members);
            activity.z().z(group == null ? null : group.name);
            ThemeHelper.applyActionBarBackground(activity);
        }
        if (searching) {
            // while searching only the "all" tab is shown
            viewPager.setCurrentItem(0);
            tabs.setVisibility(8);
            tabs.setScrollEnabled(false);
        }
    }

    @Override
    public void v0(Bundle bundle) {
        super.v0(bundle);
        C1(true);
    }

    @Override
    public void y0(Menu menu, MenuInflater inflater) {
        // The SearchView uses the action bar's themed context, so it matches the toolbar style.
        SearchView searchView = new SearchView(((AppCompatActivity) A()).z().k());
        searchView.setQueryHint(a0(R.string.action_search));
        MenuItem item = menu.add(0, 1, 0, R.string.action_search);
        item.setActionView(searchView);
        item.setShowAsAction(2);
        if (searching) {
            searchView.setIconified(false);
            searchView.setQuery(queryString, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean a(String s) {
                queryString = s;
                // The query goes only to the page at index 0, the "all" tab; if that page is not
                // created yet the query is kept only in queryString.
                GroupMembersListFragment fragment = (GroupMembersListFragment) pagerAdapter.findFragment(0);
                if (fragment != null) {
                    fragment.setSearchQuery(queryString);
                }
                return false;
            }

            @Override
            public boolean b(String s) {
                // Submitting hides the keyboard, then handles the text the same way as a text
                // change.
                View currentFocus = GroupMembersFragment.this.A().getCurrentFocus();
                if (currentFocus != null) {
                    ((InputMethodManager) GroupMembersFragment.this.A().getSystemService("input_method"))
                            .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    currentFocus.clearFocus();
                }
                return a(s);
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searching = true;
                viewPager.setCurrentItem(0);
                tabs.setScrollEnabled(!searching);
                tabs.setVisibility(8);
                GroupMembersListFragment fragment = (GroupMembersListFragment) pagerAdapter.findFragment(0);
                if (fragment != null) {
                    // An empty string starts a search mode with no filter; on close, null ends
                    // search mode in the list.
                    fragment.setSearchQuery("");
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searching = false;
                tabs.setScrollEnabled(!searching);
                tabs.setVisibility(0);
                GroupMembersListFragment fragment = (GroupMembersListFragment) pagerAdapter.findFragment(0);
                if (fragment != null) {
                    fragment.setSearchQuery(null);
                }
                return false;
            }
        });
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if (group != null) {
            group.setPadding(0, 0, 0, 0);
        }
        View view = inflater.inflate(R.layout.fragment_view_pager, group, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        return view;
    }

    class MembersPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed size 2 sets the tab count; indexes outside 0..1 would throw in the methods that
         * use the array.
         */
        WeakReference<Fragment>[] fragmentRefs = new WeakReference[2];

        public MembersPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int d() {
            return fragmentRefs.length;
        }

        @Override
        public CharSequence f(int i) {
            if (i != 0) {
                if (i != 1) {
                    // Only positions 0 and 1 exist, so this title is never shown in normal use.
                    return "ERROR";
                }
                return GroupMembersFragment.this.a0(R.string.members_friends);
            }
            return GroupMembersFragment.this.a0(R.string.members_all);
        }

        @Override
        public Object h(ViewGroup group, int i) {
            Fragment fragment = (Fragment) super.h(group, i);
            // Records the fragment the manager actually gives back, which after a restore may be a
            // recreated one rather than the one built in r.
            this.fragmentRefs[i] = new WeakReference<>(fragment);
            return fragment;
        }

        @Override
        public Fragment r(int i) {
            Fragment fragment = findFragment(i);
            if (fragment == null) {
                fragment = new GroupMembersListFragment();
                // The page gets a copy of this fragment's arguments, so it sees group_id, plus its
                // own "type".
                Bundle bundle = new Bundle(GroupMembersFragment.this.F());
                if (i == 0) {
                    bundle.putString("type", "all");
                } else if (i == 1) {
                    bundle.putString("type", "friends");
                }
                fragment.B1(bundle);
                this.fragmentRefs[i] = new WeakReference<>(fragment);
            }
            return fragment;
        }

        public Fragment findFragment(int i) {
            WeakReference<Fragment>[] refs = this.fragmentRefs;
            return refs[i] == null ? null : refs[i].get();
        }
    }
}
