/*
 * Shows a tabbed pager of friend lists for one user, configured entirely from this fragment's
 * arguments. onCreateView must run first to find the pager and tab strip. onActivityCreated then
 * reads the user id and invite flags, attaches the inner adapter on the child fragment manager,
 * sets the action bar title and picks the starting tab. The adapter builds one list fragment per
 * page, each getting a copy of these arguments plus a "type". It keeps weak references to the
 * pages so that isSelectionMode can ask the first page. Tab order and page types differ between
 * the signed-in user's own profile and another user's profile.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentPagerAdapter;

public class FriendsPagerFragment extends com.qualadex.vkontakte.fragments.BaseListFragment {

    /**
     * Both views are found in onCreateView and linked to each other in onActivityCreated; they are
     * null before the view exists.
     */
    private ViewPager viewPager;
    private SlidingTabLayout tabs;

    /**
     * Created in onActivityCreated, and isSelectionMode dereferences it, so isSelectionMode must
     * not be called before then.
     */
    private FriendsPagerAdapter adapter;

    /**
     * When either invite flag is set, the pager shrinks to its first two pages.
     */
    private boolean inviteToGroup;
    private boolean inviteToChat;

    /**
     * True when the shown user id equals the session's user id; this picks which of the two tab
     * layouts, titles and page types are used.
     */
    private boolean isOwnProfile;

    @Override
    public boolean isSelectionMode() {
        // Delegates to the first page only while that fragment is still held; if it was never
        // created or has been garbage-collected, the answer is false.
        Fragment friendsFragment = adapter.getCachedFragment(0);
        if (friendsFragment != null && friendsFragment instanceof com.qualadex.vkontakte.fragments.BaseListFragment)
            return ((com.qualadex.vkontakte.fragments.BaseListFragment)friendsFragment).isSelectionMode();
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // getArguments must be non-null here; a missing key reads as 0, null or false.
        long userId = args.getLong("user_id");
        String selectedTab = args.getString("selected_tab");
        inviteToGroup = args.getBoolean("invite_to_group");
        inviteToChat = args.getBoolean("invite_to_chat");

        isOwnProfile = userId == Session.getUserId();

        // Built only after isOwnProfile and the invite flags are set, because the adapter's
        // constructor and page methods read them.
        adapter = new FriendsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabs.setViewPager(viewPager);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(isOwnProfile ? R.string.nav_menu_friends : R.string.title_friends);
                // The subtitle shows another user's name only when that user is already cached;
                // otherwise it is cleared.
                User user = CacheManager.getUserCache().getUser(userId);
                actionBar.setSubtitle(!isOwnProfile && user != null ? user.getFullName() : null);
            }
            ThemeHelper.applyActionBarBackground(activity);
        }

        // Only on first creation; on a restore the pager keeps its restored page.
        if (savedInstanceState == null) {
            // Indices follow the getPageTitle order. For example, "online" goes to 2 on another
            // user's profile because Hidden sits at 1, and "followers" is 3 on the own profile but
            // 4 otherwise. "mutual" always picks 3, and any other value stays on page 0.
            if ("mutual".equals(selectedTab)) {
                viewPager.setCurrentItem(3);
            }  else if ("online".equals(selectedTab)) {
                viewPager.setCurrentItem(isOwnProfile ? 1 : 2);
            } else if ("followers".equals(selectedTab)) {
                viewPager.setCurrentItem(isOwnProfile ? 3 : 4);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View v = inflater.inflate(R.layout.fragment_view_pager, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        tabs = (SlidingTabLayout) v.findViewById(R.id.tabs);

        return v;
    }

    class FriendsPagerAdapter extends FragmentPagerAdapter {

        /**
         * One slot per page, so the array length is the page count; the weak references let a page
         * be collected without this lookup holding it.
         */
        WeakReference<Fragment>[] fragmentRefs;

        public FriendsPagerAdapter(FragmentManager fm) {
            super(fm);
            int count;
            if (inviteToGroup || inviteToChat)
                count = 2;
            else
                count = 5;
            // The array is raw because Java cannot create an array of a generic type directly.
            fragmentRefs = new WeakReference[count];
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 to 4 falls through to the "ERROR" title.
            if (isOwnProfile) {
                if (position == 0) {
                    return getString(R.string.friends_all);
                } else if (position == 1) {
                    return getString(R.string.friends_online);
                } else if (position == 2) {
                    return getString(R.string.requests);
                } else if (position == 3) {
                    return getString(R.string.followers);
                } else if (position == 4) {
                    return getString(R.string.friends_suggested);
                }
            } else {
                if (position == 0) {
                    return getString(R.string.friends_all);
                } else if (position == 1) {
                    return getString(R.string.friends_hidden);
                } else if (position == 2) {
                    return getString(R.string.friends_online);
                } else if (position == 3) {
                    return getString(R.string.friends_mutual);
                } else if (position == 4) {
                    return getString(R.string.followers);
                }
            }

            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds, for example
            // one restored after recreation, rather than one from getItem. Recording it here lets
            // getCachedFragment see restored pages too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentRefs[position] = new WeakReference(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // A page fragment that is still alive is reused instead of building a new one.
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                // Each page receives a copy of the host arguments, so it sees user_id and the
                // invite flags; "type" selects the list. The hidden-friends page gets no type.
                Bundle args = new Bundle(getArguments());
                // own profile
                if (isOwnProfile) {
                    if (position == 0) {
                        fragment = new FriendsFragment();
                        args.putString("type", "all");
                    } else if (position == 1) {
                        fragment = new FriendsFragment();
                        args.putString("type", "online");
                    } else if (position == 2) {
                        fragment = new FriendsFragment();
                        args.putString("type", "requests");
                    } else if (position == 3) {
                        fragment = new FriendsFragment();
                        args.putString("type", "followers");
                    } else if (position == 4) {
                        fragment = new FriendsFragment();
                        args.putString("type", "suggested");
                    }
                } else {
                    if (position == 0) {
                        fragment = new FriendsFragment();
                        args.putString("type", "all");
                    } else if (position == 1) {
                        fragment = new HiddenFriendsFragment();
                    } else if (position == 2) {
                        fragment = new FriendsFragment();
                        args.putString("type", "online");
                    } else if (position == 3) {
                        fragment = new FriendsFragment();
                        args.putString("type", "mutual");
                    } else if (position == 4) {
                        fragment = new FriendsFragment();
                        args.putString("type", "followers");
                    }
                }
                fragment.setArguments(args);
                fragmentRefs[position] = new WeakReference<>(fragment);
            }

            return fragment;
        }

        public Fragment getCachedFragment(int position) {
            // Returns null when the slot was never filled or its fragment has been
            // garbage-collected.
            return fragmentRefs[position] == null ? null : fragmentRefs[position].get();
        }
    }
}
