/*
 * Hosts the search screen as a two-tab pager, with user search at position 0 and group search at
 * position 1. TabsPagerAdapter keeps weak references to the tab fragments it creates or gets back
 * from the parent class. That lets the host ask the first tab whether its action button should
 * show without keeping the fragment alive. The adapter is created in H0 before onCreateView
 * attaches it to the pager.
 */
package search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.u_2;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import fragments.BaseListFragment;
import app.ui.ThemeUtils;

import java.lang.ref.WeakReference;

public class SearchTabsFragment extends BaseListFragment {

	private ViewPager pager;
	private SlidingTabLayout tabLayout;
	private TabsPagerAdapter pagerAdapter;

	@Override
	public void H0(Bundle savedInstanceState) {
		super.H0(savedInstanceState);

		// Must exist before onCreateView, which hands it to the pager.
		pagerAdapter = new TabsPagerAdapter(H());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) container.setPadding(0, 0, 0, 0);

		View view = inflater.inflate(R.layout.fragment_view_pager, container, false);

		pager = view.findViewById(R.id.viewPager);
		tabLayout = view.findViewById(R.id.tabs);

		pager.setAdapter(pagerAdapter);
		tabLayout.setViewPager(pager);
		if (savedInstanceState == null) {
			Bundle bundle = G();
			String tab = bundle.getString("selected_tab");
		}
		return view;
	}

	@Override
	public void B0(Bundle savedInstanceState) {
		super.B0(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) B();
		if (activity != null) {
			setTitle(R.string.title_search);
			setSubtitle(null);
			ThemeUtils.applyTheme(activity);
		}
	}

	@Override
	public boolean isFabShown() {
		// Reflects only the first tab. If that fragment is gone or is not a BaseListFragment, the
		// result is false.
		Fragment fragment = pagerAdapter.getCachedFragment(0);
		if (fragment instanceof BaseListFragment) {
			return ((BaseListFragment) fragment).isFabShown();
		}
		return false;
	}

	private static class TabsPagerAdapter extends u_2 {

		/**
		 * One slot per tab. The array length is also the tab count that d() reports.
		 */
		WeakReference<Fragment>[] fragments = new WeakReference[2];
		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence f(int position) {
			switch (position) {
				case 0:
					return Program.getAppContext().getString(R.string.title_friends);
				case 1:
					return Program.getAppContext().getString(R.string.title_groups);
				default:
					return "ERROR";
			}
		}

		@Override
		public Object h(ViewGroup container, int position) {
			// Records the instance the parent class returns, which can differ from one built in
			// r(), so getCachedFragment sees the fragment actually shown.
			Fragment fragment = (Fragment) super.h(container, position);
			fragments[position] = new WeakReference<>(fragment);
			return fragment;
		}

		@Override
		public Fragment r(int position) {
			// Reuses a tab fragment that is still reachable, and builds a new one only when its
			// weak reference is empty or has been cleared.
			Fragment fragment = getCachedFragment(position);
			if (fragment == null) {
				switch (position) {
					case 0:
						fragment = new UserSearchFragment();
						break;
					case 1:
						fragment = new GroupSearchFragment();
						break;
				}
				fragments[position] = new WeakReference<>(fragment);
			}
			return fragment;
		}

		@Override
		public int d() {
			return fragments.length;
		}

		public Fragment getCachedFragment(int position) {
			return (fragments[position] == null) ? null : fragments[position].get();
		}
	}
}
