/*
 * Hosts tabbed friend lists for one user in a ViewPager, with a separate child fragment for each
 * tab. onCreateView finds the pager and tab strip. B0 then reads the arguments, builds
 * FriendsPagerAdapter and links it to the tabs, sets up the action bar and, on first creation
 * only, jumps to the tab named by "selected_tab". The tab set depends on whether user_id is the
 * session user. The own profile shows all, online, requests, followers and suggested; another
 * user's profile shows all, hidden, online, mutual and followers. The adapter keeps weak
 * references to its fragments so isFabShown can query the first tab without keeping it alive.
 */
package app.fragments;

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
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

import api.Session;
import app.cache.CacheManager;
import app.ui.ThemeUtils;
import app.vk.model.User;

public class FriendsFragment2 extends BaseListFragment {
	private SlidingTabLayout tabLayout;
	private ViewPager viewPager;
	/**
	 * True when user_id equals Session.getUserId(); it picks both the tab titles and the tab
	 * fragments.
	 */
	private boolean isOwnProfile;
	/**
	 * When either flag is set, the pager has only two pages.
	 */
	private boolean inviteToGroup, inviteToChat;
	private FriendsPagerAdapter pagerAdapter;

	@Override
	public void B0(Bundle savedInstanceState) {
		Bundle args = G();
		long userId = args.getLong("user_id");
		String selectedTab = args.getString("selected_tab");
		inviteToGroup = args.getBoolean("invite_to_group");
		inviteToChat = args.getBoolean("invite_to_chat");

		// The flags and isOwnProfile are set before the adapter is created, because its
		// constructor sizes the page array from the flags and its titles and fragments read
		// isOwnProfile.
		isOwnProfile = userId == Session.getUserId();
		pagerAdapter = new FriendsPagerAdapter(H());
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setViewPager(viewPager);

		super.B0(savedInstanceState);

		AppCompatActivity actionBarActivity = (AppCompatActivity) B();
		if (actionBarActivity != null) {
			ActionBar actionBar = actionBarActivity.getSupportActionBar();
			if (actionBar != null) {
				// The own profile uses nav_menu_friends and others use title_friends; the full
				// name is passed only for another user found in the user cache, otherwise null.
				actionBar.A(isOwnProfile ? R.string.nav_menu_friends : R.string.title_friends);
				User user = CacheManager.getUserCache2().get(userId);
				actionBar.z(!isOwnProfile && user != null ? user.getFullName() : null);
			}

			ThemeUtils.getActionBarDrawable(actionBarActivity);
		}

		// Runs only on first creation, so a restored pager keeps its page. "online" maps to 1 on
		// the own profile and 2 otherwise, "followers" maps to 3 or 4, and "mutual" always maps to
		// 3.
		if (savedInstanceState == null) {
			if ("mutual".equals(selectedTab)) {
				viewPager.setCurrentItem(3);
			} else if ("online".equals(selectedTab)) {
				viewPager.setCurrentItem(isOwnProfile ? 1 : 2);
			} else if ("followers".equals(selectedTab)) {
				viewPager.setCurrentItem(isOwnProfile ? 3 : 4);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View v = inflater.inflate(R.layout.fragment_view_pager, container, false);
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
		tabLayout = (SlidingTabLayout) v.findViewById(R.id.tabs);
		return v;
	}

	@Override
	public boolean isFabShown() {
		// Only the first tab is asked; if it was never created or has been collected, the button
		// is reported hidden.
		Fragment currentFragment = pagerAdapter.getCachedFragment(0);
		if (currentFragment != null && currentFragment instanceof BaseListFragment) {
			return ((BaseListFragment) currentFragment).isFabShown();
		}
		return false;
	}

	/**
	 * The page count comes from the array size: 2 in invite mode, otherwise 5.
	 */
	class FriendsPagerAdapter extends androidx.fragment.app.u_2 {
		/**
		 * Weak references do not keep fragments alive, so an entry can yield null after
		 * collection.
		 */
		WeakReference<Fragment>[] fragments;

		public FriendsPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new WeakReference[inviteToGroup || inviteToChat ? 2 : 5];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (isOwnProfile) {
				if (position == 0) return FriendsFragment2.this.i0(R.string.friends_all);
				else if (position == 1) return FriendsFragment2.this.i0(R.string.friends_online);
				else if (position == 2) return FriendsFragment2.this.i0(R.string.requests);
				else if (position == 3) return FriendsFragment2.this.i0(R.string.followers);
				else if (position == 4) return FriendsFragment2.this.i0(R.string.friends_suggested);
			} else {
				if (position == 0) return FriendsFragment2.this.i0(R.string.friends_all);
				else if (position == 1) return FriendsFragment2.this.i0(R.string.friends_hidden);
				else if (position == 2) return FriendsFragment2.this.i0(R.string.friends_online);
				else if (position == 3) return FriendsFragment2.this.i0(R.string.friends_mutual);
				else if (position == 4) return FriendsFragment2.this.i0(R.string.followers);
			}

			return "ERROR";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			// Records whatever fragment the base class returns for this position, so
			// getCachedFragment can find it later.
			fragments[position] = new WeakReference<>((Fragment) fragment);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			// A still-live fragment for this position is reused before a new one is made.
			Fragment fragment = getCachedFragment(position);
			if (fragment == null) {
				// Each child gets a copy of the parent's arguments, so user_id and the invite
				// flags reach every tab; HiddenFriendsFragment gets them without a "type".
				Bundle args = new Bundle(FriendsFragment2.this.G());
				if (isOwnProfile) {
					switch (position) {
						case 0:
							fragment = new FriendsFragment();
							args.putString("type", "all");
							break;
						case 1:
							fragment = new FriendsFragment();
							args.putString("type", "online");
							break;
						case 2:
							fragment = new FriendsFragment();
							args.putString("type", "requests");
							break;
						case 3:
							fragment = new FriendsFragment();
							args.putString("type", "followers");
							break;
						case 4:
							fragment = new FriendsFragment();
							args.putString("type", "suggested");
							break;
					}
				} else {
					switch (position) {
						case 0:
							fragment = new FriendsFragment();
							args.putString("type", "all");
							break;
						case 1:
							fragment = new HiddenFriendsFragment();
							break;
						case 2:
							fragment = new FriendsFragment();
							args.putString("type", "online");
							break;
						case 3:
							fragment = new FriendsFragment();
							args.putString("type", "mutual");
							break;
						case 4:
							fragment = new FriendsFragment();
							args.putString("type", "followers");
							break;
					}
				}
				// For example, on the own profile position 3 yields a FriendsFragment with type
				// "followers".
				fragment.P1(args);
				fragments[position] = new WeakReference<>(fragment);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at construction; in invite mode only positions 0 and 1 exist.
			return fragments.length;
		}

		public Fragment getCachedFragment(int position) {
			// Null when the slot was never filled or its fragment was collected.
			return fragments[position] == null ? null : fragments[position].get();
		}
	}
}
