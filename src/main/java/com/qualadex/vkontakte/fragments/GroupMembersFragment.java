/*
 * Screen listing the members of a group in two tabs, all members and friends; each tab is a
 * GroupMembersListFragment built from this fragment's arguments plus a type. The action bar gets a
 * search view whose query is sent only to the first tab. Opening search jumps to that tab and
 * hides and locks the tab strip, and closing search restores them. The searching flag and query
 * are saved in the instance state and reapplied in onActivityCreated and onCreateOptionsMenu after
 * recreation. The pager adapter keeps weak references to the page fragments, so the search
 * callbacks can reach the first page without holding it.
 */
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

public class GroupMembersFragment extends Fragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabs;
    private String queryString;
    private MembersPagerAdapter pagerAdapter;
    /**
     * True while the search view is expanded; it hides the tabs and pins the pager to the first
     * page.
     */
    private boolean searching = false;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("searching", searching);
        bundle.putString("queryString", queryString);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // getLong returns 0 when the arguments have no group_id.
        long groupId = getArguments().getLong("group_id");
        MembersPagerAdapter adapter = pagerAdapter = new MembersPagerAdapter(getChildFragmentManager());
        // viewPager and tabs are found in onCreateView, which runs before this callback.
        viewPager.setAdapter(adapter);
        tabs.setViewPager(viewPager);
        if (bundle != null) {
            // Restored before the tab setup below reads it.
            searching = bundle.getBoolean("searching");
            queryString = bundle.getString("queryString");
        }
        super.onActivityCreated(bundle);
        // The cached group is used only for the subtitle; with no cached entry the subtitle is
        // cleared.
        Group group = CacheManager.getGroupCache().getGroup(groupId);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_group_members);
            activity.getSupportActionBar().setSubtitle(group == null ? null : group.name);
            ThemeHelper.applyActionBarBackground(activity);
        }
        if (searching) {
            // while searching only the "all" tab is shown
            viewPager.setCurrentItem(0);
            // 8 is View.GONE.
            tabs.setVisibility(8);
            tabs.setScrollEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search view is built on the action bar's themed context.
        SearchView searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.action_search));
        // The menu item id is 1.
        MenuItem item = menu.add(0, 1, 0, R.string.action_search);
        item.setActionView(searchView);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        item.setShowAsAction(2);
        // Reopens the search view with the saved query without submitting it, then clears focus.
        if (searching) {
            searchView.setIconified(false);
            searchView.setQuery(queryString, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Stored so onSaveInstanceState keeps the latest query.
                queryString = s;
                GroupMembersListFragment fragment = (GroupMembersListFragment) pagerAdapter.findFragment(0);
                // The first page may not exist yet or may have been collected; then the query is
                // kept only in queryString.
                if (fragment != null) {
                    fragment.setSearchQuery(queryString);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                View currentFocus = GroupMembersFragment.this.getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    ((InputMethodManager) GroupMembersFragment.this.getActivity().getSystemService("input_method"))
                            .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    currentFocus.clearFocus();
                }
                // A submit hides the keyboard and then behaves like a text change.
                return onQueryTextChange(s);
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
                    // Opening sends an empty query; closing sends null.
                    fragment.setSearchQuery("");
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searching = false;
                tabs.setScrollEnabled(!searching);
                // 0 is View.VISIBLE.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if (group != null) {
            // Strips the container padding so the pager fills it.
            group.setPadding(0, 0, 0, 0);
        }
        View view = inflater.inflate(R.layout.fragment_view_pager, group, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        return view;
    }

    class MembersPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length fixes the page count at 2.
         */
        WeakReference<Fragment>[] fragmentRefs = new WeakReference[2];

        public MembersPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Titles exist only for indices 0 and 1.
            if (i != 0) {
                if (i != 1) {
                    return "ERROR";
                }
                return GroupMembersFragment.this.getString(R.string.members_friends);
            }
            return GroupMembersFragment.this.getString(R.string.members_all);
        }

        @Override
        public Object instantiateItem(ViewGroup group, int i) {
            // The pager may return a fragment the FragmentManager restored rather than one from
            // getItem, so the reference is refreshed here.
            Fragment fragment = (Fragment) super.instantiateItem(group, i);
            this.fragmentRefs[i] = new WeakReference<>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = findFragment(i);
            if (fragment == null) {
                fragment = new GroupMembersListFragment();
                // Copies the parent arguments, including group_id, and adds the page type.
                Bundle bundle = new Bundle(GroupMembersFragment.this.getArguments());
                if (i == 0) {
                    bundle.putString("type", "all");
                } else if (i == 1) {
                    bundle.putString("type", "friends");
                }
                fragment.setArguments(bundle);
                this.fragmentRefs[i] = new WeakReference<>(fragment);
            }
            return fragment;
        }

        public Fragment findFragment(int i) {
            WeakReference<Fragment>[] refs = this.fragmentRefs;
            // Null when the page has not been instantiated or has been garbage-collected.
            return refs[i] == null ? null : refs[i].get();
        }
    }
}
